/*
 * Holds the state behind a room-unit display screen for one tagged device. It caches display
 * values read through the converter from the current DeviceConfiguration, keeps the user's pending
 * operation mode and set-points, and writes them back into that configuration. Data enters through
 * onConfigurationUpdated, which resolves the UI profile, stores a powered configuration, notifies
 * listeners and refreshes the cache; the getters then derive what to show from that cache and the
 * profile's display configuration. Errors are kept as a flag plus a string resource id until reset
 * or the next powered update. buildConfiguration writes only pending edits that differ from the
 * cached device values.
 */
package ch.evvarix.display.ui.activities

import ch.evvarix.display.R
import ch.evvarix.nfcapp.model.config.impl.DisplayValueConverter
import ch.evvarix.nfcapp.model.ui.Brand
import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.TranslatedString
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import ch.evvarix.nfcapp.profile.FormattedArgumentException
import ch.evvarix.nfcapp.profile.Unit
import ch.ergon.android.util.AppLog.TagLogger
import app.config.DeviceConfiguration
import app.connection.DeviceException
import app.settings.PreferenceStore
import app.config.ConfigUpdateMode
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

class DisplayUiModel(
    private val deviceProfileFactory: DeviceProfileFactory,
    private val changeSetCalculator: DisplayValueConverter,
    private val prefs: PreferenceStore
) {

    enum class SetpointMode {
        TEMPERATURE, VENTILATION
    }

    /**
     * Each mode carries the enum key used by the system operation mode parameter; UNDEFINED has no
     * key.
     */
    enum class OperationMode(val value: Int?) {
        UNDEFINED(null),
        OFF(0),
        ON(1),
        ECO(2),
        BOOST(3);

        companion object {
            /**
             * Unknown keys and null both map to UNDEFINED, e.g. fromValue(5) and fromValue(null)
             * both give UNDEFINED.
             */
            fun fromValue(value: Int?) = values().find { it.value == value } ?: UNDEFINED
        }
    }

    /**
     * data version of the profile last used to configure/read values from the device
     */
    private var dataVersion: Int = 0

    /**
     * Profile of the tag/device
     */
    private var uiProfile: UiProfile? = null

    /**
     * current configuration of the device
     */
    private var deviceConfiguration: DeviceConfiguration? = null

    /**
     * temperature set-point value that will be applied
     */
    private var temperatureSetpoint: BigDecimal? = null

    /**
     * ventilation stage set-point value that will be applied
     */
    private var ventilationSetpoint: BigDecimal? = null

    /**
     * whether profile is not supported, no power, etc.
     */
    private var hasError: Boolean = false

    /**
     * whether a changed, unsupported or unpowered device was detected
     */
    private var deviceChanged: Boolean = false

    // string resource id of the current problem
    private var errorMessage: Int? = null

    /**
     * Called without arguments each time the stored configuration is set or cleared, in reset and
     * after a powered configuration update.
     */
    private val listeners = mutableListOf<() -> kotlin.Unit>()

    /**
     * Cache of converted display values keyed by parameter; it is cleared on reset, when the
     * profile's data version changes, and by applyTemperatureUnit. Every getter below reads from
     * it, so values are null until refreshValues has run.
     */
    private val values = mutableMapOf<DisplayParameter, Any>()

    /**
     * The temperature <=> ventilation set-point mode chosen for Evvarix displays.
     */
    private var setpointMode = SetpointMode.TEMPERATURE

    private val displayConfiguration get() = uiProfile?.displayAppConfiguration

    /**
     * At construction uiProfile is still null, so systemOperationModeValue is null and this starts
     * as UNDEFINED; afterwards it holds the user's pending choice, not the device's mode.
     */
    private var operationMode = OperationMode.fromValue(systemOperationModeValue)

    private val mathContext = MathContext(4, RoundingMode.HALF_UP)

    fun addListener(listener: () -> kotlin.Unit) {
        listeners.add(listener)
    }

    /**
     * The set-point of the given mode.
     */
    val setpointValue: BigDecimal?
        get() = currentValue(if (isSetpointAbsolute) absoluteSetpointParameter else relativeSetpointParameter)?.let {
            // The absolute or relative parameter is chosen by isSetpointAbsolute, and the value is
            // rounded to the tick increment of the unit now chosen.
            roundToTickIncrement(it as BigDecimal, isCelsius)
        }

    val tickIncrementCelsius get() = displayConfiguration?.setpointTickIncrementCelsius

    val tickIncrementFahrenheit get() = displayConfiguration?.setpointTickIncrementFahrenheit

    val setpointTicks get() = currentValue(setpointTicksParameter) as BigDecimal?

    val airQualityStatus get() = currentValue(displayConfiguration?.airQualityStatusEnumParameter) as TranslatedString?

    /**
     * Application type (brand) of the display.
     */
    val brand get() = displayConfiguration?.applicationType ?: Brand.EVVARIX

    /**
     * Current Relative Humidity value.
     */
    val relativeHumidity get() = currentValue(displayConfiguration?.relativeHumidityParameter) as BigDecimal?

    /**
     * Current CO2 value.
     */
    val co2Ppm get() = currentValue(displayConfiguration?.co2PpmParameter) as BigDecimal?

    /**
     * The room temperature to display, rounded to the set-point tick increment.
     *
     * @see roomTemperatureCelsius
     */
    val roomTemperature: BigDecimal?
        get() = (currentValue(roomTemperatureCenterParameter) as BigDecimal?)?.let {
            // With a 0.5 Celsius increment, a measured 21.3 is shown as 21.5.
            this.roundToTickIncrement(it, isCelsius)
        }

    val ventilationStageValue get() = (currentValue(ventilationStageRelativeParameter) as BigDecimal?)?.let {
        // The divisor is STAGE_FACTOR rounded to a whole number; the quotient keeps the relative
        // value's scale and rounds HALF_EVEN, so a whole-number relative value gives a
        // whole-number stage.
        val divisor = BigDecimal(STAGE_FACTOR).setScale(0, RoundingMode.HALF_UP)
        it.divide(divisor, RoundingMode.HALF_EVEN)
    }

    /**
     * Room temperature in degrees Celsius.
     */
    fun roomTemperatureCelsius(): BigDecimal? {
        val param = displayConfiguration?.roomTemperatureCelsiusParameter ?: return null
        // Reads the cache directly, so this is null unless the parameter was among those
        // refreshed; outside Celsius the value is rounded to a whole degree, e.g. 71.6 becomes 72.
        return if (isCelsius) {
            values[param] as BigDecimal?
        } else {
            (values[param] as BigDecimal?)?.setScale(0, RoundingMode.HALF_UP)
        }
    }

    val sensorVersionInfo: SettingsActivity.SensorVersionInformation
        get() {
            val profile = deviceConfiguration?.deviceProfile
            val sensorVersion = profile?.let {
                // The profile's data version is shown as uppercase hex, e.g. 26 becomes "1A".
                val hexValue = it.dataVersion.toString(16)
                hexValue.uppercase(Locale.ROOT)
            }
            val sensorType = profile?.source
            return SettingsActivity.SensorVersionInformation(sensorVersion, sensorType)
        }

    val currentOperationMode: OperationMode
        get() = operationMode

    fun hasErrorFlag(): Boolean = hasError

    /**
     * Complete means a configuration is stored and every static parameter already has a cached
     * value.
     */
    fun isComplete(): Boolean = deviceConfiguration != null && staticParametersWithoutValue().isEmpty()

    val isConfigurationDirty: Boolean get() = deviceConfiguration?.hasDirtyEepromValues() ?: false

    fun isErrorActive() = hasError

    fun onError(e: Exception) {
        // Only these three DeviceException cases change state, and none of them sets hasError; any
        // other exception leaves the message and flags as they were.
        if (e is DeviceException && e.cause is FormattedArgumentException) {
            errorMessage = R.string.room_unit_problem_unsupported_device
            deviceChanged = true
        } else if (e is DeviceException && e.remedy == DeviceException.Remedy.WRONG_DEVICE) {
            errorMessage = R.string.room_unit_problem_device_changed
            deviceChanged = true
        } else if (e is DeviceException && e.remedy == DeviceException.Remedy.WRONG_POWER_STATE) {
            errorMessage = R.string.room_unit_problem_no_power
            deviceChanged = true
        }
    }

    fun onFirstError(e: Exception) {
        // Only the first error after reset or a powered update sets the message; later calls keep
        // it until hasError is cleared. Exceptions not recognised below fall back to a
        // communication failure message.
        if (!hasError) {
            hasError = true
            errorMessage = if (e is DeviceException && e.cause is FormattedArgumentException) {
                R.string.room_unit_problem_unsupported_device
            } else if (e is DeviceException && e.remedy == DeviceException.Remedy.WRONG_DEVICE) {
                R.string.room_unit_problem_device_changed
            } else {
                R.string.room_unit_problem_communication_failed
            }
        }
    }

    fun currentErrorMessage(): Int? = errorMessage

    fun reset() {
        hasError = false
        uiProfile = null
        dataVersion = 0
        errorMessage = null
        temperatureSetpoint = null
        ventilationSetpoint = null
        operationMode = OperationMode.UNDEFINED
        // uiProfile was set to null just above, so brand falls back to EVVARIX here and the
        // set-point mode is always put back to TEMPERATURE. deviceChanged is not cleared by reset.
        if (brand == Brand.EVVARIX) {
            setSetpointMode(SetpointMode.TEMPERATURE)
        }
        setDeviceConfiguration(null)
        values.clear()
    }

    /**
     * The current set-point mode.
     */
    fun currentSetpointMode(): SetpointMode = when (brand) {
        // Ventilation wins when the ventilation mode key is 1 and either the temperature set-point
        // mode is valid or there are no ticks. Temperature wins when neither is set. Otherwise the
        // user's toggled choice in setpointMode applies.
        Brand.EVVARIX -> when {
            isVentilationModeEvvarix && (isEvvarixWithSetpointMode || !hasSetpointTicks()) -> SetpointMode.VENTILATION
            !isVentilationModeEvvarix && !isEvvarixWithSetpointMode -> SetpointMode.TEMPERATURE
            else -> setpointMode
        }

        Brand.ZONE_EASE -> if (isVentilationModeZoneEase) SetpointMode.VENTILATION else SetpointMode.TEMPERATURE
    }

    /**
     * Whether the set-point is relative e.g. 24°C &#177; 1°C.
     */
    val isSetpointRelative get() = !isSetpointAbsolute

    /**
     * Whether a set-point can be applied to the device
     */
    val isReadyToApply get() = canChangeSetpoint() && roomTemperature != null && absoluteSetpointParameter != null && setpointValue != null && !hasError && operationModeFromValue != OperationMode.OFF && !isEvvarixSetpointOnly

    /**
     * Whether it can be treated as always in standby.
     */
    val isStandby
        get() = (isVentilationMode && brand == Brand.ZONE_EASE)
                || operationModeFromValue == OperationMode.OFF
                || operationModeFromValue == OperationMode.UNDEFINED
                || isZoneEaseVentilationOnly
                || (!isEcoVisible && !isBoostVisible)

    /**
     * Whether user input is required.
     */
    val requiresAction: Boolean get() = !isReadyToApply || (isPinRequired && tagUuid != null) || isZoneEaseVentilationOnly || isZoneEaseDisplayLocked

    fun refreshValues() {
        // Does nothing without a configuration. Static parameters are converted only while they
        // lack a cached value, dynamic ones on every call; a null result from the converter leaves
        // any old cached value in place.
        deviceConfiguration?.let { config ->
            parametersToShow().distinct().forEach {
                changeSetCalculator.getDisplayValue(it, config)?.let { value -> values[it] = value }
            }
        }
    }

    /**
     * Re-reads the shown values, in the temperature unit now chosen.
     */
    fun applyTemperatureUnit() {
        values.clear()
        refreshValues()
    }

    fun isDemoModeEnabled() = deviceConfiguration?.isDemoDevice() ?: false

    /**
     * Whether there is no measurement (CO2, humidity) for the bottom banner.
     */
    fun isBottomBannerHidden() = co2Ppm == null && relativeHumidity == null

    fun persistTagData() {
        // Writes back the PIN already stored for the current tag UUID; with no tag UUID or no
        // stored PIN nothing happens.
        tagUuid?.let { uuid -> prefs.getUnlockPin(uuid)?.let { prefs.setUnlockPin(uuid, it) } }
    }

    /**
     * Accepts a device property only if it is an input of a parameter still to be shown, i.e. a
     * static one without a value or any dynamic one.
     */
    fun parameterFilter() = DevicePropertyFilter { isInputProperty(it) }

    /**
     * Accepts a device property only if it is an output of a parameter that has a pending change:
     * operation mode, ventilation stage or temperature set-point.
     */
    fun outputFilter() = DevicePropertyFilter { isOutputProperty(it) }

    fun setDeviceChanged(value: Boolean) {
        if (value) {
            errorMessage = R.string.room_unit_problem_device_changed
        }
        deviceChanged = value
    }

    fun isDeviceChanged() = deviceChanged

    fun isTagChanged(updateConfiguration: DeviceConfiguration): Boolean {
        val currentId = tagUuid
        val newId = updateConfiguration.metaData?.tagUUID
        // The first configuration never counts as a change, because none is stored yet; after
        // that, any difference counts, including a tag UUID that becomes null.
        val changed = deviceConfiguration != null && currentId != newId
        if (changed) {
            log.warn("tag has different id than before (was: $currentId; new: $newId) -- not allowed")
        } else {
            log.info("tag is same as before ($currentId) -- OK")
        }
        return changed
    }

    fun onConfigurationUpdated(updateConfiguration: DeviceConfiguration) {
        // An unsupported profile stops here, so the configuration is not stored and the old one
        // stays in place.
        if (!updateProfile(updateConfiguration.deviceProfile)) {
            errorMessage = R.string.room_unit_problem_unsupported_device
            hasError = true
            return
        }

        // An unpowered device also sets the error and keeps the old configuration, but the profile
        // may already have been replaced above and the cache cleared.
        val poweredOnAndRelevantDevice = updateConfiguration.isPowered
        if (poweredOnAndRelevantDevice) {
            hasError = false
            deviceChanged = false
            errorMessage = null
            setDeviceConfiguration(updateConfiguration)
            refreshValues()
        } else {
            errorMessage = R.string.room_unit_problem_no_power
            hasError = true
        }
    }

    private fun setDeviceConfiguration(deviceConfiguration: DeviceConfiguration?) {
        this.deviceConfiguration = deviceConfiguration
        listeners.forEach { it.invoke() }
    }

    /**
     * Only the data version is compared, so a profile with the same version reuses the current
     * uiProfile without asking the factory; after reset the version is 0, so any other version is
     * resolved again.
     */
    private fun updateProfile(profile: DeviceProfile): Boolean = if (dataVersion == profile.dataVersion) {
        true
    } else {
        val uiProfile = deviceProfileFactory.uiProfileFor(profile)
        if (uiProfile.displayAppConfiguration != null) {
            dataVersion = profile.dataVersion
            this.uiProfile = uiProfile
            // A new profile can define different parameters, so the old cached values are dropped.
            values.clear()
            true
        } else {
            log.error("No displayAppConfiguration available for profile ${profile.name}")
            false
        }
    }

    /**
     * A temperature set-point can only be changed when the tick count is non-zero; ventilation is
     * always changeable.
     */
    private fun canChangeSetpoint(): Boolean = when (currentSetpointMode()) {
        SetpointMode.TEMPERATURE -> this.hasSetpointTicks()
        SetpointMode.VENTILATION -> true
    }

    /**
     * toInt truncates, so a tick count of 0.5 counts as no ticks.
     */
    private fun hasSetpointTicks() = setpointTicks != null && setpointTicks?.toInt() != 0

    private fun isOutputProperty(property: DeviceProperty) = isSystemModeOutput(property)
            || isVentilationOutput(property)
            || isTemperatureSetpointOutput(property)

    private fun isVentilationOutput(property: DeviceProperty) =
        hasVentilationChange() && ventilationStageRelativeParameter?.outputDeviceProperties?.contains(property) ?: false

    private fun isSystemModeOutput(property: DeviceProperty) =
        (isOperationModeChanged() && displayConfiguration?.systemOperationMode?.outputDeviceProperties?.contains(property) ?: false)

    /**
     * Uses the output properties of the absolute parameter when the set-point is absolute, and
     * those of the relative parameter otherwise, only while a temperature change is pending.
     */
    private fun isTemperatureSetpointOutput(property: DeviceProperty) =
        ((hasTemperatureChange() && isSetpointAbsolute) && absoluteSetpointParameter?.outputDeviceProperties?.contains(property) ?: false) || ((hasTemperatureChange() && !isSetpointAbsolute) && relativeSetpointParameter?.outputDeviceProperties?.contains(property) ?: false)

    private fun isInputProperty(property: DeviceProperty): Boolean {
        val inputs = mutableListOf<DeviceProperty>()
        // Inputs are collected from the same parameter list refreshValues uses, so statics already
        // cached are no longer read from the device.
        this.parametersToShow().forEach { inputs.addAll(it.inputDeviceProperties) }
        return inputs.contains(property)
    }

    private fun parametersToShow(): List<DisplayParameter> = staticParametersWithoutValue() + dynamicParameters

    /**
     * Static parameters are read once; after that they drop out of this list until the cache is
     * cleared.
     */
    private fun staticParametersWithoutValue(): List<DisplayParameter> = mutableListOf<DisplayParameter>().apply {
        staticParameters.forEach {
            if (values[it] == null) {
                add(it)
            }
        }
    }

    private val staticParameters get() = displayConfiguration?.staticParameters ?: emptyList()

    private val dynamicParameters get() = displayConfiguration?.dynamicParameters ?: emptyList()

    private val systemOperationModeValue get() = displayConfiguration?.systemOperationMode?.let { activeEnumValue(it) }

    private fun operationModeText(mode: OperationMode): TranslatedString? = mode.value?.let {
        displayConfiguration?.systemOperationMode?.enumValues?.get(it)
    }

    /**
     * Maps the cached TranslatedString back to its enum key; if nothing is cached, or the cached
     * value is not a TranslatedString, no entry matches and the result is null.
     */
    private fun activeEnumValue(parameter: DisplayParameter): Int? = parameter.enumValues?.entries
        ?.filter { it.value == values[parameter] as? TranslatedString }
        ?.map { it.key }
        ?.firstOrNull()

    private val setpointTicksParameter get() = displayConfiguration?.setpointTicksParameter

    /**
     * Evvarix display with a valid temperature set-point mode that is not in ventilation mode.
     */
    private val isEvvarixSetpointOnly get() = isEvvarixWithSetpointMode && !isVentilationModeEvvarix

    private val isEvvarixWithSetpointMode get() = isSetpointModeValid && brand == Brand.EVVARIX

    /**
     * Whether the set-point is absolute e.g. 24°C.
     */
    val isSetpointAbsolute
        get(): Boolean = setpointTypeParameter?.let {
            // Without a type parameter the set-point counts as absolute. If no type value is
            // cached, typeName is null, so the result is true only when the configuration defines
            // no absolute value either.
            val typeName = (values[it] as TranslatedString?)?.name
            val absoluteSetpointValue = displayConfiguration?.roomTemperatureSetpointTypeParameterAbsoluteValue?.name
            typeName == absoluteSetpointValue
        } ?: true

    private val isVentilationModeEvvarix get() = ventilationModeValue == 1 && brand == Brand.EVVARIX

    private val isVentilationModeZoneEase get() = ventilationModeValue == 1 && brand == Brand.ZONE_EASE

    private fun showsTemperatureControls() = isEvvarixWithSetpointMode || !isVentilationModeEvvarix

    val showsSetpointChange: Boolean
        get() = when (brand) {
            Brand.EVVARIX -> !showsTemperatureControls() && operationModeFromValue != OperationMode.OFF && hasSetpointTicks()
            Brand.ZONE_EASE -> false
        }

    val buildConfiguration
        get() = uiProfile?.let { uiProfile ->
            deviceConfiguration?.let { deviceConfiguration ->

                if (isOperationModeChanged()) {
                    // Pending edits are written in this order: operation mode, temperature
                    // set-point to the absolute or relative parameter, then ventilation stage.
                    applyParameterValue(deviceConfiguration, uiProfile, displayConfiguration?.systemOperationMode, operationModeText(operationMode))
                }
                if (hasTemperatureChange()) {
                    applyParameterValue(
                        deviceConfiguration, uiProfile, if (isSetpointAbsolute) displayConfiguration?.roomTemperatureSetpointAbsoluteCelsiusParameter else displayConfiguration?.roomTemperatureSetpointRelativeCelsiusParameter, temperatureSetpoint)
                }
                if (hasVentilationChange()) {
                    // The stage is scaled back to the device's relative value and rounded to a
                    // whole number, e.g. a stage of 3 becomes 50.
                    applyParameterValue(deviceConfiguration, uiProfile, ventilationStageRelativeParameter, ventilationSetpoint?.multiply(BigDecimal(STAGE_FACTOR))?.setScale(0, RoundingMode.HALF_UP))
                }

                // Each access writes into the stored configuration itself; the result is that
                // configuration when something was pending, otherwise null.
                if (hasSetpointChanges || isOperationModeChanged()) {
                    deviceConfiguration
                } else {
                    null
                }
            }
        }

    private fun applyParameterValue(configuration: DeviceConfiguration, uiProfile: UiProfile, parameter: DisplayParameter?, newValue: Any?) {
        if (parameter != null && newValue != null) {
            // A null parameter or value writes nothing; otherwise each device property produced by
            // the converter is set on the configuration.
            changeSetCalculator.setDisplayValue(parameter, newValue, uiProfile, configuration).deviceProperties.forEach { (prop, value) ->
                configuration.setValue(
                    prop,
                    value,
                    ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED
                )
            }
        }
    }

    private fun unlockPinParameter() = displayConfiguration?.unlockPinParameter

    private val roomTemperatureCenterParameter get() = displayConfiguration?.roomTemperatureCenterCelsiusParameter

    val tagUuid get(): String? = deviceConfiguration?.metaData?.tagUUID

    /**
     * Whether the device in Ventilation mode.
     */
    val isVentilationMode get() = currentSetpointMode() == SetpointMode.VENTILATION

    /**
     * Whether the setpoint is in Celsius.
     */
    val isCelsius get() = prefs.getUnit(Unit.Category.TEMPERATURE) == Unit.DEGREE_CELSIUS

    /**
     * No display mode parameter means visible; with the parameter but no cached value the key
     * defaults to 1, so the button is visible. Eco and on/off below work the same way with key 2.
     */
    val isBoostVisible get() = displayConfiguration?.boostButtonDisplayMode?.let { (activeEnumValue(it) ?: 1) == 1 } ?: true

    val isEcoVisible get() = displayConfiguration?.ecoButtonDisplayMode?.let { (activeEnumValue(it) ?: 2) == 2 } ?: true

    val isOnOffVisible get() = displayConfiguration?.onOffButtonDisplayMode?.let { (activeEnumValue(it) ?: 2) == 2 } ?: true

    /**
     * A pending mode counts only when one was chosen and it differs from the mode the device
     * reports.
     */
    fun isOperationModeChanged() = operationMode != OperationMode.UNDEFINED && operationModeFromValue != operationMode

    fun hasTemperatureChange(): Boolean {
        // Both sides are rounded to one decimal first, so a pending 21.46 against a current 21.5
        // is no change; a missing value on either side also means no change.
        val newValue = temperatureSetpoint?.scale1 ?: return false
        val currentValue = setpointValue?.scale1 ?: return false
        return newValue.compareTo(currentValue) != 0
    }

    fun hasVentilationChange(): Boolean {
        val newValue = ventilationSetpoint?.scale1 ?: return false
        // Only the pending stage is rounded to one decimal; compareTo ignores scale, so 3.0 and 3
        // are equal.
        val currentValue = ventilationStageValue ?: return false
        return newValue.compareTo(currentValue) != 0
    }

    val hasSetpointChanges get() = hasTemperatureChange() || hasVentilationChange()

    val operationModeFromValue get() = OperationMode.fromValue(systemOperationModeValue)

    /**
     * True when the pending mode is OFF, or when the device reports OFF and the pending mode is
     * ON; the boost and eco flags below follow the same pattern.
     */
    fun isOffSelected() = isOperationModeChanged() && (operationMode == OperationMode.OFF ||
            (operationModeFromValue == OperationMode.OFF && operationMode == OperationMode.ON))

    val isBoostActive get() = isOperationModeChanged() && (operationMode == OperationMode.BOOST ||
            (operationModeFromValue == OperationMode.BOOST && operationMode == OperationMode.ON))

    val isEcoActive
        get() = isOperationModeChanged() && (operationMode == OperationMode.ECO ||
                (operationModeFromValue == OperationMode.ECO && operationMode == OperationMode.ON))

    val unlockPin get(): String? = (currentValue(unlockPinParameter()) as BigDecimal?)?.let {
        // The cached number is padded to four characters, e.g. 42 becomes "0042".
        it.toString().padStart(4, '0')
    }

    /**
     * A PIN is required only when one is set, it is not "0000", and it differs from the PIN stored
     * for this tag.
     */
    val isPinRequired get() = unlockPin.let { it != null && it != "0000" && it != prefs.getUnlockPin(tagUuid) }

    /**
     * Whether the ventilation stage follows the room's CO2 (the ventilation set-point mode's third value).
     */
    fun isCo2ModeActive() = ventilationModeValue == 2

    private val ventilationModeValue get() = displayConfiguration?.ventilationStageSetpointMode?.let { activeEnumValue(it) }

    val isZoneEaseVentilationOnly get() = isSetpointModeValid && !isVentilationMode && brand == Brand.ZONE_EASE

    /**
     * Key 0 of the display-locked parameter means locked; no cached value means not locked.
     */
    val isZoneEaseDisplayLocked get() = displayLockedValue == 0 && brand == Brand.ZONE_EASE

    private val displayLockedValue get() = displayConfiguration?.displayLockedParameter?.let { activeEnumValue(it) }

    private val setpointTypeParameter get() = displayConfiguration?.roomTemperatureSetpointTypeParameter

    /**
     * The absolute set-point parameter.
     */
    val absoluteSetpointParameter get() = displayConfiguration?.roomTemperatureSetpointAbsoluteCelsiusParameter

    /**
     * The relative set-point parameter.
     */
    val relativeSetpointParameter get() = displayConfiguration?.roomTemperatureSetpointRelativeCelsiusParameter

    private val ventilationStageRelativeParameter get() = displayConfiguration?.ventilationStageSetpointRelativeParameter

    /**
     * Only keys 0 and 1 are valid; a missing value counts as invalid.
     */
    private val isSetpointModeValid get() = temperatureSetpointModeValue == 0 || temperatureSetpointModeValue == 1

    private val temperatureSetpointModeValue: Int?
        get() {
            return displayConfiguration?.temperatureSetpointMode?.let {
                activeEnumValue(it)
            }
        }

    private fun currentValue(parameter: DisplayParameter?) = parameter?.let { values[it] }

    fun setSetpointMode(value: SetpointMode) {
        when (brand) {
            Brand.EVVARIX -> setpointMode = value
            // toggleSetpointMode goes through here as well, so callers must not toggle on ZoneEase
            // displays.
            Brand.ZONE_EASE -> throw IllegalStateException("setpointMode can not be changed in ZoneEase application")
            else -> {
                // ignore
            }
        }
    }

    fun toggleSetpointMode() {
        val oldSetpointMode = currentSetpointMode()
        // The toggle starts from the mode in effect, which can differ from the stored setpointMode
        // when device values force one mode.
        setSetpointMode(if (oldSetpointMode == SetpointMode.VENTILATION) {
            SetpointMode.TEMPERATURE
        } else {
            SetpointMode.VENTILATION
        })
    }

    fun setOperationMode(value: OperationMode) {
        this.operationMode = value
    }

    fun setTemperatureSetpoint(value: BigDecimal?) {
        this.temperatureSetpoint = value
    }

    fun setVentilationSetpoint(value: BigDecimal?) {
        this.ventilationSetpoint = value
    }

    fun clearVentilationSetpoint() {
        this.ventilationSetpoint = null
    }

    fun clearTemperatureSetpoint() {
        this.temperatureSetpoint = null
    }

    private fun roundToTickIncrement(value: BigDecimal, unitCelsius: Boolean): BigDecimal {
        val tickIncrement = if (unitCelsius) {
            this.tickIncrementCelsius ?: BigDecimal(0.5)
        } else {
            this.tickIncrementFahrenheit ?: BigDecimal(BigInteger.ONE)
        }
        // Divides by the increment, rounds to a whole count HALF_UP and multiplies back, e.g. 71.6
        // with the default Fahrenheit increment of 1 gives 72; the Celsius default is 0.5.
        return value.divide(tickIncrement, 0, RoundingMode.HALF_UP) * tickIncrement
    }

    companion object {

        // factor between the ventilation stage and the device's relative stage value
        private const val STAGE_FACTOR = 16.666666666666668

        private val log = TagLogger(DisplayUiModel::class.java)

        /**
         * Rounds to one decimal HALF_UP, e.g. 2.25 becomes 2.3.
         */
        private val BigDecimal.scale1
            get() = setScale(1, RoundingMode.HALF_UP)
    }
}
