/*
 * Checks a loaded DeviceProfile against fixed rules and collects readable error messages instead
 * of throwing. Property names are grouped into sets in the companion object, and validate consults
 * them in turn. It checks required names, the storage and type of access-control and serial-number
 * properties, fixed types and a length, and clashes of the two identification properties with
 * others.
 */
package ch.evvarix.nfcapp.profile

import com.google.common.collect.FluentIterable
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import java.util.EnumSet

/**
 * Performs validation of loaded [DeviceProfile]s.
 */
class ProfileValidator {

    companion object {
        private val HEADER_BYTES = byteArrayOf(0, 0, 0, 3)

        val headerBytes: ByteArray
            get() = HEADER_BYTES

        private val SEQUENCE_NUMBER_PROPERTIES = setOf("NfcMobileAppWriteSequenceNumber")
        private val MOCK_CLOSED_PROPERTIES = setOf("MockClosedCrc")
        private val IN_PROGRESS_PROPERTIES = setOf(
                "NfcMobileAppWriteOperationInProgress",
                "NfcDeviceWriteOperationInProgress",
                "NfcDeviceWriteSequenceNumber")
        /**
         * Five names: the sequence number, the mock CRC and three in-progress flags. Together with
         * SelectNfcAccessType they make the six access-control names.
         */
        private val WRITE_PROPERTIES = SEQUENCE_NUMBER_PROPERTIES + MOCK_CLOSED_PROPERTIES + IN_PROGRESS_PROPERTIES
        private val ACCESS_TYPE_PROPERTIES = setOf("SelectNfcAccessType")
        private val ACCESS_CONTROL_PROPERTIES = WRITE_PROPERTIES + ACCESS_TYPE_PROPERTIES
        private val SERIAL_NUMBER_PROPERTIES = setOf("DeviceMpSerialNumber")
        private val IDENTIFICATION_PROPERTIES = setOf(
                "DeviceMpSerialNumber",
                "NfcSecurityIdentificationCode",
                "NfcChipIdentification")

        fun isNotIdentificationProperty(propertyName: String): Boolean {
            return "NfcSecurityIdentificationCode" != propertyName && "NfcChipIdentification" != propertyName
        }

        private val LEGACY_REQUIRED_PROPERTIES = SEQUENCE_NUMBER_PROPERTIES + SERIAL_NUMBER_PROPERTIES
        /**
         * Four names in all. Legacy profiles need only the sequence number and the serial number.
         */
        private val REQUIRED_PROPERTIES = LEGACY_REQUIRED_PROPERTIES + "CollectiveMasterDeviceErrorStatus" + "NfcDevicePoweredState"
    }

    fun isAccessControlProperty(property: DeviceProperty): Boolean {
        return ACCESS_CONTROL_PROPERTIES.contains(property.propertyName)
    }

