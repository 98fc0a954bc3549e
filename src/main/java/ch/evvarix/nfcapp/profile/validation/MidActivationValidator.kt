/*
 * Checks a MID activation configuration against fixed structural rules as a Bean Validation
 * constraint validator. isValid stores the context, then runs every rule in order over the two
 * check parameters, the activate-device and commissioning-time parameters, and the configure and
 * review sections. Each failed rule goes through addViolation, which clears the isValid flag and
 * adds a formatted message to the context. No rule stops the others, so one call can report
 * several violations, and the flag returned at the end is false if any rule failed.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.DisplayParameter.DisplayType
import ch.evvarix.nfcapp.model.ui.DisplayParameter.Editable
import ch.evvarix.nfcapp.model.ui.MidActivationConfiguration
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

internal class MidActivationValidator(val deviceProfile: DeviceProfile, val uiProfile: UiProfile) :
    ConstraintValidator<ValidMidActivation, MidActivationConfiguration> {

    /**
     * Assigned at the start of isValid; addViolation reads it, so it must be set before any rule
     * runs.
     */
    private lateinit var context: ConstraintValidatorContext
    /**
     * Starts true and is only ever set to false, by addViolation; isValid returns it.
     */
    private var isValid = true

    override fun initialize(constraintAnnotation: ValidMidActivation) {
    }

    override fun isValid(configuration: MidActivationConfiguration?, context: ConstraintValidatorContext?): Boolean {
        this.context = context!!

        // A missing name is reported, but checking goes on and later rules still read this
        // parameter.
        if (configuration!!.midLockedCheckParameter.name == null) {
            addViolation("midLockedCheckParameter not set")
        }
        // Only ENUM-typed parameters are checked here: the configured value must name one of the
        // parameter's enum entries, or a message is added with that value filling the %s.
        if (enumValueNotDefinedIfTypeIsEnum(
                configuration.midLockedCheckParameter,
                configuration.midLockedCheckParameterActivatedValue
            )
        ) {
            addViolation(
                "midLockedCheckParameterActivatedValue %s for parameter midLockedCheckParameter is unknown",
                configuration.midLockedCheckParameterActivatedValue
            )
        }

        if (configuration.midDeviceCheckParameter.name == null) {
            addViolation("midDeviceCheckParameter not set")
        }
        if (enumValueNotDefinedIfTypeIsEnum(
                configuration.midDeviceCheckParameter,
                configuration.midDeviceCheckParameterIsMidDeviceValue
            )
        ) {
            addViolation(
                "midDeviceCheckParameterIsMidDeviceValue %s for parameter midDeviceCheckParameter is unknown",
                configuration.midDeviceCheckParameterIsMidDeviceValue
            )
        }

        if (configuration.activateDevice.name == null) {
            addViolation("activateDevice not set")
        }
        // Only Editable.NO fails; any other editable state passes.
        if (configuration.activateDevice.editable == Editable.NO) {
            addViolation("activateDevice (%s) must be editable", configuration.activateDevice.name)
        }
        if (hasMoreThanOneOutputDeviceProperties(configuration.activateDevice)) {
            addViolation("activateDevice has more than one output device properties. Verify that it maps to just one device property.")
        }
        // Both a wrong display type and a non-Int value are reported, each as its own violation.
        if (configuration.activateDevice.displayType != DisplayType.NUMBER) {
            addViolation("activateDevice (%s) is not from type Number", configuration.activateDevice.name)
        }
        // The check is on the runtime type, so a Long or a String holding the same digits fails.
        if (configuration.activateDeviceValue !is Int) {
            addViolation("activateDeviceValue (%s) is not from type Int", configuration.activateDeviceValue)
        }

        if (configuration.commissioningTime.name == null) {
            addViolation("commissioningTime not set")
        }
        if (configuration.commissioningTime.editable == Editable.NO) {
            addViolation("commissioningTime (%s) must be editable", configuration.commissioningTime.name)
        }
        if (hasMoreThanOneOutputDeviceProperties(configuration.commissioningTime)) {
            addViolation("commissioningTime has more than one output device properties. Verify that it maps to just one device property.")
        }

        // Parameters of all configure sections are flattened into one list before the editable
        // rule is applied.
        if (notAllParametersAreEditableInConfigurationSection(configuration.configureSections.flatMap { section -> section.parameters }
                .toList())) {
            addViolation("midActivation parameters in configuration section must be editable")
        }

        // Only review-section parameters marked Editable.YES fail; other editable states pass.
        if (notAllParametersArReadOnlyInReviewSection(configuration.reviewSections.flatMap { section -> section.parameters }
                .toList())) {
            addViolation("midActivation parameters in review section must be read only")
        }

        return isValid
    }

    /**
     * The message is built with String.format, so args fill the %s placeholders in order before
     * the text is handed to the context.
     */
    private fun addViolation(formatString: String, vararg args: Any) {
        isValid = false
        context.buildConstraintViolationWithTemplate(String.format(formatString, *args)).addConstraintViolation()
    }

    /**
     * Returns true only for an ENUM parameter for which getEnumValueWithName finds nothing; a
     * parameter of any other display type returns false.
     */
    private fun enumValueNotDefinedIfTypeIsEnum(parameter: DisplayParameter, value: Any?): Boolean {
        return parameter.displayType == DisplayType.ENUM && !parameter.getEnumValueWithName(value).isPresent
    }

    /**
     * A null outputDeviceProperties list, or one with zero or one entry, passes; two or more
     * entries fail.
     */
    private fun hasMoreThanOneOutputDeviceProperties(parameter: DisplayParameter): Boolean {
        return parameter.outputDeviceProperties != null && parameter.outputDeviceProperties.size > 1
    }

    /**
     * Returns true if at least one parameter is Editable.YES; an empty list returns false.
     */
    private fun notAllParametersArReadOnlyInReviewSection(parameters: List<DisplayParameter>): Boolean {
        return parameters
            .filter { parameter -> parameter.editable == Editable.YES }
            .isNotEmpty()
    }

    /**
     * WARNING parameters are left out, so the result is true only if a non-WARNING parameter is
     * Editable.NO; an empty list returns false.
     */
    private fun notAllParametersAreEditableInConfigurationSection(parameters: List<DisplayParameter>): Boolean {
        return parameters
            .filterNot { parameter -> parameter.displayType == DisplayType.WARNING }
            .filter { parameter -> parameter.editable == Editable.NO }
            .isNotEmpty()
    }
}
