package mp.tunnel

import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * Utility methods that provide common Crc32 operations used by the MP tunnel
 */
object Crc32Util {
    /**
     * All four bytes are 0xFF. The same array instance is returned on every call, so callers must
     * not modify it.
     */
    private val ERASED_BYTES = ByteArray(4) { 0xFF.toByte() }
    fun getErasedBytes(): ByteArray {
        return ERASED_BYTES
    }

    /**
     * Computes the CRC32 checksum of the provided byte array in the region defined by crcRelStart and crcRelEnd. The computed value is stored in the provided byte array at position crcRelPos.
     *
     * @param rawBytes the byte array for which the CRC is to be computed.
     * @param crcRelPos position of the CRC within the byte array.
     * @param crcRelStart start position of the region to be included in the checksum.
     * @param crcRelEnd end position of the region to be included in the checksum.
     */
    @JvmStatic
    fun writeCrc(rawBytes: ByteArray, crcRelPos: Int, crcRelStart: Int, crcRelEnd: Int) {
        // crcRelEnd is inclusive. For example, crcRelStart 4 and crcRelEnd 15 give a length of 12
        // bytes.
        val crc = computeCrc(rawBytes, crcRelStart, crcRelEnd - crcRelStart + 1)
        // ByteBuffer is big-endian by default. The CRC occupies rawBytes[crcRelPos..crcRelPos+3],
        // so crcRelPos + 4 must not exceed the array size.
        val buffer = ByteBuffer.wrap(rawBytes, crcRelPos, 4)
        buffer.putInt(crc)
    }

    /**
     * Computes the CRC32 checksum of `length` bytes of the given array starting at `offset`.
     */
    @JvmStatic
    fun computeCrc(rawBytes: ByteArray, offset: Int, length: Int): Int {
        val crc32 = CRC32()
        crc32.update(rawBytes, offset, length)
        // Keeps the low 32 bits of the unsigned value. Checksums above 0x7FFFFFFF become negative
        // Ints, which is also what a big-endian getInt of the stored bytes yields.
        return crc32.value.toInt()
    }

    /**
     * Verifies CRC32 checksum in the provided byte array.
     *
     * @param rawBytes      device data
     * @param crcRelPos     CRC32 position within the device data
     * @param crcRelStart   first byte from which CRC32 is calculated
     * @param crcRelEnd     last byte which contributes to the calculated CRC32
     * @throws EepromCrcException if the CRC32 is incorrect
     */
    @JvmStatic
    fun verifyCrc(rawBytes: ByteArray, crcRelPos: Int, crcRelStart: Int, crcRelEnd: Int) {
        val actualCrc = computeCrc(rawBytes, crcRelStart, crcRelEnd - crcRelStart + 1)
        // Read in the same big-endian order that writeCrc uses, so the two Ints compare directly.
        val expectedCrc = ByteBuffer.wrap(rawBytes, crcRelPos, 4).int
        if (actualCrc != expectedCrc) {
            throw EepromCrcException(
                    rawBytes,
                    Integer.toHexString(actualCrc),
                    Integer.toHexString(expectedCrc))
        }
    }
}
