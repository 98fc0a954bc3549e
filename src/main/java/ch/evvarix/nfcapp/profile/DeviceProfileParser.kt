/*
 * Turns a loaded profile model into a DeviceProfile. The parser reads the header values and the
 * legacy-identifier flag, then adds the subprofiles and checks the whole datapoint list for
 * duplicates. Only datapoints that pass the inclusion rules become properties. Brokered slave
 * devices are read last, from numbered subComponent keys, and are matched against the properties
 * collected so far. All lookups go through the ProfileLoader passed to the constructor, and a
 * missing key either becomes null or fails the load with ProfileLoadException.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.profile.xml.PartialModel
import ch.ergon.android.util.AppLog

/**
 * Holds no state apart from the loader, so the same instance can run parseProfile for several
 * profiles one after another.
 */
@Suppress("DEPRECATION")
class DeviceProfileParser(private val dataProfileAccessHelper: ProfileLoader) {

    companion object {
        private val log = AppLog.TagLogger(DeviceProfileParser::class.java)

        /** Return true iff the datapoint is available over the service interface but not in NFC powered mode. */
        private fun AspectSource.isServiceInterfaceOnly(): Boolean {
            // The nfcPowered aspect defaults to true, so a datapoint with serviceInterface=true
            // and no nfcPowered entry is not treated as service-interface-only. Only an explicit
            // nfcPowered=false makes it count.
            return getBoolean("belimoassistant", "serviceInterface", false) && !mightBeAvailableInPoweredMode()
        }

        /** Return true unless the datapoint is explicitly marked as not available in NFC powered mode. */
        fun AspectSource.mightBeAvailableInPoweredMode(): Boolean {
            // If the aspect is missing, the datapoint is assumed to be reachable in NFC powered
            // mode.
            return getBoolean("belimoassistant", "nfcPowered", true)
        }

        internal fun supportsEvvarixAssistant(datapoint: AspectSource): Boolean {
            // Every later inclusion and name check depends on this aspect being present. Only its
            // presence is tested, not its contents.
            return datapoint.hasAspect("belimoassistant")
        }
    }

    /**
     * Runs on the full datapoint list before any filtering, so a duplicate among datapoints that
     * are skipped later still fails the load.
     */
    private fun validateUniqueness(datapoints: List<AspectSource>, profileName: String) {
        run {
            // Counts each cloudId. For example, ids [5, 7, 5] give {5=2}, which produces the
            // message "cloudId: 5 is used 2 times".
            val duplicatedCloudIds = datapoints
                    .map { it.devicePropertyId.cloudId }
                    .groupingBy { it }
                    .eachCount()
                    .filter { it.value > 1 }

            if (duplicatedCloudIds.isNotEmpty()) {
                val description = duplicatedCloudIds.entries.map { "cloudId: ${it.key} is used ${it.value} times" }
                throw ProfileLoadException("The Profile $profileName has duplicated CloudIds. $description")
            }
        }

        run {
            // Names are compared only among datapoints that have the assistant aspect, because
            // only those can become properties.
            val duplicatedNames = datapoints
                    .filter(::supportsEvvarixAssistant)
                    .map { it.getAspectValue("default", "name") }
                    .groupingBy { it }
                    .eachCount()
                    .filter { it.value > 1 }

            if (duplicatedNames.isNotEmpty()) {
                val description = duplicatedNames.entries.map { "name: ${it.key} is used ${it.value} times" }
                throw ProfileLoadException("The AspectValue name is duplicated in the Profile $profileName. $description")
            }
        }
    }

    /**
     * Reads the four parts of one sub-component, with keys such as subComponent0IsMidSensor. If
     * all four parts are present, it returns a description. If some parts are present but not all,
     * the load fails. If none are present, it returns null, which marks the end of the list.
     */
    private fun parseBrokeredDevice(partialModel: PartialModel, componentPrefix: String): BrokeredSlaveDescription? {
        val isMidSensor = readOptionalValue(dataProfileAccessHelper, partialModel, "${componentPrefix}IsMidSensor")
        val dcriDatapoint = readOptionalValue(dataProfileAccessHelper, partialModel, "${componentPrefix}DcriDatapoint")
        val brokeredDatapointList =
                readOptionalValue(dataProfileAccessHelper, partialModel, "${componentPrefix}BrokeredDatapointList")
        // The list is split on commas and each entry is trimmed, so "a, b" becomes ["a", "b"].
        val mapMethodIds = brokeredDatapointList?.split(",")?.map(String::trim)
        val dataProfileId = parseDataProfileId(partialModel, componentPrefix)
        return when {
            isMidSensor != null && dcriDatapoint != null && mapMethodIds != null && dataProfileId != null -> {
                BrokeredSlaveDescription(
                        isMidSensor,
                        dcriDatapoint,
                        mapMethodIds,
                        dataProfileId
                )
            }
            // A partly specified device is an error rather than being skipped. This makes sure an
            // incomplete entry cannot silently end the enumeration.
            isMidSensor != null || dcriDatapoint != null || mapMethodIds != null || dataProfileId != null -> {
                throw ProfileLoadException("BrokeredDevice $componentPrefix is not specified or specification is not formatted correctly")
            }
            else -> {
                null
            }
        }
    }

