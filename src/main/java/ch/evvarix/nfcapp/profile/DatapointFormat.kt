/*
 * Parses a format description such as "type; key=value; flag" into a DatapointFormatType and a
 * parameter map, then offers typed getters that convert map values on demand. parse returns null
 * for null or empty input, and it throws ProfileLoadException through fromIdentifier when the type
 * is unknown. The getters throw ProfileLoadException both for a missing or valueless parameter and
 * for text that cannot be parsed.
 */
package ch.evvarix.nfcapp.profile

import com.google.common.base.Strings
import java.math.BigDecimal

class DatapointFormat(val datapointFormatType: DatapointFormatType,
                      private val parameters: Map<String, String?> = HashMap()) {

    companion object {

        fun parse(description: String?): DatapointFormat? {

            // An empty description means, that no format is defined
            if (Strings.isNullOrEmpty(description)) {
                return null
            }

            // Split in main parts
            val splits = description!!.split(";".toRegex()).toTypedArray()

            // First part contains the type identifier
            val type = DatapointFormatType.fromIdentifier(splits[0].trim { it <= ' ' })

            // Other parts contain parameters
            val parameters = HashMap<String, String?>()
            // For a description without ";" this range is empty, and the map stays empty.
            for (i in 1..(splits.size - 1)) {

                val split = splits[i]
                val pairs = split.split("=".toRegex()).toTypedArray()
                // A part with no "=" or with several, such as "flag" or "a=b=c", is stored as a
                // key with a null value, so hasParameter returns true but the getters throw.
                if (pairs.size == 2) {
                    val key = pairs[0].trim { it <= ' ' }
                    val value = pairs[1].trim { it <= ' ' }
                    parameters[key] = value
                } else {
                    parameters[pairs[0].trim { it <= ' ' }] = null
                }

            }

            return DatapointFormat(type, parameters)
        }
    }

    private fun getStringParameter(parameterName: String): String? {
        return parameters[parameterName]
    }

    @Throws(ProfileLoadException::class)
    fun getDoubleParameter(parameterName: String): BigDecimal {
        try {
            // BigDecimal keeps the decimal text exactly, so "0.1" stays 0.1 and not a binary
            // double approximation.
            return getStringParameter(parameterName)?.let { BigDecimal(it) } ?:
                    throw ProfileLoadException("Parameter $parameterName is and null and can not be converted to double. ")
        } catch (e: NumberFormatException) {
            throw ProfileLoadException(
                    "Parameter $parameterName value ${parameters[parameterName].toString()} can not be converted to double. ")
        }
    }

    @Throws(ProfileLoadException::class)
    fun getIntParameter(parameterName: String): Int {
        try {
            return getStringParameter(parameterName)?.toInt() ?: throw ProfileLoadException(
                    "Parameter $parameterName is null and can not be converted to int. ")
        } catch (e: NumberFormatException) {
            throw ProfileLoadException(
                    "Parameter $parameterName value ${parameters[parameterName].toString()} can not be converted to int. ")
        }
    }

    fun hasParameter(parameterName: String): Boolean {
        return parameters.containsKey(parameterName)
    }
}
