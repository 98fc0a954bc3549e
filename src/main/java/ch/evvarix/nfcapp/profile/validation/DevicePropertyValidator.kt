/*
 * Validates a single DeviceProperty. It checks the format length of serial and special string
 * types, rejects reserved script keywords as names, tries to encode the default value, and checks
 * the types required by the silence trigger, the cloud upload and softwareModuleVersionKey.
 * PropertyChecks runs these checks, and every failure goes through a PropertyReporter. The
 * reporter adds the datapoint name to each message and records that the property is invalid. A new
 * pair of these objects is built for each isValid call.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.profile.DatapointFormatType
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.PropertyConversions
import ch.evvarix.nfcapp.profile.PropertyType
import ch.evvarix.nfcapp.profile.StringPropertyEncoderDecoder
import mp.tunnel.PropertyEncoder
import scripting.ReservedKeyword
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

/** Validates the consistency of a device property. */
internal class DevicePropertyValidator(private val deviceProfile: DeviceProfile) : ConstraintValidator<ValidDeviceProperty, DeviceProperty> {

    /**
     * Tracks validity for one property and formats every violation message with that property's
     * name.
     */
    class PropertyReporter(private val context: ConstraintValidatorContext, private val deviceProperty: DeviceProperty) {
        private var valid = true

        /**
         * The format string must not be null; a null one throws. Two format steps run. For
         * example, "Datapoint with nfcChipSilenceTriggerValue must have type int (currently %s)"
         * with STRING becomes that text followed by " (in datapoint 'x')".
         */
        fun reportViolation(formatString: String?, vararg args: Any?) {
            valid = false
            String.format(formatString!!, *args).let { message ->
                String.format("%s (in datapoint '%s')", message, deviceProperty.propertyName).let { violationText ->
                    context.buildConstraintViolationWithTemplate(violationText).addConstraintViolation()
                }
            }
        }

        val isValid2: Boolean
            get() = valid
    }

    private class PropertyChecks(context: ConstraintValidatorContext, private val deviceProperty: DeviceProperty, private val deviceProfile: DeviceProfile) {
        private val reporter: PropertyReporter = PropertyReporter(context, deviceProperty)
        private val converter: PropertyConversions = PropertyConversions()

        /**
         * Reports a violation when the property's length differs from the length that the format
         * type requires. The message shows both lengths.
         */
        private fun checkFormatLength(datapointFormatType: DatapointFormatType) {
            if (datapointFormatType.requiredLength == null || deviceProperty.length != datapointFormatType.requiredLength) {
                reporter.reportViolation("Datapoint with format %s must have length %d (currently %d).",
                        datapointFormatType.identifier, datapointFormatType.requiredLength, deviceProperty.length)
            }
        }

        private fun checkCloudUploadType() {
            val cloudUploadType = deviceProperty.cloudUploadType
            // Runs only for properties that are published in the cloud and set an upload type.
            // Compatibility is decided by PropertyConversions.canConvert from the base type to the
            // upload type.
            if (deviceProperty.isPublishedInCloud && cloudUploadType != null) {
                if (!converter.canConvert(deviceProperty.type, cloudUploadType)) {
                    reporter.reportViolation(
                            "cloudUploadType " + cloudUploadType + " incompatible with " + "assistantBaseType " +
                                    deviceProperty.type)
                }
            }
        }

        private fun checkDefaultValue() {
            deviceProperty.defaultValue?.let { defaultValue ->
                try {
                    // This is a trial encoding. The encoded result is thrown away, and any
                    // exception counts as an incompatible default.
                    val encoder = PropertyEncoder()
                    encoder.encodeValue(deviceProperty, defaultValue)
                } catch (ex: Exception) {
                    reporter.reportViolation("Default value (%s) is not compatible with property definition.", defaultValue)
                }
            }
        }

        private fun checkSilenceTrigger() {
            if (deviceProperty.nfcChipSilenceTriggerValue != null && deviceProperty.type != PropertyType.INTEGER) {
                reporter.reportViolation("Datapoint with nfcChipSilenceTriggerValue must have type int (currently %s)",
                        deviceProperty.type)
            }
        }

        private fun checkReservedName() {
            // Uses exact, case-sensitive string matching against every ReservedKeyword.
            if (ReservedKeyword.values().map(ReservedKeyword::keyword).contains(deviceProperty.propertyName)) {
                reporter.reportViolation("Datapoint with name %s is a reserved keyword for the java script injection. " +
                        "Please use a different name.", deviceProperty.propertyName)
            }
        }

        private fun checkSoftwareModuleKey() {
            // Checks the type of a single property. Whether a key is unique across the profile is
            // checked by DeviceProfileValidator.
            if(deviceProperty.softwareModuleVersionKey != null && deviceProperty.type != PropertyType.STRING) {
                reporter.reportViolation("softwareModuleVersionKey must be a STRING (was ${deviceProperty.type})")
            }
        }

        private fun checkFormatType() {
            // Only SERIAL properties and STRING properties with the MAC address, IPv4 or
            // firmware-version encoder have a length rule. Every other type is not checked here.
            if (deviceProperty.type == PropertyType.SERIAL) {
                checkFormatLength(DatapointFormatType.SERIAL)
            } else if (deviceProperty.type == PropertyType.STRING) {
                when (deviceProperty.encoderDecoder) {
                    StringPropertyEncoderDecoder.MAC_ADDRESS -> {
                        checkFormatLength(DatapointFormatType.MAC_ADDRESS)
                    }
                    StringPropertyEncoderDecoder.IPV4 -> {
                        checkFormatLength(DatapointFormatType.IP_ADDRESS)
                    }
                    StringPropertyEncoderDecoder.FIRMWARE_VERSION -> {
                        checkFormatLength(DatapointFormatType.FIRMWARE_VERSION)
                    }
                    else -> {}
                }
            }
        }

        fun validate(): Boolean {
            // All six checks always run, so each violation of a property is reported in one pass.
            checkFormatType()
            checkReservedName()
            checkDefaultValue()
            checkSilenceTrigger()
            checkCloudUploadType()
            checkSoftwareModuleKey()

            return reporter.isValid2
        }
    }

    override fun initialize(constraintAnnotation: ValidDeviceProperty?) {
        // nothing to initialize
    }

    override fun isValid(property: DeviceProperty, context: ConstraintValidatorContext): Boolean {
        // Only the messages built by PropertyReporter reach the caller, because the default
        // template is switched off.
        context.disableDefaultConstraintViolation()
        return PropertyChecks(context, property, deviceProfile).validate()
    }
}
