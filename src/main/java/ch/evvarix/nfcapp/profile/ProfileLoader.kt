package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.profile.xml.DataPoint
import ch.evvarix.nfcapp.profile.xml.DataProfile
import ch.evvarix.nfcapp.profile.xml.PartialModel
import ch.evvarix.nfcapp.profile.xml.Property
import ch.evvarix.nfcapp.profile.xml.SubProfile
import ch.evvarix.nfcapp.profile.xml.SubProfileRef
import com.google.common.base.Strings

/**
 * Only the first DataProfile of a PartialModel is read; any further ones are ignored.
 */
class ProfileLoader {

    @Throws(ProfileLoadException::class)
    private fun firstDataProfile(partialModel: PartialModel): DataProfile {
        val dataProfiles = partialModel.dataprofiles ?: emptyList<DataProfile>()

        // A null list and an empty list both end up here.
        if (dataProfiles.size <= 0) {
            throw ProfileLoadException("Profile does not contain a DataProfile definition.")
        }
        return dataProfiles[0]
    }

    /**
     * Resolves a SubProfile by its id and version combination.
     *
     * @param partialModel The partial model to scan
     * @param subProfileReference ID and version of the needed sub-profile
     * @return The sub-profile with the given ID and version
     * @throws ProfileLoadException If the requested sub-profile could not be found in the given partial model.
     */
    @Throws(ProfileLoadException::class)
    private fun resolveSubProfile(partialModel: PartialModel, subProfileReference: SubProfileRef): SubProfile {
        val subProfiles = partialModel.subprofiles ?: emptyList<SubProfile>()

        subProfiles
                .forEach {
                    // Both ID and version must be non-empty and match exactly, so a reference
                    // without a version never resolves. The first matching sub-profile wins.
                    if (!Strings.isNullOrEmpty(it.id) && it.id == subProfileReference.id
                            && !Strings.isNullOrEmpty(it.version) && it.version == subProfileReference.version) {
                        return it
                    }
                }

        throw ProfileLoadException("Reference to subProfile can not be resolved: ${subProfileReference.id}(${subProfileReference.version})")
    }

    /**
     * Obtains the ID of the device profile.
     *
     * The ID and version of the first data profile are returned.
     *
     * @param partialModel The partial model to scan
     * @return The ID of the first data profile contained in the given partial model.
     * @throws ProfileLoadException If the given partial model does not contain any data profiles.
     */
    @Throws(ProfileLoadException::class)
    fun getProfileId(partialModel: PartialModel): DataProfileId {
        val dataProfile = firstDataProfile(partialModel)
        return DataProfileId(dataProfile.id, dataProfile.version)
    }

    /**
     * Extracts the [DataPoint]s of a [PartialModel].
     *
     * This will resolve all referenced sub profiles and reads all data points from the data profile definition.
     *
     * @param partialModel The partial model to scan
     * @param useLegacyDataProfile1Identifier use Subprofile/Datapoint ID combination for Id
     * @return A list of [AspectSource]; one for each data point.
     */
    @Throws(ProfileLoadException::class)
    fun buildDatapoints(partialModel: PartialModel, useLegacyDataProfile1Identifier : Boolean) : List<AspectSource> {
        val result = mutableListOf<AspectSource>()

        // The result follows the order of the sub-profile references, then the datapoint order
        // within each sub-profile.
        resolveSubProfiles(partialModel)
                .forEach { subProfile ->
                    val dataPoints = subProfile.datapoints ?: emptyList<DataPoint>()

                    dataPoints
                            .forEach { dataPoint ->
                                if (Strings.isNullOrEmpty(dataPoint.id)) {
                                    throw ProfileLoadException("No Id defined for Datapoint")
                                }

                                result.add(DatapointAspects(subProfile, dataPoint, useLegacyDataProfile1Identifier))
                            }
                }

        return result
    }

    /**
     * Extracts a property from the device profile.
     *
     * @param partialModel The partial model to scan
     * @param key the property key
     * @return the property value for <code>key</code>
     */
    @Throws(ProfileLoadException::class)
    fun getProperty(partialModel: PartialModel, key: String): String {
        val dataProfile = firstDataProfile(partialModel)
        val properties = dataProfile.properties ?: emptyList<Property>()

        properties
                .forEach {
                    // The first property with the key wins. An absent key throws instead of
                    // returning null.
                    if (it.key != null && it.key == key) {
                        return it.value
                    }
                }

        throw ProfileLoadException("Property is not defined: $key")
    }

    @Throws(ProfileLoadException::class)
    fun resolveSubProfiles(partialModel: PartialModel) : List<SubProfile> {
        val result = mutableListOf<SubProfile>()
        val subProfileRefs = firstDataProfile(partialModel).subprofiles ?: emptyList<SubProfileRef>()

        // The match on "default" is case-sensitive, and any other reference that can't be resolved
        // aborts the whole list.
        subProfileRefs.forEach {
            // skip the "default" sub-profile reference
            if ("default" != it.id) {
                result.add(resolveSubProfile(partialModel, it))
            }
        }

        return result
    }
}
