/*
 * Checks one configurable workflow from a UiProfile. Its name must not be empty, no other workflow
 * in the same UiProfile may use that name, and it needs at least one step. Each failed rule adds
 * its own message to the validation context, so a single call can report several problems.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.ConfigurableWorkflowConfiguration
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.qos.logback.core.util.OptionHelper
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

internal class ConfigurableWorkflowValidator(
        val deviceProfile: DeviceProfile,
        val uiProfile: UiProfile
) : ConstraintValidator<ValidConfigurableWorkflowConfiguration, ConfigurableWorkflowConfiguration> {

    /**
     * Both fields carry state within a call, so concurrent isValid calls on one instance would
     * overwrite each other's context and result.
     */
    private lateinit var context: ConstraintValidatorContext
    private var isValid = true

    override fun initialize(constraintAnnotation: ValidConfigurableWorkflowConfiguration?) {
        //nothing to initialize
    }

    override fun isValid(value: ConfigurableWorkflowConfiguration, context: ConstraintValidatorContext): Boolean {
        this.context = context
        // Resetting the flag here keeps a failure from an earlier call from carrying over into
        // this one.
        isValid = true

        // Logback's OptionHelper.isEmpty is true for both null and "".
        if (OptionHelper.isEmpty(value.name)) {
            addViolation("Name in configuredWorkflow may not be empty. ")
        }

        val configurableWorkflows: List<ConfigurableWorkflowConfiguration> = uiProfile.configurableWorkflows
        val configurableWorkflowsDuplicate = mutableListOf<ConfigurableWorkflowConfiguration>()
        // The workflow being checked is usually in this list itself. For example, names ["a", "a",
        // "b"] with value "a" give a count of 2, which is a violation, while a single "a" gives 1
        // and passes.
        configurableWorkflows.forEach {
            if(it.name == value.name) {
                configurableWorkflowsDuplicate.add(it)
            }
        }
        if (configurableWorkflowsDuplicate.size > 1) {
            addViolation("Name of configuredWorkflow must be unique. (Duplicate name: ${value.name}).")
        }

        if(value.steps.isEmpty()) {
            addViolation("At least one step must be defined for configured workflow with name: ${value.name}.")
        }

        return isValid
    }

    private fun addViolation(violationDetail: String) {
        isValid = false
        context.buildConstraintViolationWithTemplate(violationDetail).addConstraintViolation()
    }
}
