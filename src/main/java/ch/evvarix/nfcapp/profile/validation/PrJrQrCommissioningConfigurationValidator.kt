/*
 * Validates a commissioning configuration by first checking every workflow and then walking the
 * tree of application selections. validateWorkflows reads each workflow's step count and steps,
 * parses each step's overrides against the device profile and rejects configuration parameters
 * with EEPROM-access output properties; any exception becomes a violation naming the workflow.
 * Applications are checked only if all workflows pass, recursing through nextSelection, and each
 * must have exactly one of a next selection or a resolvable workflow. The class keeps no state
 * between calls, and invalid returns false directly.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.PrJrQrApplicationConfiguration
import ch.evvarix.nfcapp.model.ui.PrJrQrCommissioningConfiguration
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.ProfileLoadException
import ch.evvarix.nfcapp.profile.PropertyAccessMode
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

class PrJrQrCommissioningConfigurationValidator(private val deviceProfile: DeviceProfile) :
  ConstraintValidator<ValidPrJrQrCommissioningConfiguration, PrJrQrCommissioningConfiguration> {

  override fun initialize(constraintAnnotation: ValidPrJrQrCommissioningConfiguration) {
  }

  override fun isValid(value: PrJrQrCommissioningConfiguration, context: ConstraintValidatorContext): Boolean {
    // Application checks are skipped when a workflow fails; an empty application list counts as
    // valid.
    return if (validateWorkflows(value, context)) {
      // all stops at the first invalid application, and the recursion does the same, so at most
      // one application violation is added per call.
      value.applicationSelection.flatMap { it.applications }
        .takeIf { it.isNotEmpty() }
        ?.all { validateApplicationConfiguration(value, it, context) }
        ?: true
    }
    else {
      false
    }
  }

  /**
   * Adds the message as a violation and returns false, so callers can use the call as their
   * result.
   */
  private fun invalid(context: ConstraintValidatorContext, message: String): Boolean {
    context.buildConstraintViolationWithTemplate(message).addConstraintViolation()
    return false
  }

  private fun validateApplicationConfiguration(
    root: PrJrQrCommissioningConfiguration,
    value: PrJrQrApplicationConfiguration,
    context: ConstraintValidatorContext
  ): Boolean = try {
    // Cases: nextSelection set with no workflow recurses into the nested applications; both set,
    // or neither, throws, and the catch turns that into a violation naming the application.
    when {
      value.nextSelection != null ->
        if (value.workflow(root) == null)
          value.nextSelection.flatMap { it.applications }.all { validateApplicationConfiguration(root, it, context) }
        else throw IllegalStateException("Must specify exactly one of 'nextSelection' and 'workflowId'")
      value.workflow(root) != null -> true
      else -> throw IllegalStateException("Must specify exactly one of 'nextSelection' and 'workflowId'")
    }
  } catch (e: Exception) {
    invalid(context, "Issue in application '${value.name.en}': ${e.message}")
  }

  /**
   * A null or empty workflows list yields true; otherwise all stops at the first failing workflow,
   * so only its message is added.
   */
  private fun validateWorkflows(
    value: PrJrQrCommissioningConfiguration,
    context: ConstraintValidatorContext
  ): Boolean = value.workflows?.takeIf { it.isNotEmpty() }?.all { workflow ->
    try {
      // These calls are made only for their side effects: any exception they raise fails the
      // workflow through the catch below.
      workflow.stepCount
      workflow.getWorkflowSteps()
      workflow.getWorkflowSteps().forEach { it.overrides.parseOverrides(deviceProfile) }
      // The first configuration parameter with an EEPROM output property is reported by throwing,
      // which the catch turns into a violation.
      workflow.configurationSections.flatMap { it.parameters }
        .firstOrNull { parameter -> parameter.outputDeviceProperties.any { it.accessMode == PropertyAccessMode.EEPROM } }
        ?.let {
          throw ProfileLoadException("Parameter '${it.name}' references EEPROM only datapoints which are not allowed")
        }
      true
    } catch (e: Exception) {
      invalid(context, "Issue in workflow '${workflow.id}': ${e.message}")
    }
  } ?: true
}
