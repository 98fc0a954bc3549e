/*
 * Defines the per-chip operations that the device front end forwards to: version and EEPROM
 * access, MP payload limits and MP command encoding.
 */
package app.gateway

import ch.evvarix.nfcapp.devcom.impl.MpOperation
import mp.tunnel.DeviceStatus
import eeprom.EepromData
import device.DeviceVersion

interface NfcChipDelegate {

    fun readDeviceVersion(): DeviceVersion

    /**
     * By default a delegate reports not ready and does nothing on reset.
     */
    fun isReady(): Boolean = false

    fun reset() {}

    fun getMaxMpPayload(mpTunnelCheckResult: DeviceStatus): Short

    fun writeEeprom(oldEepromData: EepromData?, newEepromData: EepromData)

    fun readEeprom(): EepromData

    fun buildMpCommandBytes(mpCommand: MpOperation, vararg parameterBytes: Byte): ByteArray
}
