package nfc.eeprom

import device.DeviceVersion
import mp.tunnel.Crc32Util

/**
 * Reads and writes one Veltrix data block; its last 4 bytes hold the CRC32 of the bytes before them.
 */
class DataBlockAccessor(private val block: ParsedBlock) {

    class Location(val deviceVersion: DeviceVersion, val firstPage: Int, val size: Int)

    val location = Location(block.deviceVersion, block.address, block.length)

    val length: Int get() = block.length

    fun read(transport: MpTransport): ByteArray {
        val data = transport.readBytes(block.address, block.length)
        Crc32Util.verifyCrc(data, data.size - CRC_SIZE, 0, data.size - CRC_SIZE - 1)
        return data
    }

    /** Writes the pages of [newData] that differ from [oldData], after filling in the CRC. */
    fun write(transport: MpTransport, oldData: ByteArray, newData: ByteArray) {
        Crc32Util.writeCrc(newData, newData.size - CRC_SIZE, 0, newData.size - CRC_SIZE - 1)
        for (pos in newData.indices step PAGE_SIZE) {
            if (oldData.size < pos + PAGE_SIZE || !oldData.copyOfRange(pos, pos + PAGE_SIZE).contentEquals(newData.copyOfRange(pos, pos + PAGE_SIZE))) {
                transport.writeBytes(block.address + pos, newData.copyOfRange(pos, pos + PAGE_SIZE))
            }
        }
    }

    companion object {
        private const val CRC_SIZE = 4
        private const val PAGE_SIZE = 4
    }
}