    /**
     * Validates public properties of the loaded device profile.
     * @param profile the unpacked profile
     * @returns a list of validation error messages; an empty list indicates that the profile is valid
     */
    fun validate(profile: DeviceProfile): List<String> {
        // An empty result means the profile passed every check.
        val messages = Lists.newArrayList<String>()
        val propertyNames = FluentIterable.from(profile.properties)
                .transform(DeviceProperty.nameExtractor)
                .toSet()
        // For example, a legacy profile that lacks DeviceMpSerialNumber yields "Missing properties
        // [DeviceMpSerialNumber]", because Sets.difference prints like a list.
        val missingProperties = if (profile.useLegacyDataProfile1Identifier()) {
            Sets.difference(LEGACY_REQUIRED_PROPERTIES, propertyNames)
        } else {
            Sets.difference(REQUIRED_PROPERTIES, propertyNames)
        }
        if (!missingProperties.isEmpty()) {
            messages.add(String.format("Missing properties %s", missingProperties))
        }
        for (accessControlPropName in ACCESS_CONTROL_PROPERTIES) {
            // Absent access-control properties are skipped here. Only the sequence number is
            // required, and the check above already reports it missing.
            val accessControlProp = profile.getPropertyByName(accessControlPropName) ?: continue
            if (!accessControlProp.accessMode.hasEepromAccess()) {
                messages.add(String.format("Access control property '%s' must have an EEPROM " +
                        "address specified.", accessControlPropName))
            }
            // A signed INTEGER or any non-INTEGER type fails. One property can get both this
            // message and the EEPROM message.
            if (accessControlProp.type != PropertyType.INTEGER || accessControlProp.isSigned) {
                messages.add(String.format("Access control property '%s' must be defined as an " +
                        "unsigned integer.", accessControlPropName))
            }
        }
        for (propName in SERIAL_NUMBER_PROPERTIES) {
            val prop = profile.getPropertyByName(propName)
            // A missing serial number is skipped, since the required-property check has already
            // reported it.
            if (prop != null && !prop.accessMode.hasEepromAccess()) {
                messages.add(String.format("Mandatory property '%s' must have an EEPROM " +
                        "address specified.", propName))
            }
        }
        // Each check adds at most one message and does nothing if the property is absent. For
        // example, a serial property of length 8 adds "must have length '7' instead of '8'".
        checkType(messages, profile.getPropertyByName("DeviceMpSerialNumber"), PropertyType.SERIAL)
        checkLength(messages, profile.getPropertyByName("DeviceMpSerialNumber"), 7)
        checkType(messages, profile.getPropertyByName("DeviceType"), PropertyType.STRING)
        checkType(messages, profile.getPropertyByName("SetDeviceInstallationLocation"), PropertyType.STRING)
        checkType(messages, profile.getPropertyByName("DeviceMpAddress"), PropertyType.INTEGER)
        // Only these two identification properties are checked against every other property.
        checkEepromAndMpConflicts(messages, profile, profile.getPropertyByName("NfcSecurityIdentificationCode"))
        checkEepromAndMpConflicts(messages, profile, profile.getPropertyByName("NfcChipIdentification"))

        return messages
    }

    private fun checkEepromAndMpConflicts(messages: MutableList<String>, profile: DeviceProfile, property: DeviceProperty?) {
        if (property == null) {
            return
        }
        for (other in profile.properties) {
            if (other == property) {
                continue
            }
            // An address clash counts only when the checked property has EEPROM access. The
            // message names the other property first.
            if (property.accessMode.hasEepromAccess() && other.address == property.address) {
                messages.add(String.format("Property '%s' may not access the same EEPROM address as '%s'.",
                        other.propertyName,
                        property.propertyName))
            }
            // The command clash checks apply only when the checked property's access mode reports
            // Mp access.
            if (!property.accessMode.hasMpAccess()) {
                continue
            }
            // && binds tighter than ||, so this is a clash if both share a non-null read
            // operation, share a non-null write operation, or have equal modelIds.
            if (property.readOperation != null && property.readOperation == other.readOperation ||
                    property.writeOperation != null && property.writeOperation == other.writeOperation ||
                    property.modelId == other.modelId) {
                messages.add(String.format("Property '%s' may not access the same MpCommand as '%s'.",
                        other.propertyName,
                        property.propertyName))
            }
        }
    }

    private fun checkLength(messages: MutableList<String>, property: DeviceProperty?, length: Int) {
        if (property == null) {
            return
        }
        // Length is compared exactly, so both shorter and longer lengths are reported.
        if (property.length != length) {
            messages.add(String.format("Property '%s' must have length '%s' instead of '%s'.",
                    property.propertyName,
                    length,
                    property.length))
        }
    }

    private fun checkType(messages: MutableList<String>, property: DeviceProperty?, type: PropertyType,
                          vararg otherTypes: PropertyType) {
        // The allowed set is the required type plus any extras. Every call in validate passes a
        // single type, so the message lists one type, such as [STRING].
        val allowedTypes = EnumSet.of(type, *otherTypes)
        if (property == null) {
            return
        }
        if (!allowedTypes.contains(property.type)) {
            messages.add(String.format("Property '%s' must have one of these types: %s (instead of '%s').",
                    property.propertyName,
                    allowedTypes,
                    property.type.name))
        }
    }
}
