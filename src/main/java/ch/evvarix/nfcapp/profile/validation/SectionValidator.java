/*
 * Bean Validation check for a Section. When the section has an isVisible definition, none of its
 * display parameters may define getHealthStatus. Each offending parameter adds its own message,
 * which ends with the section's English title. A new checker is created for each call and holds
 * the context, the section and the valid flag, so the validator itself keeps no state between
 * calls.
 */
package ch.evvarix.nfcapp.profile.validation;

import ch.evvarix.nfcapp.model.ui.DisplayParameter;
import ch.evvarix.nfcapp.model.ui.Section;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SectionValidator implements
        ConstraintValidator<ValidSection, Section> {

    @Override
    public void initialize(ValidSection constraintAnnotation) {

    }

    @Override
    public boolean isValid(Section section, ConstraintValidatorContext constraintValidatorContext) {
        constraintValidatorContext.disableDefaultConstraintViolation();
        // The default message is disabled above, so a failed section reports only the checker's
        // messages.
        return new SectionViolationChecker(constraintValidatorContext, section).validate();
    }


    private static class SectionViolationChecker {
        private boolean valid = true;
        private final ConstraintValidatorContext context;
        private final Section section;

        public SectionViolationChecker(ConstraintValidatorContext context, Section section) {
            this.context = context;
            this.section = section;
        }

        /**
         * Marks the section invalid and appends a section label to the formatted message. The
         * label is the English title, or the section's toString when there is no title.
         */
        private void addViolation(String message, Object... params) {
            this.valid = false;
            message = String.format(message, params);
            message += " (in section '" + (section.getTitle() != null ? section.getTitle().getEn() : section) + "')";
            this.context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        }

        private void checkVisibleParameters() {
            // A section without isVisible has no restriction, so valid stays true.
            if (section.getIsVisible() == null) {
                return;
            }

            // Checks every parameter rather than stopping early. Two parameters with
            // getHealthStatus give two messages.
            for (DisplayParameter parameter : section.getParameters()) {
                if (parameter.getGetHealthStatus() != null) {
                    addViolation("section with isVisible definition must not contain display parameter '%s' with getHealthStatus", parameter.getName());
                }
            }
        }

        /**
         * Runs every check and then returns false if any of them added a violation.
         */
        public boolean validate() {
            checkVisibleParameters();

            return this.valid;
        }

    }
}
