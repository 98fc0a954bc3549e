package script.lint

/**
 * Variables the app itself puts into a profile script's scope, besides the device properties.
 */
enum class JavaScriptVariable(val propertyName: String) {
    /** The display value a setDeviceValues or health-status script works on. */
    DISPLAY_VALUE_PROPERTY_NAME("displayValue")
}
