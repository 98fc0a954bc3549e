/*
 * Implements a Bean Validation constraint check for a display app configuration and reports every
 * problem it finds, not just the first. `isValid` creates one `State` per call. Each check runs
 * against that state and reports through `addViolation`, which adds a message to the context and
 * clears the state's flag. The checks cover the expected display type of each parameter, the enum
 * names the air quality status needs, the editability of the setpoint parameters, parameters that
 * must be present or absent together, and a brand restriction. A parameter that is null passes the
 * display-type and enum-name checks.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.Brand
import ch.evvarix.nfcapp.model.ui.DisplayAppConfiguration
import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.DisplayParameter.DisplayType
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext
import kotlin.reflect.KProperty0

/**
 * Validates the [DisplayAppConfiguration], defined for the profile.
 */
class DisplayAppConfigurationValidator : ConstraintValidator<ValidDisplayAppConfiguration, DisplayAppConfiguration> {

    /**
     * These names are matched exactly and case-sensitively against the names of a parameter's enum
     * values.
     */
    companion object {
        // Enum value names the air quality status parameter has to define.
        const val OK_VALUE = "ok"
        const val WARN_VALUE = "warn"
        const val ALARM_VALUE = "alarm"
    }

    /**
     * No settings are read from the annotation, and the validator keeps no fields, so all per-call
     * data lives in `State`.
     */
    override fun initialize(constraintAnnotation: ValidDisplayAppConfiguration) {
    }

    override fun isValid(configuration: DisplayAppConfiguration, context: ConstraintValidatorContext): Boolean {
        // Each call gets its own flag, starting at true, so a result never carries over between
        // calls.
        val state = State(context = context)

        // validate the "DisplayType" of all available [DisplayParameter]s
        with(DisplayType.ENUM) {
            // Inside `with`, `this` is the enum constant, so every call in this block expects
            // `ENUM`.
            state.validateDisplayType(configuration::deviceStatusEnumParameter, this)
            state.validateDisplayType(configuration::airQualityStatusEnumParameter, this)
        }

        with(DisplayType.NUMBER) {
            state.validateDisplayType(configuration::roomTemperatureCenterCelsiusParameter, this)
            state.validateDisplayType(configuration::setpointTicksParameter, this)
            state.validateDisplayType(configuration::roomTemperatureCelsiusParameter, this)
            state.validateDisplayType(configuration::relativeHumidityParameter, this)
            state.validateDisplayType(configuration::co2PpmParameter, this)
        }

        // The setpoint type parameter is checked on its own against `ENUM`, between the two
        // `NUMBER` groups.
        state.validateDisplayType(configuration::roomTemperatureSetpointTypeParameter, DisplayType.ENUM)

        with(DisplayType.NUMBER) {
            state.validateDisplayType(configuration::roomTemperatureSetpointAbsoluteCelsiusParameter, this)
            state.validateDisplayType(configuration::roomTemperatureSetpointRelativeCelsiusParameter, this)
            state.validateDisplayType(configuration::ventilationStageSetpointRelativeParameter, this)
            state.validateDisplayType(configuration::unlockPinParameter, this)
        }

        with(DisplayType.ENUM) {
            state.validateDisplayType(configuration::temperatureSetpointMode, this)
            state.validateDisplayType(configuration::ventilationStageSetpointMode, this)
            state.validateDisplayType(configuration::systemOperationMode, this)
            state.validateDisplayType(configuration::displayLockedParameter, this)
            state.validateDisplayType(configuration::onOffButtonDisplayMode, this)
            state.validateDisplayType(configuration::boostButtonDisplayMode, this)
            state.validateDisplayType(configuration::ecoButtonDisplayMode, this)
        }

        // validate the "enumValues" parameter in a "Display Parameter"
        state.validateEnumValueNamesAreDefined(
            property = configuration::airQualityStatusEnumParameter,
            requiredEnumValueNames = listOf(OK_VALUE, WARN_VALUE, ALARM_VALUE)
        )

        // Only an `editable` value that explicitly says no is reported. A null `editable`, or a
        // missing parameter, passes.
        configuration.roomTemperatureSetpointAbsoluteCelsiusParameter?.apply {
            if (editable != null && editable.isNo) {
                state.addViolation(message = "roomTemperatureSetpointCelsiusParameter must be editable")
            }
        }

        configuration.roomTemperatureSetpointRelativeCelsiusParameter?.apply {
            if (editable != null && editable.isNo) {
                state.addViolation(message = "roomTemperatureSetpointCelsiusParameter must be editable")
            }
        }

        // Together with the next check, this requires the mode and the relative parameter to be
        // either both defined or both absent.
        if (configuration.ventilationStageSetpointMode != null &&
            configuration.ventilationStageSetpointRelativeParameter == null
        ) {
            state.addViolation(message = "if ventilationStageSetpointMode is defined, ventilationStageSetpointRelativeParameter needs to be defined too.")
        }

        if (configuration.ventilationStageSetpointMode == null &&
            configuration.ventilationStageSetpointRelativeParameter != null
        ) {
            state.addViolation(message = "ventilationStageSetpointMode is NOT defined but ventilationStageSetpointRelativeParameter is. This will slow down the read of the ROU. Remove ventilationStageSetpointRelativeParameter")
        }

        // A relative setpoint defined without the type parameter is reported. The reverse case is
        // not checked.
        if (configuration.roomTemperatureSetpointTypeParameter == null &&
            configuration.roomTemperatureSetpointRelativeCelsiusParameter != null
        ) {
            state.addViolation(message = "roomTemperatureSetpointTypeParameter is NOT defined but roomTemperatureSetpointRelativeCelsiusParameter is. This will slow down the read of the ROU. Remove roomTemperatureSetpointRelativeCelsiusParameter")
        }

        if (configuration.roomTemperatureSetpointTypeParameter == null &&
            configuration.roomTemperatureSetpointTypeParameterAbsoluteValue != null
        ) {
            state.addViolation(message = "roomTemperatureSetpointTypeParameter is NOT defined but roomTemperatureSetpointTypeParameterAbsoluteValue is. This will slow down the read of the ROU. Remove roomTemperatureSetpointTypeParameterAbsoluteValue")
        }

        // A null `displayLockedParameter` passes for every application type.
        if (configuration.displayLockedParameter != null &&
            configuration.applicationType != Brand.ZONE_EASE
        ) {
            state.addViolation(message = "displayLockedParameter can only be configured if application type is ZoneEase")
        }

        // This is false if any check called `addViolation`, and true otherwise.
        return state.isValid
    }

