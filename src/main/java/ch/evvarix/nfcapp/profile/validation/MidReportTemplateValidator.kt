/*
 * Validates the list of MID report templates, requiring at least one and checking each template's
 * id and its link to a content definition. Each template's contentDefinitionId is looked up among
 * the content definitions of the injected uiProfile's MID report configuration, so the result
 * depends on that profile as well as on the list passed in. Violations go through addViolation,
 * which clears the isValid flag and adds the message to the stored context.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.MidReportTemplate
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

internal class MidReportTemplateValidator(val deviceProfile: DeviceProfile, val uiProfile: UiProfile) :
    ConstraintValidator<ValidMidReportTemplate, List<MidReportTemplate>> {

    private lateinit var context: ConstraintValidatorContext
    private var isValid = true

    override fun initialize(constraintAnnotation: ValidMidReportTemplate) {
    }

    override fun isValid(value: List<MidReportTemplate>?, context: ConstraintValidatorContext?): Boolean {
        this.context = context!!

        if (value == null || value.isEmpty()) {
            addViolation("mid report configuration must have at least one template")
        }

        value?.forEach { isValid(it) }

        return isValid
    }

    private fun isValid(template: MidReportTemplate) {
        if (template.id.isNullOrEmpty()) {
            addViolation("mid report template id must be defined")
        }

        if (template.contentDefinitionId.isNullOrEmpty()) {
            addViolation("mid report template have a contentDefinitionId")
        }

        // Counts content definitions whose id equals the template's contentDefinitionId; no match
        // and duplicate ids both fail, so two definitions sharing an id make every template that
        // points at it invalid.
        uiProfile.midReportConfiguration.contentDefinitions
            .filter { cd -> cd.id == template.contentDefinitionId }
            .let {
                if (it.size != 1) {
                    addViolation("mid report content definition must be defined exactly once")
                }
            }
    }

    /**
     * Args are nullable here, but every call in this class passes none, so each message is used as
     * written.
     */
    private fun addViolation(formatString: String, vararg args: Any?) {
        isValid = false
        context.buildConstraintViolationWithTemplate(String.format(formatString, *args)).addConstraintViolation()
    }
}
