package ch.ergon.android.util.logback

import ch.qos.logback.core.PropertyDefinerBase
import g.a_2

@a_2
class LogPathPropertyDefiner : PropertyDefinerBase() {
    override fun getPropertyValue(): String {
        return "/logs/com.example.displayapp"
    }
}
