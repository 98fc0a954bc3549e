package ch.evvarix.nfcapp.model.config.impl

import android.content.Context
import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.ergon.android.util.AppLog
import com.google.common.base.MoreObjects
import com.google.common.base.Optional
import java.util.regex.Matcher
import app.codes.CodeRegistry
import app.config.DeviceConfiguration
import uimodel.UiModel
import app.config.ChangeSet
import app.config.ConfigUpdateMode
import app.config.HealthStatusCalculator
import app.config.VisibilityCalculator
import script.lint.JavaScriptExecutor
import script.lint.JavaScriptInputMapPreparation
import binding.UiBinding
import u2.Event
import u2.Validation

/**
 * Provides access to a device configuration in user-friendly forms
 */
class ConfigurationUiModelImpl(
    private val context: Context,
    private val profileFactory: DeviceProfileFactory,
    private val changeSetCalculator: DisplayValueConverter,
    private val releaseCodeRegistry: CodeRegistry,
    private val visibilityInfoImpl: VisibilityCalculator,
    private val healthStatusInfoImpl: HealthStatusCalculator,
    private val javaScriptExecutor: JavaScriptExecutor,
    private val javaScriptInputMapPreparation: JavaScriptInputMapPreparation
) : UiModel
{
    override lateinit var initialConfiguration: DeviceConfiguration

    override lateinit var editedConfiguration: DeviceConfiguration

    override lateinit var deviceProfile: DeviceProfile

    override lateinit var uiProfile: UiProfile

    private var releaseCodeValid: Boolean? = null

    // Calculators get a back-reference while the lateinit properties are still unset; reading them
    // this early would throw UninitializedPropertyAccessException.
    init {
        visibilityInfoImpl.setUiModel(this)
        healthStatusInfoImpl.setUiModel(this)
    }

    /**
     * Indicates whether a display parameter has an undefined value in the initial configuration.
     */
    private fun DisplayParameter.hasUndefinedValue(): Boolean {
        return DisplayValueConverter.hasUndefinedValue(initialConfiguration, this)
    }

    private fun hasValidReleaseCode(): Boolean {
        // Computed on first use and then kept; nothing here clears it, so initialConfiguration
        // must be set before the first editability check.
        if (releaseCodeValid == null) {
            releaseCodeValid = releaseCodeRegistry.isValid(initialConfiguration)
        }
        return releaseCodeValid!!
    }

    /**
     * Replace parameter references in a string by the current display values of the referenced
     * parameters, as specified for input hint strings.
     */
    private fun expandHintReferences(translatedHint: String): String {
        val result = StringBuffer()
        val matcher = DisplayParameter.PARAMETER_REFERENCE_PATTERN.matcher(translatedHint)
        while (matcher.find()) {
            val parameterName = matcher.group(1)
            val parameter = uiProfile.getParameter(parameterName)
            // References to unknown parameters are not replaced, so appendTail or the next
            // appendReplacement copies them unchanged.
            if (parameter != null) {
                // A parameter without a current display value is shown as "?".
                val displayValue = MoreObjects.firstNonNull(changeSetCalculator.getDisplayValue(parameter, editedConfiguration), "?").toString()
                // quoteReplacement stops a '$' or '\' in a display value from being read as a
                // group reference.
                matcher.appendReplacement(result, Matcher.quoteReplacement(displayValue))
            }
        }
        matcher.appendTail(result)
        return result.toString()
    }

    private fun isPowerOn(): Boolean {
        return editedConfiguration.isPowered
    }

    private fun <T> postChange(change: Event<T>) {
    }


    //
    // update device state
    //

    @Suppress("UNUSED_PARAMETER")
    private fun sendPowerState(changeSetOfEditedConfiguration: Optional<ChangeSet>) {
        // post the current power state
        postChange(Event.createBoolean(this, "POWER_STATE", isPowerOn()))
    }

    private fun postValidation(validation: Validation) {
    }

    private fun resetInfoState() {
        visibilityInfoImpl.refresh()
        healthStatusInfoImpl.refresh()
    }

    private fun updateForProperties(deviceProperties: Set<DeviceProperty>) {
        visibilityInfoImpl.onPropertiesChanged(deviceProperties)
        healthStatusInfoImpl.onPropertiesChanged(deviceProperties)
    }

    /**
     * Post a hint for every defined parameter: its input hint if present, else its value range.
     */
    private fun updateHints() {
        // Parameters with an undefined initial value get no hint.
        val parameters = uiProfile.parameters.filter { !it.hasUndefinedValue() }
        for (parameter in parameters) {
            if (parameter.inputHint != null) {
                val inputHint = parameter.inputHint
                val hintText = expandHintReferences(inputHint.getTranslation(context.resources))
                // An input hint is posted as sticky text only when the parameter is not editable.
                postHint(parameter.name, hintText, !isEditable(parameter))
                continue
            }
            val minValue = parameter.minValue
            val maxValue = parameter.maxValue
            if (minValue == null && maxValue == null) {
                continue
            }
            // A missing or unconvertible bound leaves that side empty, e.g. only a minimum
            // displayed as 5 gives "5 – ".
            val minText: Any = if (minValue != null) changeSetCalculator.toDisplayNumber(parameter, minValue) ?: "" else ""
            var maxText: Any = ""
            if (maxValue != null) {
                maxText = changeSetCalculator.toDisplayNumber(parameter, maxValue) ?: ""
            }
            postHint(parameter.name, String.format("%s \u2013 %s", minText, maxText), false)
        }
    }

    /**
     * Post a new hint for a given parameter.
     *
     * @param propertyName name of the parameter the hint applies to.
     * @param hintText body of the hint.
     * @param withStickyText whether the hint is posted as sticky text.
     */
    private fun postHint(propertyName: String, hintText: String, withStickyText: Boolean) {
        if (withStickyText) {
            postValidation(Validation.createOkWithStickyText(this, propertyName, hintText))
        } else {
            postValidation(Validation.createOk(this, propertyName, hintText))
        }
    }

    /**
     * Get the (virtual) display value of a parameter for the current configuration.
     */
    override fun getDisplayValue(parameter: DisplayParameter): Any? {
        return changeSetCalculator.getDisplayValue(parameter, editedConfiguration)
    }

    /**
     * Updates power state and hints, then the visibility and health status for the changed
     * properties, or for all properties if no change set is present.
     *
     * @param changeSetOfEditedConfiguration change set of properties which have been changed.
     */
    protected fun applyChangeSet(changeSetOfEditedConfiguration: Optional<ChangeSet>) {
        sendPowerState(changeSetOfEditedConfiguration)
        updateHints()

        // An absent change set means every property may be affected, so all info state is
        // refreshed.
        if (!changeSetOfEditedConfiguration.isPresent) {
            resetInfoState()
        } else {
            updateForProperties(changeSetOfEditedConfiguration.get().deviceProperties.keys)
        }
    }

    /**
     * Indicate whether a display parameter should be hidden because it contains an undefined
     * device value.
     */
    fun isHidden(displayParameter: DisplayParameter): Boolean {
        return displayParameter.hasUndefinedValue()
    }

    /**
     * Indicate whether the display parameter can be edited for *initialConfiguration*,
     * i.e. whether the master requirement as well as all output dependencies can be met.
     */
    override fun isEditable(displayParameter: DisplayParameter): Boolean {
        // Hidden parameters are never editable, whatever the other conditions say.
        if (isHidden(displayParameter)) {
            return false
        }

        val config = initialConfiguration

        // editable according to UI profile primary condition?
        if (displayParameter.editable == DisplayParameter.Editable.NO) {
            return false
        }

        // requires release code and valid release code is present?
        if (displayParameter.editable == DisplayParameter.Editable.WITH_RELEASE_CODE && !hasValidReleaseCode()) {
            return false
        }

        // cannot be edited in case the display value is undefined
        if (!displayParameter.displayType.isWarningOrButton() &&
            displayParameter.displayType != DisplayParameter.DisplayType.ENUM &&
            changeSetCalculator.getDisplayValue(displayParameter, editedConfiguration) == null
        ) {
            return false
        }

        // no further checks in case the device is powered on
        if (config.isPowered) {
            return true
        }

        // otherwise all properties in the output dependency set need to be available
        for (property in displayParameter.outputDeviceProperties) {
            // When unpowered, every output property must pass needsEepromAccess; a parameter with
            // no output properties passes.
            if (!config.needsEepromAccess(property)) {
                return false
            }
        }

        return true
    }

    /**
     * Indicate whether the display parameter can be reset, i.e. whether it has no undefined
     * value and is resettable.
     */
    override fun canReset(displayParameter: DisplayParameter): Boolean {
        return !displayParameter.hasUndefinedValue() && displayParameter.isResettable
    }

    /**
     * Install all additional aspects of the model for the given component.
     */
    fun onInitBinding(binding: UiBinding) {
        visibilityInfoImpl.bind(binding)
        healthStatusInfoImpl.bind(binding)

        // Runs after both calculators are bound, so the full refresh reaches the binding.
        applyChangeSet(Optional.absent())
    }

    /**
     * Apply a new value to one of the display parameters and update the hints.
     *
     * @param change name and new value of the changed parameter.
     */
    fun onValueChanged(change: Event<*>) {
        val parameterName = change.name
        val newDisplayValue = change.value

        val displayParameter = uiProfile.getParameter(parameterName)

        if (displayParameter != null && newDisplayValue != null) {
            // Throws IllegalArgumentException for a parameter that is neither editable nor
            // resettable; unknown names and null values only refresh hints.
            require(isEditable(displayParameter) || canReset(displayParameter))

            applyNewValue(displayParameter, newDisplayValue)
        }

        updateHints()
    }

    override fun applyNewValue(displayParameter: DisplayParameter, newDisplayValue: Any) {
        val config = editedConfiguration
        val changeSet = changeSetCalculator.setDisplayValue(displayParameter, newDisplayValue, uiProfile, config)

        for ((key, value) in changeSet.deviceProperties) {
            // The dirty flag is set only for values that actually change.
            config.setValue(key, value, ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED)
        }

        for ((key, value) in changeSet.displayParameters) {
            postChange(Event.create(this, key.name, value))
        }

        // Collects the changed device properties plus the input and output properties of every
        // changed display parameter, so dependent visibility and health status are re-evaluated.
        val properties = HashSet<DeviceProperty>()
        properties.addAll(changeSet.deviceProperties.keys)

        for (parameter in changeSet.displayParameters.keys) {
            properties.addAll(parameter.inputDeviceProperties)
            properties.addAll(parameter.outputDeviceProperties)
        }

        updateForProperties(properties)
    }

    companion object {
        private val LOG = AppLog.TagLogger(ConfigurationUiModelImpl::class.java)
    }
}
