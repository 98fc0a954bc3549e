package ch.evvarix.nfcapp.model.config.impl

import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.DisplayParameter.DisplayType.ENUM
import ch.evvarix.nfcapp.model.ui.DisplayParameter.DisplayType.NUMBER
import ch.evvarix.nfcapp.model.ui.DisplayParameter.DisplayType.STRING
import ch.evvarix.nfcapp.model.ui.DisplayParameter.DisplayType.TEXT
import ch.evvarix.nfcapp.model.ui.JavaScriptFunction
import ch.evvarix.nfcapp.model.ui.TranslatedString
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.PropertyType
import ch.evvarix.nfcapp.profile.UnitConverter
import ch.ergon.android.util.AppLog
import app.config.ChangeSet
import app.config.DeviceConfiguration
import script.lint.JavaScriptVariable
import script.lint.JavaScriptException
import script.lint.JavaScriptExecutor
import script.lint.JavaScriptInputMapPreparation

import com.google.common.base.Strings

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Collections

/**
 * Converts between device property values and UI display values in both directions, either
 * directly or through profile JavaScript functions, and collects the effects of an edit into a
 * ChangeSet.
 */
class DisplayValueConverter(
    private val javaScriptExecutor: JavaScriptExecutor,
    private val unitConverter: UnitConverter,
    private val javaScriptInputMapPreparation: JavaScriptInputMapPreparation)
{
    companion object {
        private val LOG = AppLog.TagLogger(DisplayValueConverter::class.java);

        /** True if an input device property of [parameter] could not be read into [configuration] */
        fun hasUndefinedValue(configuration: DeviceConfiguration, parameter: DisplayParameter): Boolean =
            parameter.inputDeviceProperties.any { configuration.isUndefined(it) }

        /**
         * Undefined input or output properties count as "being updated", so display values
         * depending on them are suppressed until they are known.
         */
        fun DeviceConfiguration.isAffectedBy(parameter: DisplayParameter): Boolean {
            // affected if one of the input values is being updated
            for (p in parameter.inputDeviceProperties) {
                if (isUndefined(p)) {
                    return true
                }
            }

            // affected if one of the output values is being updated
            for (p in parameter.outputDeviceProperties) {
                if (isUndefined(p)) {
                    return true
                }
            }
            return false;
        }
    }

    /**
     * Converts a display value to a change set of device values and affected display parameters, via given DisplayParameter.
     * Only device values that differ from configuration are included.
     */
    fun setDisplayValue(displayParameter: DisplayParameter, newDisplayValue: Any, uiProfile: UiProfile, configuration: DeviceConfiguration): ChangeSet {
        checkDisplayValueType(displayParameter, newDisplayValue)
        // The entered number is rounded HALF_UP to the parameter's decimal digits before
        // conversion, e.g. 12.345 with 2 digits becomes 12.35.
        val newDisplayValueScaled = scaleDecimal(newDisplayValue, displayParameter.getDecimalDigits(unitConverter))
        val sourceValue = unitConverter.toSourceValue(displayParameter, newDisplayValueScaled)
        try {
            val deviceValues = toDeviceValues(displayParameter, sourceValue, configuration)
            val changeSet = buildChangeSet(deviceValues, uiProfile, configuration)
            // buildChangeSet only reports parameters whose input properties changed. If clamping,
            // rounding or a script left the device values unchanged, this parameter is missing
            // here and must be checked separately.
            if (!changeSet.displayParameters.containsKey(displayParameter)) {
                // ensure value of displayParameter is equal to entered newDisplayValue
                // - e.g. values are outside of limits and thus adjusted, which is not detected by above buildChangeSet()
                // - e.g. values are converted to float and back, losing decimals, which is not detected by above buildChangeSet()
                // - e.g. value is scaled to the decimal digits of the parameter
                val oldValue = getDisplayValue(displayParameter, configuration)
                val newValue = calculateDisplayValue(displayParameter, deviceValues, configuration)
                val adjusted = unitConverter.toSourceValue(displayParameter, newDisplayValue)
                // The recalculated value is reported when it differs from the stored one or from
                // the entered value converted to source units, so the UI shows what will really be
                // written. For example, if minValue is 10, an entry of 5 is clamped to 10, and 10
                // is shown.
                if (oldValue != newValue || adjusted != newValue) {
                    changeSet.displayParameters[displayParameter] = newValue
                    LOG.debug("the value of display parameter '%s' was adjusted %s -> %s", displayParameter.name, newDisplayValue, newValue)
                }
            }
            LOG.debug("new display value %s for parameter '%s' results in change set %s", newDisplayValue.toString(), displayParameter.name, changeSet.toString())
            return changeSet
        } catch (e: JavaScriptException) {
            LOG.errorAndFlush("cannot calculate changeset for display parameter '%s' with new value '%s',%n  due to %s,%n  caused by %s",
                    displayParameter.name, newDisplayValue, e, e.cause)
            // When a script fails, no device values are written and the parameter is reset to its
            // current value, so the UI reverts the entry.
            return singleDisplayParameterSet(displayParameter, getDisplayValue(displayParameter, configuration))
        }
    }

    /**
     * Converts device config changes (updatedDeviceProperties) to changes of affected display parameters.
     * Unchanged display parameters are excluded.
     */
    private fun buildChangeSet(updatedDeviceProperties: Map<DeviceProperty, Any?>, uiProfile: UiProfile, configuration: DeviceConfiguration): ChangeSet {
        val displayParameters = HashMap<DisplayParameter, Any?>()

        // Parameters are matched by property name, not by DeviceProperty identity.
        for (parameter in findAffectedParameters(updatedDeviceProperties.keys, uiProfile)) {
            val oldValue = getDisplayValue(parameter, configuration)
            val newValue = calculateDisplayValue(parameter, updatedDeviceProperties, configuration)
            if (oldValue != newValue) {
                displayParameters[parameter] = newValue
            }
        }

        return ChangeSet(updatedDeviceProperties, displayParameters)
    }

    /**
     * Returns a change set that only contains the given display parameter value.
     */
    private fun singleDisplayParameterSet(displayParameter: DisplayParameter, value: Any?): ChangeSet {
        val displayParameters: HashMap<DisplayParameter, Any?> = HashMap()
        displayParameters[displayParameter] = value
        // No device values, only the display value, so nothing is written to the device.
        return ChangeSet(mapOf(), displayParameters)
    }

    /**
     * Returns the set of parameters of uiProfile that depend on deviceProperties.
     */
    private fun findAffectedParameters(deviceProperties: Set<DeviceProperty>, uiProfile: UiProfile): Set<DisplayParameter> {
        val propertyNames = getPropertyNames(deviceProperties)
        val affectedParameters = ArrayList<DisplayParameter>()
        for (parameter in uiProfile.parameters) {
            if (!Collections.disjoint(getPropertyNames(parameter.inputDeviceProperties), propertyNames)) {
                affectedParameters.add(parameter)
            }
        }
        return affectedParameters.toSet()
    }

    /**
     * Returns the display value, or null if input values are missing or the JavaScript code fails.
     */
    fun getDisplayValue(displayParameter: DisplayParameter, configuration: DeviceConfiguration): Any? {
        try {
            // No pending updates, so the value comes from the configuration alone.
            return calculateDisplayValue(displayParameter, mapOf(), configuration)
        } catch (ex: JavaScriptException) {
            LOG.errorWithCauseAndFlush(ex, "cannot determine display value for parameter %s", displayParameter.name)
            return null;
        }
    }

    /**
     * Returns converted value, or null if there is a missing input value or the display type has no value.
     *
     * Can throw JavaScriptException if java script code malfunctions.
     *
     * @param updatedDeviceValues values that get updated now (for this change set)
     */
    private fun calculateDisplayValue(displayParameter: DisplayParameter, updatedDeviceValues: Map<DeviceProperty, Any?>, configuration: DeviceConfiguration): Any? {
        // if all input properties are set and display type has a value, calculate display value
        if (!hasAllInputValues(displayParameter, configuration) || displayParameter.displayType.isWarningOrButton()) {
            return null;
        }

        var displayValue: Any?
        if (!hasCode(displayParameter.getDisplayValue)) {
            // convert device value to display value
            val deviceProperty = displayParameter.inputDeviceProperties.singleOrNull()!!
            val deviceValue = javaScriptInputMapPreparation.getInputValue(deviceProperty, updatedDeviceValues, configuration)
            displayValue = convertToDisplayValue(deviceProperty, deviceValue, displayParameter)
        } else {
            // execute getDisplayValue()
            val inputArgs = javaScriptInputMapPreparation.prepareUpdatedInputs(
                displayParameter.inputDeviceProperties, updatedDeviceValues, configuration
            )
            // ENUM scripts must return the entry name as a String; it is mapped to a
            // TranslatedString afterwards.
            val requiredJavaType = when (displayParameter.displayType) {
                DisplayParameter.DisplayType.ENUM,
                DisplayParameter.DisplayType.STRING,
                DisplayParameter.DisplayType.TEXT -> String::class.java

                DisplayParameter.DisplayType.NUMBER -> BigDecimal::class.java
                else ->
                    throw UnsupportedOperationException("unknown display parameter type: ${displayParameter.displayType}");
            };
            displayValue = evaluateDisplayValue(displayParameter, displayParameter.getDisplayValue, inputArgs, requiredJavaType)
        }

        // display number values are converted by the unit converter and scaled with decimal digits
        if (displayValue is Number) {
            displayValue = toDisplayNumber(displayParameter, displayValue)
        }
        return displayValue;
    }

    /**
     * Converts the value of a device property (rawValue) to a display value, via given DisplayParameter.
     * Returned display values (final field value):
     * - ENUM: TranslatedString
     * - NUMBER: BigDecimal, scaled by the scaling factor and offset of the device property
     * - TEXT: String
     * - STRING: String
     *
     * @param deviceProperty the property with required type and scaling information
     * @param deviceValue value, must match the type of deviceProperty (type checks via checkXXX methods)
     * @param displayParameter profile parameter that determines the required display type that is returned
     */
    private fun convertToDisplayValue(deviceProperty: DeviceProperty, deviceValue: Any?, displayParameter: DisplayParameter): Any? {
        if (deviceValue == null) {
            return null;
        }
        return when (displayParameter.displayType) {
            ENUM -> {
                checkValueClass(displayParameter, deviceProperty, deviceValue, BigDecimal::class.java);
                val enumValues = displayParameter.enumValues;
                check(enumValues != null, { "Display parameter ${displayParameter.name} must have enum values specified in UI profile" });
                // The device integer is used as the key into enumValues; toInt drops any fraction.
                // A value without an entry yields null.
                return enumValues[(deviceValue as BigDecimal).toInt()];
            }
            STRING, TEXT -> {
                checkValueClass(displayParameter, deviceProperty, deviceValue, String::class.java, SerialNumber::class.java);
                return deviceValue.toString();
            }
            NUMBER -> {
                checkValueClass(displayParameter, deviceProperty, deviceValue, BigDecimal::class.java);
                val number = deviceValue as BigDecimal;
                // REAL values are used as they are; other numeric types apply scaling and offset.
                // With raw 250, factor 0.1 and offset -20, the result is 250 * 0.1 - 20 = 5.0.
                if (deviceProperty.type == PropertyType.REAL) {
                    number;
                } else {
                    number * deviceProperty.scalingFactor + deviceProperty.offset;
                }
            }
            else -> {
                throw UnsupportedOperationException("Parameters with displayType ${displayParameter.displayType} are not supported");
            }
        }
    }

    /**
     * Converts a new display value to device values, either directly or via the setDeviceValues script.
     * String device values are normalized through the encoder of their device property.
     * If any device value is null, no device values are returned.
     * Device values equal to the currently configured ones are excluded.
     */
    private fun toDeviceValues(displayParameter: DisplayParameter, newDisplayValue: Any, configuration: DeviceConfiguration): Map<DeviceProperty, Any?> {
        val setDeviceValuesFunction = displayParameter.setDeviceValues;
        val deviceValues = if (!hasCode(setDeviceValuesFunction)) {
            val deviceProperty = displayParameter.outputDeviceProperties.singleOrNull();
            checkNotNull(deviceProperty)
            var deviceValue = toDeviceValue(displayParameter, newDisplayValue, deviceProperty);
            mapOf(Pair(deviceProperty, deviceValue));
        } else {
            // function setDeviceValues takes the current input values and the display value as input
            val inputValues = javaScriptInputMapPreparation.prepare(
                displayParameter.inputDeviceProperties, configuration
            )
            // ENUM entries are passed by name and numbers as double or plain string, matching what
            // the script expects.
            val newValue = toScriptValue(displayParameter, newDisplayValue)
            // The script reads the new display value under this variable next to the current
            // inputs; the map from prepare() must be mutable.
            inputValues[JavaScriptVariable.DISPLAY_VALUE_PROPERTY_NAME.propertyName] = newValue

            runSetDeviceValues(
                setDeviceValuesFunction, inputValues, displayParameter.outputDeviceProperties, displayParameter
            )
        }

        // Normalize string values via the encoder of their device property
        val convertedValues: MutableMap<DeviceProperty, Any?> = LinkedHashMap(deviceValues.size)
        for ((deviceProperty, newDeviceValue) in deviceValues) {
            var converted: Any? = null
            if (newDeviceValue != null) {
                if (deviceProperty.type == PropertyType.STRING) {
                    // encode and decode to get the value as it is stored on the device
                    val bytes = deviceProperty.encoderDecoder.encode(newDeviceValue.toString(), deviceProperty.length)
                    if (bytes != null) {
                        converted = deviceProperty.encoderDecoder.decode(bytes)
                    }
                } else {
                    converted = newDeviceValue
                }
            }
            convertedValues[deviceProperty] = converted
        }

        // This is all or nothing. If any output value is null (a missing script result, or a
        // string the encoder rejected), no device value is written at all.
        val writeProperties = if (convertedValues.values.contains(null))
            mapOf<DeviceProperty, Any?>()
        else
            convertedValues
        // only return converted values, but exclude values that are equal to the currently configured ones
        val result: MutableMap<DeviceProperty, Any?> = LinkedHashMap()
        for ((key, value) in writeProperties) {
            // Values equal to the configured ones are dropped, so an unchanged entry gives an
            // empty map.
            if (value != configuration.getPropertyValue(key)) {
                result[key] = value
            }
        }

        return result;
    }

    private fun runSetDeviceValues(setDeviceValuesFunction: JavaScriptFunction, inputValues: Map<String, Any?>, outputProperties: Set<DeviceProperty>, displayParameter: DisplayParameter): Map<DeviceProperty, Any?> {
        // execute JS function and normalize the result item of each output property
        return try {
            val resultValues = javaScriptExecutor.executeForMap(inputValues, setDeviceValuesFunction);
            outputProperties.associateBy({ it }, {
                // A property the script did not return maps to null, which later discards the
                // whole write.
                val item = resultValues[it.propertyName];
                when (item) {
                    is BigDecimal -> item.setScale(0, RoundingMode.HALF_UP)
                    else ->
                        if (it.type == PropertyType.INTEGER && it.length == 8) (item as? String)?.toBigDecimal() // integer property of length 8 is parsed from String
                        else item
                }
            }).toMap()
        } catch (ex: JavaScriptException) {
            // The parameter name is added to the message; setDisplayValue catches this and falls
            // back to the current value.
            throw JavaScriptException("javascript error in function setDeviceValues of parameter ${displayParameter.name}", ex);
        }
    }

    private fun evaluateDisplayValue(displayParameter: DisplayParameter, getDisplayValueFunction: JavaScriptFunction, inputValues: Map<String, Any?>, resultType: Class<*>): Any? {
        // execute JS function
        val resultValue: Any?;
        try {
            resultValue = javaScriptExecutor.execute(inputValues, getDisplayValueFunction, resultType);
        } catch (ex: JavaScriptException) {
            // Rethrown with the parameter name, so getDisplayValue logs it and returns null.
            throw JavaScriptException("javascript error in function getDisplayValue of parameter ${displayParameter.name}", ex);
        }
        // convert result string to enum
        return if (resultValue != null && displayParameter.displayType == DisplayParameter.DisplayType.ENUM) {
            toEnumTranslatedString(resultValue, displayParameter)
        } else {
            resultValue
        }
    }

    private fun toEnumTranslatedString(resultValue: Any?, displayParameter: DisplayParameter): TranslatedString {
        val displayParameterName = displayParameter.name
        val enumValuesOfPar: Map<Int, TranslatedString>? = displayParameter.enumValues

        if (resultValue !is String) {
            // A JavaScriptException is thrown here, not IllegalArgumentException, so callers treat
            // a bad enum result like any other script failure.
            throw JavaScriptException("parameter $displayParameterName has displayType Enum, but getDisplayValue() returned '$resultValue' (expected the name of a TranslatedString, i.e. a String)")
        }

        val enumValue = displayParameter.getEnumValueWithName(resultValue)
        if (!enumValue.isPresent) {
            throw JavaScriptException("parameter $displayParameterName has displayType Enum and getDisplayValue() returned '$resultValue', but there is no matching entry in the enumValues $enumValuesOfPar")
        }
        return enumValue.get();
    }

    /**
     * Returns true, if displayParameter is known, is not affected by the current update,
     * and all of its input device properties have a non-null value in configuration.
     * Used to determine a display value (stop early if there are not enough values).
     */
    private fun hasAllInputValues(displayParameter: DisplayParameter?, configuration: DeviceConfiguration): Boolean {
        // A parameter whose input or output properties are undefined yields no display value; the
        // caller then gets null.
        if (displayParameter == null // parameter is unknown
            || configuration.isAffectedBy(displayParameter)
        ) {
            return false;
        }
        for (p in displayParameter.inputDeviceProperties) {
            // An incomplete configuration may lack the property entirely; that and a null value
            // both mean the display value cannot be computed.
            if (!configuration.isComplete()) {
                if (!configuration.containsProperty(p)) {
                    return false;
                }
            }
            // a missing value means no display value can be determined
            val v = configuration.getPropertyValue(p);
            if (v == null) {
                return false;
            }
        }
        return true;
    }

    private fun checkPropertyTypes(displayParameter: DisplayParameter, deviceProperty: DeviceProperty, vararg types: PropertyType) {
        if (listOf(*types).contains(deviceProperty.type)) {
            return;
        }
        val name = displayParameter.name;
        val displayType = displayParameter.displayType;
        val propertyName = deviceProperty.propertyName;
        val type = deviceProperty.type;
        throw IllegalArgumentException("Cannot convert from parameter $name with display type $displayType " +
                "to device property $propertyName with type $type");
    }

    private fun checkDisplayValueType(displayParameter: DisplayParameter, displayValue: Any?) {
        when (displayParameter.displayType) {
            STRING,
            TEXT -> {
                require(displayValue is String, { "Display value '$displayValue' must be of type String" })
            }
            NUMBER -> {
                require(displayValue is BigDecimal, { "Display value '$displayValue' must be of type BigDecimal" })
            }
            ENUM -> {
                require(displayValue is TranslatedString, { "Display value '$displayValue' must be of type TranslatedString" })
            }
            else -> throw IllegalArgumentException("unknown display type ${displayParameter.displayType}")
        }
    }

    private fun checkValueClass(displayParameter: DisplayParameter, deviceProperty: DeviceProperty, deviceValue: Any, vararg classes: Class<*>) {
        // The class must match exactly; subclasses are rejected.
        if (listOf(*classes).contains(deviceValue.javaClass)) {
            return;
        }
        val name = displayParameter.name;
        val displayType = displayParameter.displayType;
        val propertyName = deviceProperty.propertyName;
        val valueType = deviceValue.javaClass.simpleName;
        throw IllegalArgumentException("Cannot compute displayParameter $name with display type $displayType " +
                "from device property $propertyName with type $valueType");
    }

    private fun hasCode(jsFunction: JavaScriptFunction?): Boolean {
        // a function without code counts as absent
        return jsFunction != null && Strings.nullToEmpty(jsFunction.code).isNotEmpty();
    }

    private fun getPropertyNames(deviceProperties: Set<DeviceProperty>): Set<String> {
        return deviceProperties.map { it.propertyName }.toSet();
    }

    /**
     * Returns jsScriptValue to be passed into the setDeviceValues script.
     */
    fun toScriptValue(displayParameter: DisplayParameter, newDisplayValue: Any?): Any? {
       return when {
           newDisplayValue != null && displayParameter.displayType == DisplayParameter.DisplayType.ENUM -> {
               // just pass the enum name into the script
               require(newDisplayValue is TranslatedString)
               newDisplayValue.name
           }
           // Order matters: enums go first, then numbers with decimals go as double, and only
           // whole numbers may be passed as a plain string, e.g. "12".
           newDisplayValue is BigDecimal && displayParameter.decimalDigits > 0 -> {
               require(displayParameter.displayType == DisplayParameter.DisplayType.NUMBER)
               require(displayParameter.decimalDigits > 0)
               newDisplayValue.toDouble()
           }
           newDisplayValue is BigDecimal && displayParameter.transformDisplayValueToString() -> {
               // pass as string
               newDisplayValue.toPlainString()
           }
           newDisplayValue is BigDecimal -> {
               newDisplayValue.toDouble()
           }
           else -> newDisplayValue
       }
   }

   /**
     * Converts given number value with the unit converter and scales it to the decimal digits of the parameter.
     */
    fun <T : Number> toDisplayNumber(displayParameter: DisplayParameter, value: T?): T? {
        return scaleDecimal(unitConverter.toDisplayValue(displayParameter, value), displayParameter.getDecimalDigits(unitConverter));
    }

    fun <T> scaleDecimal(value: T, decimalDigits: Int): T {
        // Only BigDecimal is rescaled; any other type is returned unchanged.
        return if (value is BigDecimal) (value.setScale(decimalDigits, RoundingMode.HALF_UP)) as T
        else value;
    }

    /**
     * Converts a display value to a device raw value, via given DisplayParameter.
     * @param deviceProperty required deviceProperty. It is not checked here to be an element of the
     * device properties of displayParameter.
     */
    fun toDeviceValue(displayParameter: DisplayParameter, displayValue: Any, deviceProperty: DeviceProperty): Any? {
        return when (displayParameter.displayType) {
            STRING -> {
                checkPropertyTypes(displayParameter, deviceProperty, PropertyType.STRING, PropertyType.SERIAL);
                if (deviceProperty.type == PropertyType.STRING) {
                    displayValue;
                } else { //SERIAL:
                    try {
                        // The parse failure is rethrown with the parameter name and the rejected
                        // string.
                        SerialNumber.parse(displayValue.toString());
                    } catch (ex: IllegalArgumentException) {
                        throw IllegalArgumentException("Setting display parameter '${displayParameter.name}' failed because string '$displayValue' is not a valid serial number", ex);
                    }
                }
            }
            TEXT -> {
                // TEXT skips the property type check and passes the value unchanged.
                displayValue;
            }
            ENUM -> {
                checkPropertyTypes(displayParameter, deviceProperty, PropertyType.INTEGER);
                val enumValues = displayParameter.enumValues;
                checkNotNull(enumValues, { "Display parameter ${displayParameter.name}  must have enum values specified in UI profile" })
                // The inverse lookup maps each TranslatedString back to its integer for the
                // device.
                val translatedStrings: Map<TranslatedString, Int> = enumValues.inverse();
                val enumValue = translatedStrings[displayValue];
                requireNotNull(enumValue, { "Display parameter ${displayParameter.name} does not have an enum value $displayValue" });
                BigDecimal(enumValue);
            }
            NUMBER -> {
                checkPropertyTypes(displayParameter, deviceProperty, PropertyType.INTEGER, PropertyType.REAL);
                val displayNumber = displayValue as Number;
                // Limit values
                var limitedValue = displayNumber;
                val minDisplayValue = displayParameter.minValue;
                // Limits are compared as doubles. min is applied before max, so if minValue
                // exceeds maxValue, maxValue wins.
                if (minDisplayValue != null && limitedValue.toDouble() < minDisplayValue.toDouble()) {
                    limitedValue = minDisplayValue;
                }
                val maxDisplayValue = displayParameter.maxValue;
                if (maxDisplayValue != null && limitedValue.toDouble() > maxDisplayValue.toDouble()) {
                    limitedValue = maxDisplayValue;
                }
                if (deviceProperty.type == PropertyType.REAL) {
                    // no scaling applied for REAL device properties
                    BigDecimal(limitedValue.toDouble());
                } else {
                    // This inverts value * scalingFactor + offset. With offset -20 and factor 0.1,
                    // 5.04 gives (5.04 + 20) / 0.1 = 250.4, which rounds to 250. Math.round
                    // already yields a whole number, so the scale is 0 with no further rounding.
                    BigDecimal(Math.round((limitedValue.toDouble() - deviceProperty.offset.toDouble()) / deviceProperty.scalingFactor.toDouble()))
                        .setScale(0, RoundingMode.HALF_UP);
                }
            }
            else -> throw UnsupportedOperationException("Parameters with displayType ${displayParameter.displayType} are not supported");
        }
    }
}
