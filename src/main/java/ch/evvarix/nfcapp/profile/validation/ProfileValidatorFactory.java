/*
 * Supplies constraint validators to Bean Validation. DeviceProfileValidator gets the
 * ProfileValidator and DevicePropertyValidator gets the DeviceProfile, both through their
 * constructors. Every other validator class goes to Hibernate Validator's default factory.
 */
package ch.evvarix.nfcapp.profile.validation;

import ch.evvarix.nfcapp.profile.DeviceProfile;
import ch.evvarix.nfcapp.profile.ProfileValidator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorFactory;

import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorFactoryImpl;

public class ProfileValidatorFactory implements ConstraintValidatorFactory {

    private final ConstraintValidatorFactoryImpl defaultFactory = new ConstraintValidatorFactoryImpl();
    private final DeviceProfile deviceProfile;
    private final ProfileValidator profiles;

    public ProfileValidatorFactory(DeviceProfile deviceProfile, ProfileValidator profiles) {
        this.deviceProfile = deviceProfile;
        this.profiles = profiles;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> key) {
        // Compares Class objects by identity and builds a new validator on each call, sharing the
        // deviceProfile and profiles given to the constructor.
        if (key == DeviceProfileValidator.class) {
            return (T) new DeviceProfileValidator(profiles);
        }
        if (key == DevicePropertyValidator.class) {
            return (T) new DevicePropertyValidator(deviceProfile);
        }

        // Handles validators such as CalibrationValidator and SectionValidator.
        return defaultFactory.getInstance(key);
    }

    /**
     * No cleanup is done, and instances are simply dropped.
     */
    @Override
    public void releaseInstance(ConstraintValidator<?, ?> instance) {
    }
}
