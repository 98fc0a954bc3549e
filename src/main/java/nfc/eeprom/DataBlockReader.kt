package nfc.eeprom

import device.DeviceVersion
import mp.tunnel.ProprietaryTlv
import mp.tunnel.TlvAccumulator

/**
 * Reads the layout of the Veltrix data blocks of an NXP chip.
 *
 * After the TLV area comes a config section: the NFC protocol version and the length of a block header,
 * padded to a page boundary. Each block starts with its header: DHV, DDV and the length of the data that
 * follows it (16 bit, big endian, trailing CRC32 included). The blocks are found at the pages the proprietary
 * TLV names, or right after the config section when there is none.
 */
object DataBlockReader {
    private const val PAGE_SIZE = 4
    private const val CONFIG_BYTES = 2

    fun configLength(tlvs: TlvAccumulator): Int {
        val start = tlvs.rawBytes.size
        return (start + CONFIG_BYTES + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE - start
    }

    fun parse(pageZero: ByteArray, tlvs: TlvAccumulator, configBytes: ByteArray): DataBlockRead {
        val config = DataBlockConfig(tlvs.config, configBytes[0].toInt() and 0xFF, configBytes[1].toInt() and 0xFF)
        return DataBlockRead(pageZero, config, tlvs.rawBytes.size + configBytes.size)
    }

    class DataBlockConfig(val proprietaryTlv: ProprietaryTlv?, val protocolVersion: Int, val headerLength: Int)

    class Cursor(private val config: DataBlockConfig) {
        val hasMore: Boolean get() = config.proprietaryTlv != null
    }

    class DataBlockRead(val pageZero: ByteArray, val config: DataBlockConfig, val defaultStart: Int) {
        val cursor = Cursor(config)
        val totalBytes: Int get() = config.headerLength

        /** Parses the header bytes of the block at [address]; its data follows the header. */
        fun read(address: Int, headerBytes: ByteArray): ParsedBlock {
            val header = ParsedBlock.Header(headerBytes[0].toInt() and 0xFF, headerBytes[1].toInt() and 0xFF)
            val length = ((headerBytes[2].toInt() and 0xFF) shl 8) or (headerBytes[3].toInt() and 0xFF)
            return ParsedBlock(address + headerBytes.size, header, length, DeviceVersion(config.protocolVersion, header.dhv, header.ddv))
        }
    }
}
