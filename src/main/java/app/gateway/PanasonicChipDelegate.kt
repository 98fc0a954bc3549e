/*
 * Serves Panasonic tags directly over the BLE peripheral using a fixed 119-byte EEPROM block at
 * address 52. A CRC is stamped into the block before it is written and checked after it is read.
 * The device version is always reported as unknown, and the MP payload limit is a constant.
 */
package app.gateway

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral
import at.cisc.gatewaycommunicationlibrary.acl.WriteBlock
import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.ergon.android.util.AppLog
import com.google.common.collect.ImmutableList
import mp.tunnel.DeviceStatus
import mp.tunnel.MpMessageType
import mp.tunnel.Crc32Util.verifyCrc
import mp.tunnel.Crc32Util.writeCrc
import eeprom.EepromData
import device.DeviceVersion

class PanasonicChipDelegate(private val blePeripheral: BLEPeripheral) : NfcChipDelegate {

    companion object {
        private val LOG: AppLog.TagLogger = AppLog.TagLogger(PanasonicChipDelegate::class.java)
    }

    override fun readDeviceVersion(): DeviceVersion {
        return DeviceVersion.unknown()
    }

    override fun getMaxMpPayload(mpTunnelCheckResult: DeviceStatus): Short {
        // Returns 0x4000 (16384) whatever tunnel status is passed in.
        return 0x4000.toShort()
    }

    override fun writeEeprom(oldEepromData: EepromData?, newEepromData: EepromData) {
        LOG.debug("Writing data to EEPROM")
        val bs: ByteArray = newEepromData.data
        // Any other length is rejected before anything is sent, so a 118-byte or 120-byte array
        // throws IllegalArgumentException.
        if (bs.size != 119) {
            val s = "Length of new device data (" + bs.size + ") is not equal to data space (119)"
            throw IllegalArgumentException(s)
        }
        // The CRC is written into bs before the block is built, so the bytes sent to the
        // peripheral include it.
        writeCrc(bs, 0, 4, 118)
        LOG.debug("Writing %d bytes at address 0x%X", bs.size, 52.toShort())
        val writeBlock = WriteBlock(bs, 52)
        blePeripheral.writeDataBlocks(ImmutableList.of(writeBlock))
    }

    override fun readEeprom(): EepromData {
        LOG.debug("Reading %d bytes at address 0x%X", 119, 52.toShort())
        // Reads the same fixed range that writeEeprom targets, so a block written here reads back
        // from the same address and length.
        val bs: ByteArray = blePeripheral.readDataBlock(52.toShort(), 119.toShort())
        // The check runs on the raw bytes as read, before they are wrapped in EepromData with the
        // start address.
        verifyCrc(bs, 0, 4, 118)
        return EepromData(bs, 52)
    }

    override fun buildMpCommandBytes(mpCommand: MpOperation, vararg parameterBytes: Byte): ByteArray {
        return MpMessageType.buildMpCommand(mpCommand, *parameterBytes)
    }
}
