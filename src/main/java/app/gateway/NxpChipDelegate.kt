/*
 * Adapts the shared NXP tunnel reader-writer to one tag. On construction it binds the
 * reader-writer to this tag's memory access. It forwards version, readiness, reset and EEPROM
 * calls to the reader-writer, and wraps each write in an invoking window that ends with a commit.
 */
package app.gateway

import ch.evvarix.nfcapp.devcom.impl.MpOperation
import mp.tunnel.DeviceStatus
import mp.tunnel.MpTunnelCodec
import eeprom.EepromData
import device.DeviceVersion
import nfc.eeprom.TunnelEepromDevice

class NxpChipDelegate(private val nxpReaderWriter: TunnelEepromDevice, private val memoryAccess: MemoryAccess) :
    NfcChipDelegate {

    init {
        // Because the factory hands every NXP delegate the same reader-writer, creating a new
        // delegate rebinds that reader-writer to the newest tag's memory access.
        nxpReaderWriter.setMemoryAccess(memoryAccess)
    }

    override fun readDeviceVersion(): DeviceVersion {
        return nxpReaderWriter.readDeviceInfo()
    }

    override fun isReady(): Boolean {
        return nxpReaderWriter.isRetryable()
    }

    override fun reset() {
        nxpReaderWriter.onSessionStart()
    }

    override fun getMaxMpPayload(mpTunnelCheckResult: DeviceStatus): Short {
        // The limit comes from the protocol version reported in the tunnel status, not from a
        // fixed value.
        return mpTunnelCheckResult.protocolVersion.maxMpPayload.toShort()
    }

    override fun writeEeprom(oldEepromData: EepromData?, newEepromData: EepromData) {
        // The invoking flag is cleared in finally, so a failed write still closes the window, but
        // commit runs only when writeEeprom returns normally.
        memoryAccess.setInvoking(true)
        try {
            nxpReaderWriter.writeEeprom(oldEepromData, newEepromData)
            memoryAccess.commit()
        } finally {
            memoryAccess.setInvoking(false)
        }
    }

    override fun readEeprom(): EepromData {
        return nxpReaderWriter.readEeprom()
    }

    override fun buildMpCommandBytes(mpCommand: MpOperation, vararg parameterBytes: Byte): ByteArray {
        return MpTunnelCodec.encodeMpCommand(mpCommand, *parameterBytes)
    }
}
