/*
 * Holds a device's header and data version numbers as a pair, built from plain ints, a
 * DeviceVersion or a DeviceProfile, and printed in hex.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.DeviceProfile
import marker.Marker
import device.DeviceVersion
import java.util.Comparator

/**
 * Combination of device header version (DHV) and device data version (DDV).
 */
@Marker
data class DhvDdv(val dhv: Int, val ddv: Int) {

    constructor(deviceVersion: DeviceVersion) : this(deviceVersion.headerVersion, deviceVersion.dataVersion)

    constructor(deviceProfile: DeviceProfile) : this(deviceProfile.headerVersion, deviceProfile.dataVersion)

    companion object {

        // Orders by dhv first and uses ddv only to break ties, so (1, 5) sorts before (2, 0).
        private val COMPARATOR: Comparator<DhvDdv> =
            Comparator.comparingInt<DhvDdv>(DhvDdv::dhv).thenComparingInt(DhvDdv::ddv)

    }

    override fun toString(): String {
        // For example, dhv 10 and ddv 255 give "DHV 0A DDV 0000FF".
        return "DHV %02X DDV %06X".format(dhv, ddv)
    }

}
