/*
 * Validates the list of MID report content definitions as a Bean Validation constraint validator.
 * The public isValid requires a non-empty list, then passes each definition to the private
 * overload. That overload checks the id, every parameter in the information and additional
 * information sections, and the keys and values of the parameter mapping. Each failed rule goes
 * through addViolation, which clears the shared isValid flag and adds a message to the stored
 * context, so all problems are gathered in one pass.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.DisplayParameter.Editable
import ch.evvarix.nfcapp.model.ui.MidReportContentDefinition
import ch.evvarix.nfcapp.model.ui.Section
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

internal class MidReportContentDefinitionValidator(
    val deviceProfile: DeviceProfile,
    val uiProfile: UiProfile
) : ConstraintValidator<ValidMidReportContentDefinition, List<MidReportContentDefinition>> {
    private lateinit var context: ConstraintValidatorContext
    private var isValid = true

    override fun initialize(constraintAnnotation: ValidMidReportContentDefinition) {
    }

    override fun isValid(value: List<MidReportContentDefinition>?, context: ConstraintValidatorContext?): Boolean {
        this.context = context!!

        // A null or empty list is reported; iteration below still runs for a non-null list and
        // simply has nothing to visit when it is empty.
        if (value == null || value.isEmpty()) {
            addViolation("mid report must have at least one content definition")
        }

        value?.forEach { isValid(it) }

        return isValid
    }

    private fun isValid(contentDefinition: MidReportContentDefinition) {
        if (contentDefinition.id.isNullOrEmpty()) {
            addViolation("mid report content definition id must be defined")
        }

        contentDefinition.informationSections.forEach { validateContentDefinitionSection(it) }
        contentDefinition.additionalInformationSections.forEach { validateContentDefinitionSection(it) }

        // Null values and null or empty keys are checked separately, so each kind gives at most
        // one violation per definition.
        if (contentDefinition.parameterMapping.values.any { it == null }) {
            addViolation("unspecified DisplayParameter in parameter mapping")
        }

        if (contentDefinition.parameterMapping.keys.any { it == null } ||
            contentDefinition.parameterMapping.containsKey("")
        ) {
            addViolation("unspecified variable name in parameter mapping")
        }
    }

    private fun addViolation(formatString: String, vararg args: Any) {
        isValid = false
        context.buildConstraintViolationWithTemplate(String.format(formatString, *args)).addConstraintViolation()
    }

    private fun isDisplayParameterEditable(parameter: DisplayParameter): Boolean {
        return parameter.editable != Editable.NO
    }

    /**
     * True when any input or output device property is on the device; output properties are
     * checked only if no input property matches.
     */
    private fun isParameterOnDevice(parameter: DisplayParameter): Boolean {
        val inputDevicePropertiesHas: Boolean = parameter.inputDeviceProperties.any { it.isOnDevice }

        return inputDevicePropertiesHas || parameter.outputDeviceProperties.any { it.isOnDevice }
    }

    private fun validateContentDefinitionSection(section: Section) {
        section.parameters.forEach {
            // A parameter fails only when it is both not Editable.NO and tied to an on-device
            // property; an editable parameter with no on-device property passes.
            if (isDisplayParameterEditable(it) && isParameterOnDevice(it)) {
                addViolation("Parameter %s must be read only.", it.name)
            }
        }
    }
}
