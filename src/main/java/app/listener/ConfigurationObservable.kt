package app.listener

import android.content.res.Configuration
import androidx.core.util.Consumer as ValueListener

/**
 * Base for all classes that can deliver [Configuration] changes
 */
interface ConfigurationObservable {
    /**
     * Adds a listener for [Configuration] changes
     */
    fun addConfigurationListener(listener: ValueListener<Configuration>)

    /**
     * Removes a listener for [Configuration] changes
     */
    fun removeConfigurationListener(listener: ValueListener<Configuration>)
}
