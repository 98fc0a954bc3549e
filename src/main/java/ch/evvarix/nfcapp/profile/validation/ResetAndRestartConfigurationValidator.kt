/*
 * Checks a reset-and-restart configuration. Each parameter must be given together with its value,
 * each given parameter may have at most one output device property, and each given value must be a
 * Number. All six checks run and each failure adds its own violation, so one call can report
 * several. The deviceProfile and uiProfile passed to the constructor are not read here.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.ResetAndRestartConfiguration
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

class ResetAndRestartConfigurationValidator(
    val deviceProfile: DeviceProfile,
    val uiProfile: UiProfile
) : ConstraintValidator<ValidResetAndRestartConfiguration, ResetAndRestartConfiguration> {

    private lateinit var context: ConstraintValidatorContext
    /**
     * Starts true and is only ever set to false, by addViolation. isValid returns it.
     */
    private var isValid = true

    override fun initialize(constraintAnnotation: ValidResetAndRestartConfiguration?) {
    }

    override fun isValid(configuration: ResetAndRestartConfiguration?, context: ConstraintValidatorContext?): Boolean {
        // Stored before any check, because addViolation reads it from the field.
        this.context = context!!

        // Comparing two Booleans with != acts as exclusive or: it fails only when exactly one of
        // the two is set, so both null passes.
        if ((configuration!!.resetConfigurationParameter != null) != (configuration.resetConfigurationValue != null)) {
            addViolation("resetConfigurationParameter and resetConfigurationValue must be defined together.")
        }

        if ((configuration.restartDeviceParameter != null) != (configuration.restartDeviceValue != null)) {
            addViolation("restartDeviceParameter and restartDeviceValue must be defined together.")
        }

        // Zero output device properties passes. Only more than one is reported.
        if (configuration.resetConfigurationParameter != null && configuration.resetConfigurationParameter.outputDeviceProperties.size > 1) {
            addViolation("resetConfigurationParameter has more than one output device property. Verify that it maps to just one device property.")
        }

        if (configuration.restartDeviceParameter != null && configuration.restartDeviceParameter.outputDeviceProperties.size > 1) {
            addViolation("restartDeviceParameter has more than one output device property. Verify that it maps to just one device property.")
        }

        // Any non-Number value fails, for example the String "1".
        if (configuration.resetConfigurationValue != null && configuration.resetConfigurationValue !is Number) {
            addViolation("resetConfigurationValue is not a number.")
        }

        if (configuration.restartDeviceValue != null && configuration.restartDeviceValue !is Number) {
            addViolation("restartDeviceValue is not a number.")
        }

        return isValid
    }

    private fun addViolation(formatString: String, vararg args: Any) {
        isValid = false
        // No args are passed, so the message goes through format unchanged, provided it contains
        // no % sign.
        val s = String.format(formatString, *args)
        context.buildConstraintViolationWithTemplate(s).addConstraintViolation()
    }

}
