package app.connection

import app.config.DeviceConfiguration
import device.DeviceVersion
import ch.evvarix.nfcapp.model.raw.SerialNumber
import mp.tunnel.ChipType
import mp.tunnel.DeviceStatus
import mp.tunnel.LockState

class DeviceState(
    val deviceVersion: DeviceVersion,
    val serialNumber: SerialNumber?,
    val eepromConfiguration: DeviceConfiguration?,
    val tunnelCheckResult: DeviceStatus?,
    val eepromCrcState: TunnelValidity,
    private val nfcChipType: ChipType?
) {

    /**
     * Falls back to UNKNOWN without a tunnel check result, which makes diffFrom report a power
     * state difference.
     */
    val tunnelState: LockState = tunnelCheckResult?.state ?: LockState.UNKNOWN

    /**
     * @return A [StateDiff] describing how [otherDeviceState] differs from this state.
     */
    fun diffFrom(otherDeviceState: DeviceState): StateDiff {
        // A missing serial on the other state counts as different, even when this state's serial
        // is null too.
        val serialNumberDiffers = otherDeviceState.serialNumber == null || otherDeviceState.serialNumber != serialNumber
        // Only this state's UNKNOWN forces a difference; an UNKNOWN other state is compared by
        // isAccessible, so a.diffFrom(b) can differ from b.diffFrom(a).
        val powerStateDiffers = tunnelState === LockState.UNKNOWN || otherDeviceState.tunnelState.isAccessible != tunnelState.isAccessible

        return StateDiff(serialNumberDiffers, powerStateDiffers)
    }

    /**
     * @property [seriesNumberDiffers] `true` if the other state has no [SerialNumber] or a different one.
     *
     * @property [powerStateDiffers] `true` if the tunnel state is unknown or the accessibility of the
     * tunnel states differs.
     */
    class StateDiff(val seriesNumberDiffers: Boolean, val powerStateDiffers: Boolean) {
        /**
         * `true` if neither the serial number nor the power state differs.
         */
        val isIdentical: Boolean
            get() = !seriesNumberDiffers && !powerStateDiffers
    }

    enum class TunnelValidity {
        UNKNOWN, VALID, INVALID
    }
}