    private fun parseBrokeredDevices(partialModel: PartialModel, properties: List<DeviceProperty>): List<BrokeredSlave> {
        val brokeredDeviceDescriptions = mutableListOf<BrokeredSlaveDescription>()
        var enumeration = 0
        // Probes subComponent0, subComponent1 and so on, and stops at the first index that has
        // none of the keys. If subComponent0 is missing, no later index is read.
        do {
            val brokeredDeviceDescription = parseBrokeredDevice(partialModel, "subComponent$enumeration")
            brokeredDeviceDescription?.let { brokeredDeviceDescriptions.add(it) }
            enumeration++
        } while (brokeredDeviceDescription != null)

        // Needs the finished property list, so the caller must add every property before it calls
        // this method.
        return brokeredDeviceDescriptions
                .map { createBrokeredSlave(it, properties) }
    }

    /**
     * Both the id and the version must be present. If either one is missing, this returns null.
     */
    private fun parseDataProfileId(partialModel: PartialModel, componentPrefix: String): DataProfileId? {
        val id = readOptionalValue(dataProfileAccessHelper, partialModel, "${componentPrefix}DataProfileId")
        val version = readOptionalValue(dataProfileAccessHelper, partialModel, "${componentPrefix}DataProfileVersion")
        if (id != null && version != null) {
            return DataProfileId(id, version)
        }
        return null
    }

    private fun createDeviceProperty(datapointAccess: AspectSource): DeviceProperty {
        return DatapointPropertyFactory(datapointAccess).build()
    }

    private fun isDatapointIncluded(datapoint: AspectSource, profileName: String): Boolean {
        if (!supportsEvvarixAssistant(datapoint)) {
            // Only datapoints with Evvarix Assistant aspect are included to the profile
            log.warnWithPePrefix("Datapoint ${datapoint.devicePropertyId} in profile $profileName does not support Evvarix assistant" +
                    " aspect and is skipped.")
            return false
        }

        if (datapoint.isServiceInterfaceOnly() && !datapoint.hasAspect("eepromAccess")) {
            // Datapoints only available on the service interface are skipped unless they have EEPROM access
            log.warnWithPePrefix("Datapoint ${datapoint.devicePropertyId} in profile $profileName is only available on the service" +
                    " interface and is skipped.")
            return false
        }

        return true
    }

    /**
     * Only ProfileLoadException is turned into null. Any other exception from the loader still
     * propagates.
     */
    private fun readOptionalValue(loader: ProfileLoader, partialModel: PartialModel, key: String): String? {
        return try {
            loader.getProperty(partialModel, key)
        } catch (ex: ProfileLoadException) {
            null
        }
    }

    fun parseProfile(partialModel: PartialModel, profileName: String, profileSource: DeviceProfile.Source): DeviceProfile {
        val profileBuilder = DeviceProfile.deviceProfile()
        // dhv and ddv are read without readOptionalValue, so if either key is missing the whole
        // load fails.
        val dhv = dataProfileAccessHelper.getProperty(partialModel, "dhv")
        val ddv = dataProfileAccessHelper.getProperty(partialModel, "ddv")
        // Stays true when the key is absent. If the key is present, any value other than "true"
        // (the case does not matter) makes it false.
        var useLegacyDataProfile1Identifier = true
        try {
            val useLegacyDataProfile1IdentifierAsString =
                    dataProfileAccessHelper.getProperty(partialModel, "UseLegacyDataProfile1Identifier")

            useLegacyDataProfile1Identifier = java.lang.Boolean.parseBoolean(useLegacyDataProfile1IdentifierAsString)
        } catch (ex: ProfileLoadException) {
            //no information about UseLegacyDataProfile1Identifier
            //the flag keeps its default
        }
        // Integer.decode accepts "0x1A" (26) as well as plain decimal "26". A leading zero is read
        // as octal, so "010" becomes 8.
        try {
            profileBuilder
                    .setDataVersion(Integer.decode(ddv))
                    .setHeaderVersion(Integer.decode(dhv))
                    .setUseLegacyDataProfile1Identifier(useLegacyDataProfile1Identifier)
                    .setName(profileName)
                    .setSource(profileSource)
        } catch (e: NumberFormatException) {
            throw ProfileLoadException("ddv or dhv not in hex integer format", e)
        }
        profileBuilder.setDataProfileId(dataProfileAccessHelper.getProfileId(partialModel))
        partialModel.subprofiles.forEach {
            profileBuilder.addSubprofile(DataProfileId(it.id, it.version))
        }
        // The legacy flag is passed to the loader, so it has to be resolved before the datapoints
        // are built.
        val datapoints = dataProfileAccessHelper.buildDatapoints(partialModel, useLegacyDataProfile1Identifier)
        validateUniqueness(datapoints, profileName)
        datapoints.forEach { datapoint ->
            if (isDatapointIncluded(datapoint, profileName)) {
                val property = createDeviceProperty(datapoint)
                profileBuilder.addProperty(property)
            }
        }
        // profileBuilder.properties holds only the datapoints that were included, so brokered
        // slaves are resolved against that filtered set.
        profileBuilder.setBrokeredSlaves(parseBrokeredDevices(partialModel, profileBuilder.properties))

        return profileBuilder.build()
    }

}
