/*
 * Builds a DeviceInfo directly from the given list of integer values.
 */
package info

object DeviceInfoParser {
    fun parse(data: List<Int>) = DeviceInfo(data)
}
