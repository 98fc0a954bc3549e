/*
 * Supplies a fixed log directory path as a property value for logback configuration.
 */
package ch.ergon.android.util.logback

import ch.qos.logback.core.PropertyDefinerBase
import androidx.annotation.Keep

@Keep
class LogPathPropertyDefiner : PropertyDefinerBase() {
    override fun getPropertyValue(): String {
        return "/logs/com.example.displayapp"
    }
}