    /**
     * Reports a constraint violation with the given message and marks the [State] as invalid.
     */
    private fun State.addViolation(message: String) {
        // The default violation of the annotation is not disabled here, so under Bean Validation
        // rules it is also reported when the method returns false.
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation()
        // The flag only moves from true to false. Later checks still run and add their own
        // messages.
        isValid = false
    }

    /**
     * Validates a [DisplayParameter] if it matches the defined [DisplayType]
     */
    private fun State.validateDisplayType(
        property: KProperty0<DisplayParameter?>,
        displayType: DisplayType
    ) {
        // A missing parameter returns early, so optional parameters are only checked when present.
        val parameter = property.get() ?: return
        if (parameter.displayType != displayType) {
            // `property.name` is the Kotlin property name, so the message points at the exact
            // configuration field that failed.
            addViolation(message = "${property.name} must have displayType $displayType instead of ${parameter.displayType}")
        }
    }

    /**
     * Validates if a [DisplayParameter] of type "ENUM" has defined all required enum value names.
     */
    private fun State.validateEnumValueNamesAreDefined(
        property: KProperty0<DisplayParameter?>,
        requiredEnumValueNames: List<String>
    ) {
        // For example, enum values named "ok" and "alarm" against the required ["ok", "warn",
        // "alarm"] leave `missingNames` = ["warn"], which produces one violation. A null parameter
        // gives an empty list and no violation.
        val parameter = property.get()
        val missingNames: List<String> = if (parameter == null) {
            emptyList()
        } else {
            // Only the names of the map's values are compared. The map keys play no part.
            requiredEnumValueNames.filter { name -> parameter.enumValues.values.none { it.name == name } }
        }

        if (missingNames.isNotEmpty()) {
            // The message lists both the full required set and the missing subset.
            addViolation("${property.name} must have enumValues with the following names: $requiredEnumValueNames missing: $missingNames")
        }
    }

    /**
     * The current validation [State]
     */
    data class State(
        val context: ConstraintValidatorContext,
        var isValid: Boolean = true,
    )
}
