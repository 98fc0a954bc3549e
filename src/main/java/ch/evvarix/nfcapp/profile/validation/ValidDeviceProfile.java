/*
 * Runtime constraint for fields and types that Bean Validation checks with DeviceProfileValidator.
 * In ProfileValidatorFactory, that validator is built with the ProfileValidator passed to the
 * factory.
 */
package ch.evvarix.nfcapp.profile.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;

@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DeviceProfileValidator.class)
public @interface ValidDeviceProfile {
    String message() default "invalid Device profile";
    Class<?>[] groups() default {};
    Class<Object>[] payload() default {};
}
