/*
 * Connects the EEPROM reader and writer to a BLE peripheral. Reading the device version fills in
 * the EEPROM data range, with up to five attempts. The read and write methods use that range to
 * find the start block and the data length. Writes put a CRC in the last four bytes and send only
 * the 32-byte chunks that differ from the old data. `ensureDataRange` must run before any use of
 * `dataRange`. The read and write methods call it first.
 */
package app.gateway

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral
import at.cisc.gatewaycommunicationlibrary.acl.WriteBlock
import at.cisc.gatewaycommunicationlibrary.acl.exception.NFCChipException
import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.ByteUtils
import com.google.common.util.concurrent.Uninterruptibles
import mp.tunnel.Crc32Util
import ch.evvarix.nfcapp.profile.FormattedArgumentException
import mp.tunnel.DeviceStatus
import mp.tunnel.MpTunnelCodec
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import device.DeviceVersion
import eeprom.EepromData

class BleEepromDevice(
        private val peripheral: BLEPeripheral
) : NfcChipDelegate {

    companion object {
        private val log = AppLog.TagLogger(BleEepromDevice::class.java)
    }

    /**
     * Set only as a side effect of `tryReadDeviceVersion`. Accessing it before then throws, which
     * is why every read or write goes through `ensureDataRange`.
     */
    private lateinit var dataRange: EepromDataRange

    /**
     * Splits the new data into chunks of 32 bytes and returns only those chunks that differ from the old data.
     */
    private fun changedBlocks(oldDeviceData: ByteArray, newDeviceData: ByteArray): List<WriteBlock> {
        val changedBlocks = ArrayList<WriteBlock>()

        var blockOffset = 0
        while (blockOffset < newDeviceData.size) {
            val blockEndOffset = min(blockOffset + 32, newDeviceData.size)
            // A chunk is skipped only when all of its bytes match the old data at the same offset.
            if (!ByteUtils.rangeEquals(oldDeviceData, newDeviceData, blockOffset, 32)) {

                val newBlockData: ByteArray = newDeviceData.copyOfRange(blockOffset, blockEndOffset)

                // Block indices count 4-byte units from the start of the EEPROM. For example, with
                // `startAddress` 64, the chunk at offset 32 has address 96 and block index 24.
                val address = dataRange.startAddress + blockOffset
                val blockIndex = address / 4
                val changedBlock = WriteBlock(newBlockData, blockIndex)

                log.debug(
                        "%d bytes at block %d have changed and will be written",
                        newBlockData.size,
                        (dataRange.startAddress + blockOffset) / 4
                )
                changedBlocks.add(changedBlock)
            }
            // Advancing to the chunk end means only the final chunk can be shorter than 32 bytes.
            blockOffset = blockEndOffset
        }

        return changedBlocks
    }

    @Throws(IOException::class)
    private fun ensureDataRange() {
        if (!::dataRange.isInitialized) {
            readDeviceVersion()
        }
    }

    private fun tryReadDeviceVersion(): DeviceVersion? {
        val bleEepromDeviceVersionData = try {
            peripheral.readDDVFromEEPROM()
        } catch (e: IOException) {
            // Error code 23 becomes a `FormattedArgumentException`. Nothing here catches it, so it
            // ends the retry loop in `readDeviceVersion` at once.
            if (e is NFCChipException && e.errorCode.toInt() == 23)
                throw FormattedArgumentException("Device has uninitialized EEPROM. DHV 0x00")

            log.debug("Failed to read device version from EEPROM over converter: %s", e)
            return null
        }

        if (bleEepromDeviceVersionData == null) {
            log.debug("Received null when reading device version from EEPROM over converter")
            return null
        }

        val deviceVersionMeta = TlvResultParser.parseDeviceVersion(bleEepromDeviceVersionData, log)
        // A version payload without a data range is thrown as an error instead of returning null,
        // so it is not retried.
        dataRange = deviceVersionMeta?.second ?: throw IllegalStateException("EEPROM data range could not be determined.")
        return deviceVersionMeta?.first
    }

    private fun writeChangedBlocks(oldDeviceData: ByteArray, newDeviceData: ByteArray) {
        val startBlock = dataRange.startAddress / 4
        // The count is for the log only. The peripheral receives just the changed chunks.
        val numberOfBlocks = newDeviceData.size / 4
        log.debug("Writing data to EEPROM (%d blocks starting at block 0x%02X)", numberOfBlocks, startBlock)

        val changedBlocks = changedBlocks(oldDeviceData, newDeviceData)
        peripheral.writeDataBlocks(changedBlocks)
    }

    @Throws(IOException::class)
    override fun readDeviceVersion(): DeviceVersion {
        // Makes five attempts. The 500 ms uninterruptible pause also follows the fifth failure, so
        // a full failure waits about 2.5 s before throwing.
        for (i in 1..5) {
            log.debug("Reading device version from EEPROM over converter (retry %s/%s)", i, 5)
            val deviceVersion: DeviceVersion? = tryReadDeviceVersion()
            if (deviceVersion != null) {
                log.debug("Device version read from EEPROM over converter: %s", deviceVersion)
                return deviceVersion
            }
            Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS)
        }
        log.debug("Failed to read device version from EEPROM over converter in 5 retries")
        throw IOException("Failed to read device version from EEPROM over converter in 5 retries")
    }

    override fun getMaxMpPayload(mpTunnelCheckResult: DeviceStatus): Short {
        // The same payload size is returned whatever device status is passed.
        return 252
    }

    @Throws(IOException::class)
    override fun writeEeprom(oldEepromData: EepromData?, newEepromData: EepromData) {
        // When there is no old data, an empty array is compared against the new data.
        val oldDeviceData: ByteArray = oldEepromData?.data ?: ByteArray(0)
        val newDeviceData: ByteArray = newEepromData.data
        ensureDataRange()

        if (newDeviceData.size != dataRange.dataLength.toInt()) {
            throw IllegalArgumentException("Length of new device data (${newDeviceData.size}) is not equal to data space (${dataRange.dataLength.toInt()})")
        }

        // The old CRC is recomputed only when the old data fills the data area. This keeps its
        // trailing bytes comparable with the new CRC.
        if (oldDeviceData.size >= dataRange.dataLength.toInt()) {
            Crc32Util.writeCrc(oldDeviceData, oldDeviceData.size - 4, crcRelStart = 0, crcRelEnd = oldDeviceData.size - 5)
        }
        // The CRC covers bytes 0 to size-5 and is stored in the last four bytes. For example, with
        // 64 bytes it covers 0..59 and is stored at 60..63.
        Crc32Util.writeCrc(newDeviceData, newDeviceData.size - 4, crcRelStart = 0, crcRelEnd = newDeviceData.size - 5)

        writeChangedBlocks(oldDeviceData, newDeviceData)
    }

    @Throws(IOException::class)
    override fun readEeprom(): EepromData {
        ensureDataRange()

        val firstBlockNumber = dataRange.startAddress / 4
        log.debug("Reading %d bytes at block %d", dataRange.dataLength, firstBlockNumber)
        // Reads the whole data area in one call. A null result throws a `NullPointerException`.
        val eepromData = peripheral.readDataBlock(firstBlockNumber.toShort(), dataRange.dataLength)!!
        // The trailing CRC is checked over the same byte span that `writeEeprom` covers.
        Crc32Util.verifyCrc(eepromData, eepromData.size - 4, crcRelStart = 0, crcRelEnd = eepromData.size - 5)
        return EepromData(eepromData)
    }

    override fun buildMpCommandBytes(mpCommand: MpOperation, vararg parameterBytes: Byte): ByteArray {
        // The same encoding is used whatever the transport.
        return MpTunnelCodec.encodeMpCommand(mpCommand, *parameterBytes)
    }
}
