package app.tunnel

import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.profile.DeviceProfile

/** Remembers the profile of each device read over the MP tunnel, by serial number. */
class MpTunnelHelper {
    private val devices = HashMap<SerialNumber?, DeviceProfile>()

    fun registerDevice(profile: DeviceProfile, serialNumber: SerialNumber?) {
        devices[serialNumber] = profile
    }
}
