package mp.tunnel

import ch.ergon.android.util.AppLog.TagLogger
import ch.ergon.android.util.ByteUtils
import ch.evvarix.nfcapp.profile.FormattedArgumentException
import nfc.eeprom.MpTransport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.LinkedHashMap

/**
 * Accumulates TLVs from chunks of raw bytes representing a single TLV.
 *
 *
 * This class checks the TLVs by being fed one TLV at a time - and finally
 * re-assembles the complete raw bytes once the terminator TLV (0xFE) is added.
 * The proprietary TLV (type 0xFD) is then parsed into [config].
 */
class TlvAccumulator {
    companion object {
        private val LOG: TagLogger = TagLogger(TlvAccumulator::class.java)
        /**
         * Only these TLV types are accepted; -3 is 0xFD, the proprietary type. Any other type is
         * rejected in addTlv.
         */
        private val KNOWN_TYPES: List<Byte> = listOf<Byte>(1, -3, 3)

        /**
         * Reads TLVs from a [MpTransport] and returns a filled [TlvAccumulator].
         *
         * @param operations Tag memory from which to read the raw TLVs.
         * @return [TlvAccumulator] containing TLV data read from the given [MpTransport].
         * @throws IOException If reading referenced TLV addresses from reader failed.
         */
        @Throws(IOException::class)
        fun readFrom(operations: MpTransport): TlvAccumulator {
            val accumulator = TlvAccumulator()
            var address = 0
            while (!accumulator.isTerminated) {
                // Reads only the two header bytes first, because the terminator 0xFE has no length
                // byte.
                val data = operations.read(address, 2)
                if (data[0].toInt() == -2) {
                    accumulator.addTlv(data)
                    // Adding the terminator sets isTerminated, so this continue ends the loop.
                    continue
                }
                // The unsigned length plus type and length bytes. For example, a length byte of
                // 0x05 reads 7 bytes and moves the next TLV 7 bytes further on.
                val length = (data[1].toInt() and 0xFF) + 2
                accumulator.addTlv(operations.read(address, length))
                address += length
            }
            return accumulator
        }
    }

    var config: ProprietaryTlv? = null
        private set
    var rawBytes = ByteArray(0)
        private set
    private val buffer = ByteArrayOutputStream()
    private val tlvsByType: MutableMap<Byte, ByteArray> = LinkedHashMap()

    @Throws(IOException::class)
    private fun parseConfig() {
        // Appends the terminator so that rawBytes ends with 0xFE, which is what isTerminated
        // checks.
        buffer.write(byteArrayOf(-2))
        // rawBytes is assigned before parsing, so the accumulator counts as terminated even if
        // ProprietaryTlv throws.
        rawBytes = buffer.toByteArray()
        parseConfigBytes()
    }

    @Throws(MpTunnelException::class)
    private fun parseConfigBytes() {
        // Without a proprietary TLV, config stays null.
        val proprietaryTlv = tlvsByType[(-3).toByte()] ?: return
        config = ProprietaryTlv(proprietaryTlv)
    }

    /**
     * Adds a TLV to the accumulator.
     *
     *
     * Once the terminator TLV (0xFE) has been provided
     * the proprietary TLV configuration will be constructed from all previous TLVs.
     *
     * @param tlv Raw byte array of TLV.
     * @throws IOException if the TLV type is unsupported or the proprietary TLV configuration could not be built.
     */
    @Throws(IOException::class)
    fun addTlv(tlv: ByteArray) {
        require(tlv.isNotEmpty()) { "TLV must not be empty" }
        check(!this.isTerminated) { "Additional TLVs must not be added after TLV terminal byte." }
        val type = tlv[0]
        if (type.toInt() == -2) {
            LOG.debug("Found TLV terminal byte 0x" + ByteUtils.toHexByte((-2).toByte()))
            parseConfig()
            return
        }
        require(tlv.size >= 2) { "TLV raw data is too short (" + tlv.size + " bytes)" }
        val length = tlv[1]
        // The raw size must equal the unsigned length byte plus 2.
        require(tlv.size == (length.toInt() and 0xFF) + 2) {
            "Raw data length " + tlv.size + " for TLV with type 0x" + ByteUtils.toHexByte(type) +
                    " does not match expected length (" + length + " + 2 bytes for type and value)"
        }
        // An all-zero type byte gets a distinct exception so an uninitialized EEPROM can be told
        // apart.
        if (!KNOWN_TYPES.contains(type)) {
            // Distinct message if the EEPROM memory is not initialized
            if (type.toInt() == 0) {
                throw FormattedArgumentException("Device has uninitialized EEPROM. Unsupported TLV type 0x" + ByteUtils.toHexByte(type))
            }
            throw MpTunnelException("Unsupported TLV type 0x" + ByteUtils.toHexByte(type))
        }
        buffer.write(tlv)
        // For a repeated type, the map keeps only the last TLV while the buffer keeps both.
        tlvsByType[type] = tlv
        LOG.debug("Found TLV with type 0x" + ByteUtils.toHexByte(type) + " and length 0x" + ByteUtils.toHexByte(length))
    }

    /**
     * Checks whether the terminator TLV (0xFE) has already been encountered.
     *
     * @return `true` if the last TLV already encountered was the terminator TLV
     */
    val isTerminated: Boolean
        get() {
            // rawBytes stays empty until the terminator is added, so this is false before that.
            val lastByte = rawBytes.lastOrNull() ?: return false
            return lastByte.toInt() == -2
        }
}
