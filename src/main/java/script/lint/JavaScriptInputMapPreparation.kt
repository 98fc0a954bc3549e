package script.lint

import app.config.DeviceConfiguration
import ch.evvarix.nfcapp.profile.DeviceProperty

/**
 * Builds the variables a profile script sees: each input device property under its name, and the app's
 * predefined variables (unset until the caller puts them).
 */
class JavaScriptInputMapPreparation(private val javascriptMetadata: JavascriptMetadata) {

    fun prepare(properties: Set<DeviceProperty>, configuration: DeviceConfiguration): MutableMap<String, Any?> =
        prepareUpdatedInputs(properties, emptyMap(), configuration)

    /** As [prepare], with [updatedValues] taking the place of the configuration's values */
    fun prepareUpdatedInputs(
        properties: Set<DeviceProperty>,
        updatedValues: Map<DeviceProperty, Any?>,
        configuration: DeviceConfiguration
    ): MutableMap<String, Any?> {
        val inputs = LinkedHashMap<String, Any?>()
        javascriptMetadata.predefinedVariableNames().forEach { inputs[it] = null }
        properties.forEach { inputs[it.propertyName] = getInputValue(it, updatedValues, configuration) }
        return inputs
    }

    fun getInputValue(property: DeviceProperty, updatedValues: Map<DeviceProperty, Any?>, configuration: DeviceConfiguration): Any? =
        if (updatedValues.containsKey(property)) updatedValues[property] else configuration.getPropertyValue(property)
}
