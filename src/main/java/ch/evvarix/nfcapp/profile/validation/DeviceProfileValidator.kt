/*
 * Validates a whole DeviceProfile by running three groups of checks on a fresh ProfileChecks
 * object. The first group is the external ProfileValidator's error list. The second is the
 * ordering and EEPROM rules for closeNfcConnectionOnWrite datapoints. The third is the uniqueness
 * and shared access mode of softwareModuleVersionKey values. Every violation is added to the
 * constraint context, and the default message is switched off, so callers see only these texts.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.ProfileValidator
import ch.evvarix.nfcapp.profile.PropertyAccessMode
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

/** Validates the consistency of a device profile. */
internal class DeviceProfileValidator(
        private val specialPurposeProperties: ProfileValidator
) : ConstraintValidator<ValidDeviceProfile, DeviceProfile> {

    /**
     * Created anew for each isValid call, so the valid flag never leaks between profiles.
     */
    private class ProfileChecks(
            private val context: ConstraintValidatorContext,
            private val deviceProfile: DeviceProfile,
            private val specialPurposeProperties: ProfileValidator) {

        private var valid = true

        /**
         * Violations accumulate; one failing check does not stop the others.
         */
        private fun reportViolation(violationText: String) {
            valid = false
            context.buildConstraintViolationWithTemplate(violationText).addConstraintViolation()
        }

        /**
         * Ensure that datapoints flagged closeNfcConnectionOnWrite are not accessible over EEPROM.
         * Once a datapoint is configured as closeNfcConnectionOnWrite, all following datapoints
         * must have the closeNfcConnectionOnWrite flag set too.
         */
        private fun checkCloseNfcFlags() {
            // Remembers only the first flagged datapoint. For the order A (unflagged), B
            // (flagged), C (unflagged), C is reported and the message names B.
            var lastCloseNfcDatapoint: DeviceProperty? = null
            for (datapoint in deviceProfile.properties) {
                // Reported on its own, so a datapoint can fail both this rule and the ordering
                // rule.
                if (datapoint.isCloseNfcConnectionOnWrite && datapoint.accessMode.hasEepromAccess()) {
                    reportViolation(
                            "Datapoint " + datapoint.propertyName + " with " +
                                    "closeNfcConnectionOnWrite is accessible over EEPROM. " +
                                    "This flag is only supported for datapoints exclusively accessible over MP tunnel.")
                }
                if (lastCloseNfcDatapoint != null && !datapoint.isCloseNfcConnectionOnWrite) {
                    reportViolation(
                            "Datapoint " + datapoint.propertyName + " without closeNfcConnectionOnWrite " +
                                    "flag is defined after datapoint " + lastCloseNfcDatapoint.propertyName + " with" +
                                    " this flag. Datapoints with closeNfcConnectionOnWrite must be defined after " +
                                    "any other datapoints."
                    )
                }
                if (datapoint.isCloseNfcConnectionOnWrite && lastCloseNfcDatapoint == null) {
                    lastCloseNfcDatapoint = datapoint
                }
            }
        }

        /**
         * Every key must belong to exactly one datapoint. In addition, every datapoint that has a
         * key must share the access mode of the first such datapoint in property order.
         */
        private fun checkSoftwareModuleKeys() {
            val softwareModuleKeys = mutableSetOf<String>()
            var firstSoftwareModuleKeyAccessMode: PropertyAccessMode? = null

            deviceProfile.properties.forEach { datapoint ->
                datapoint.softwareModuleVersionKey?.let { key ->
                    if (softwareModuleKeys.contains(key)) {
                        // The duplicate is reported, but the access-mode check below still runs
                        // for it.
                        reportViolation(
                                "Datapoint " + datapoint.propertyName + " has softwareModuleVersionKey " + key +
                                        " which is used by another datapoint. The same softwareModuleVersionKey can only be used by one datapoint."
                        )
                    }
                    softwareModuleKeys.add(key)

                    if(firstSoftwareModuleKeyAccessMode == null) {
                        // The first keyed datapoint sets the reference mode. Later mismatches are
                        // reported against it, not against each other.
                        firstSoftwareModuleKeyAccessMode = datapoint.accessMode
                    } else if(firstSoftwareModuleKeyAccessMode != datapoint.accessMode) {
                        reportViolation(
                                "Datapoint " + datapoint.propertyName + " has a different access mode than other datapoint(s) " +
                                        "with a softwareModuleVersionKey. All datapoints with softwareModuleVersionKey must have the same access mode."
                        )
                    }
                }
            }
        }

        private fun checkProfileErrors() {
            // All external errors are joined with newlines into one violation, not reported one
            // per line.
            specialPurposeProperties.validate(deviceProfile).let { errors ->
                if (errors.isNotEmpty()) {
                    reportViolation("Validation of device profile '${deviceProfile.name}' failed:\n${errors.joinToString("\n")}")
                }
            }
        }

        fun validate(): Boolean {
            // The checks run one after another without stopping early, so all problems in a
            // profile appear together.
            checkProfileErrors()
            checkCloseNfcFlags()
            checkSoftwareModuleKeys()

            return valid
        }
    }

    override fun initialize(constraintAnnotation: ValidDeviceProfile) {
        // nothing to initialize
    }

    override fun isValid(deviceProfile: DeviceProfile, context: ConstraintValidatorContext): Boolean {
        // Without this call the annotation's default message would be added next to the specific
        // ones.
        context.disableDefaultConstraintViolation()
        return ProfileChecks(context, deviceProfile, specialPurposeProperties).validate()
    }
}
