/*
 * Builds a BrokeredSlave from its description by resolving property names against the profile's
 * property list, and selects the one slave of a given type from a DeviceProfile. Construction
 * first checks that the serial-number mirror and every brokered property name exist, so the later
 * first() lookups cannot fail.
 */
@file:JvmName("BrokeredSlavesKt")

package ch.evvarix.nfcapp.profile

@Throws(ProfileLoadException::class)
fun createBrokeredSlave(brokeredSlaveDescription: BrokeredSlaveDescription,
                        properties: List<DeviceProperty>): BrokeredSlave {

    if (properties.none { it.propertyName == brokeredSlaveDescription.serialNumberMirrorPropertyName }) {
        throw ProfileLoadException(
                "Mirrored serialNumber property for slave (${brokeredSlaveDescription.serialNumberMirrorPropertyName}) " +
                        "does not exist in profile.")
    }
    val serialNumberMirrorDeviceProperty = properties.first { it.propertyName == brokeredSlaveDescription.serialNumberMirrorPropertyName }

    // Gathers one message per missing name, so every missing property is reported together in a
    // single exception, joined with ", ".
    val errorsForDeviceProperties = brokeredSlaveDescription.mirroredAndBrokeredSlaveDeviceProperties
            .filterNot { deviceProfileName -> properties.any { deviceProperty -> deviceProperty.propertyName == deviceProfileName } }
            .map { "Property $it defined as brokered property is not defined in profile. Property is ignored." }

    if (errorsForDeviceProperties.isNotEmpty()) {
        throw ProfileLoadException(errorsForDeviceProperties.joinToString { it })
    }

    // Keeps the order of the description; if several profile properties share a name, the first
    // one in the list is taken.
    val brokeredDeviceProperties = brokeredSlaveDescription.mirroredAndBrokeredSlaveDeviceProperties
            .map { mirroredAndBrokeredDeviceProperty ->
                properties.first { it.propertyName == mirroredAndBrokeredDeviceProperty }
            }.toList()

    // Only the exact text "true" after trimming selects MID_SENSOR; "True" or "yes" fall back to
    // GENERIC.
    val slaveType = when (brokeredSlaveDescription.midSensor.trim().toString()) {
        "true" -> SlaveType.MID_SENSOR
        else -> SlaveType.GENERIC
    }

    return BrokeredSlave(slaveType,
            serialNumberMirrorDeviceProperty,
            brokeredDeviceProperties,
            brokeredSlaveDescription.dataProfileId)
}

@Throws(ProfileException::class)
fun DeviceProfile.getExactlyOneBrokeredSlaveForType(slaveType: SlaveType) : BrokeredSlave {
    val listOfTypes = this.brokeredSlaves.filter { it.slaveType == slaveType }

    if (listOfTypes.isEmpty()) {
        throw ProfileException("Profile ${this.name} does not have a configured slave of type $slaveType. ")
    }
    // Both zero and several matches throw, so a slave is returned only when it is unique for its
    // type.
    if (listOfTypes.count() > 1) {
        throw ProfileException("For profile ${this.name} more than one slave of type $slaveType is configured")
    }
    return listOfTypes.first()
}
