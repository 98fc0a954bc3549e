/*
 * Answers aspect and feature lookups for one data point of a sub-profile by linear search over its
 * aspect lists. findAspect picks the first aspect with a matching name, and getAspectValue picks
 * the first matching feature inside it. Every typed getter and has-check builds on getAspectValue,
 * so duplicate names resolve to the earliest entry. Typed getters turn missing or malformed values
 * into ProfileLoadException, with messages carrying the sub-profile and data point IDs, and the
 * legacy flag chooses the shape of the property ID.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.profile.xml.Aspect
import ch.evvarix.nfcapp.profile.xml.DataPoint
import ch.evvarix.nfcapp.profile.xml.SubProfile
import java.util.regex.Pattern

/**
 * Helper to interact with the features of aspects of a data point.
 *
 * @param subprofile subprofile of datapoint
 * @param datapoint datapoint which contains aspects and their features
 * @param useLegacyDataProfile1Identifier use the subprofile/datapoint ID combination as property ID
 */
class DatapointAspects(private val subprofile: SubProfile,
                       private val datapoint: DataPoint,
                       private val useLegacyDataProfile1Identifier : Boolean
) : AspectSource {

    /**
     * Returns the first aspect whose name equals aspectName, or null when none matches or the data
     * point has no aspect list.
     */
    private fun findAspect(aspectName: String) : Aspect? {
        datapoint.aspectvalues?.forEach {
            if (it.aspect == aspectName) {
                return it
            }
        }

        return null
    }

    private fun formatFeatureError(aspectName: String, aspectFeatureName: String, aspectValue: String?): String {
        // The message ends in a space so callers can append the reason directly, e.g. "...: abc
        // can not be parsed as int."
        return "Feature $aspectFeatureName from aspect $aspectName in Datapoint ${subprofile.id}/${datapoint.id}: $aspectValue "
    }

    @Throws(ProfileLoadException::class)
    override fun getBoolean(aspectName: String, aspectFeatureName: String, defaultValue: Boolean) : Boolean {
        // A missing feature keeps the default; only case-insensitive true or false is accepted, so
        // "TRUE" gives true and "yes" throws.
        var result = defaultValue
        val aspectValue = getAspectValue(aspectName, aspectFeatureName)

        if (aspectValue != null) {
            if (aspectValue.equals("false", ignoreCase = true)) {
                result = false
            } else if (aspectValue.equals("true", ignoreCase = true)) {
                result = true
            } else {
                throw ProfileLoadException(formatFeatureError(aspectName, aspectFeatureName, aspectValue) + "can not be parsed as boolean.")
            }
        }

        return result
    }

    override val devicePropertyId: DevicePropertyId
        get() {
            // Legacy mode pairs the sub-profile ID with the data point ID; otherwise only the data
            // point ID is used.
            return when (useLegacyDataProfile1Identifier) {
                true -> DevicePropertyId(subprofile.id, datapoint.id)
                false -> DevicePropertyId(datapoint.id)
            }
        }

    override fun getAspectValue(aspectName: String, aspectFeatureName: String) : String? {
        val aspect = findAspect(aspectName)
        if (aspect != null) {
            aspect.aspectvalues.forEach {
                if (it.feature == aspectFeatureName) {
                    // Returns the first matching feature's value even if later entries repeat the
                    // feature name.
                    return it.value
                }
            }
        }

        return null
    }

    @Throws(ProfileLoadException::class)
    override fun getIntRange(aspectName: String, aspectFeatureName: String): IntArray {
        val aspectValue = getAspectValue(aspectName, aspectFeatureName)
        // A missing feature fails here with a message that lacks the aspect context the later
        // throws add.
        aspectValue ?: run {
            throw ProfileLoadException("can not be parsed as int range.")
        }
        // Only two unsigned digit runs in brackets with no spaces match, e.g. "[1,388]" gives [1,
        // 388], while "[1, 388]" or "[-1,5]" fall through to the final throw.
        val pattern: Pattern = Pattern.compile("\\[\\d+,\\d+\\]")
        try {
            if (pattern.matcher(aspectValue).matches()) {
                val result = IntArray(2)
                val innerValue = aspectValue.substring(1, aspectValue.length - 1)
                val doubles: Array<String> = innerValue.split(",".toRegex()).toTypedArray()
                // Digits that overflow Int, such as "[1,99999999999]", raise
                // NumberFormatException, which becomes a ProfileLoadException.
                result[0] = doubles[0].toInt()
                result[1] = doubles[1].toInt()
                return result
            }
        } catch (ignored: NumberFormatException) {
            throw ProfileLoadException(formatFeatureError(aspectName, aspectFeatureName, aspectValue) + "can not be parsed as int range.")
        } catch (ignored: NullPointerException) {
            throw ProfileLoadException(formatFeatureError(aspectName, aspectFeatureName, aspectValue) + "can not be parsed as int range.")
        }
        throw ProfileLoadException(formatFeatureError(aspectName, aspectFeatureName, aspectValue) + "can not be parsed as int range.")
    }

    override fun getFirstAspectValue(vararg aspectValueDefs: Pair<String, String>): String? {
        for (avd in aspectValueDefs) {
            // Pairs are checked in order and the first one with a non-null value wins, e.g. with
            // only b.y defined, (a,x),(b,y) returns b.y.
            if (hasAspectFeature(avd.first, avd.second)) {
                return getAspectValue(avd.first, avd.second)
            }
        }
        return null
    }

    @Throws(ProfileLoadException::class)
    override fun getInt(aspectName: String, aspectFeatureName: String): Int {
        val value = getAspectValue(aspectName, aspectFeatureName)

        try {
            // A missing value (the !! throws NullPointerException) and a non-numeric one are both
            // reported as the same ProfileLoadException.
            return value!!.toInt()
        } catch (ignored: NumberFormatException) {
            throw ProfileLoadException(formatFeatureError(aspectName, aspectFeatureName, value) + "can not be parsed as int.")
        } catch (ignored: NullPointerException) {
            throw ProfileLoadException(formatFeatureError(aspectName, aspectFeatureName, value) + "can not be parsed as int.")
        }
    }

    override fun hasAspect(aspectName: String) : Boolean {
        return findAspect(aspectName) != null
    }

    override fun hasAspectFeature(aspectName: String, aspectFeatureName: String): Boolean {
        return getAspectValue(aspectName, aspectFeatureName) != null
    }

    override fun hasAnyAspect(vararg aspects: String): Boolean {
        // Stops at the first aspect found; with no arguments it returns false.
        for (aspect in aspects) {
            if (hasAspect(aspect)) {
                return true
            }
        }
        return false
    }
}
