/*
 * Converts between integers, byte arrays, unsigned int lists and hex text, treating bytes as
 * unsigned 0 to 255 by masking with 0xFF. intToBytes and readBigEndian undo each other over the
 * same width, both following writeBigEndian's most-significant-first order.
 */
package ch.ergon.android.util

import com.google.common.base.CharMatcher
import com.google.common.io.BaseEncoding
import java.util.Locale

object ByteUtils {
    @JvmStatic
    fun intToBytes(value: Int, nBytes: Int): ByteArray {
        val result = ByteArray(nBytes)
        writeBigEndian(result, value, 0, nBytes)
        return result
    }

    @JvmStatic
    fun writeBigEndian(data: ByteArray, `val`: Int, offset: Int, length: Int) {
        var current = `val`
        for (i in offset + length - 1 downTo offset) {
            data[i] = current.toByte()
            current = current ushr 8
        }
    }

    @JvmStatic
    fun readBigEndian(data: ByteArray, offset: Int, length: Int): Int {
        var `val` = 0

        for (i in offset until offset + length) {
            `val` = `val` shl 8
            `val` = `val` or (data[i].toInt() and 0xFF)
        }

        return `val`
    }

    @JvmStatic
    fun hexToBytes(hexString: String): ByteArray {
        @Suppress("UnstableApiUsage")
        val removeWhitespace = CharMatcher.whitespace().removeFrom(hexString).uppercase(Locale.US)
        return BaseEncoding.base16().decode(removeWhitespace)
    }

    @JvmStatic
    fun toHexString(bytes: ByteArray): String = encodeHex(bytes)

    @JvmStatic
    fun encodeHex(bytes: ByteArray): String {
        @Suppress("UnstableApiUsage")
        return BaseEncoding.base16().encode(bytes)
    }

    private fun unsignedByteValue(unsignedByte: Byte): Int {
        return unsignedByte.toInt() and 0xFF
    }

    @JvmStatic
    fun toUnsignedList(unsignedBytes: ByteArray): List<Int> {
        val byteList = ArrayList<Int>(unsignedBytes.size)

        for (signedByte in unsignedBytes) {
            byteList.add(unsignedByteValue(signedByte))
        }

        return byteList
    }

    @JvmStatic
    fun toUnsignedInt(b: Byte) = b.toInt() and 0xFF
    @JvmStatic
    fun byteToUnsignedInt(signedByteValue: Byte): Int {
        return signedByteValue.toInt() and 0xFF
    }

    @JvmStatic
    fun shortToUnsignedInt(signedShortValue: Short): Int {
        return signedShortValue.toInt() and 0xFFFF
    }

    private fun intToByte(unsignedByte: Int): Byte {
        return unsignedByte.toByte()
    }

    @JvmStatic
    fun toByteArray(unsignedBytes: List<Int>): ByteArray {
        val result = ByteArray(unsignedBytes.size)

        for ((index, unsignedValue) in unsignedBytes.withIndex()) {
            result[index] = intToByte(unsignedValue)
        }

        return result
    }

    @JvmStatic
    fun rangeEquals(
        oldDeviceData: ByteArray?,
        newDeviceData: ByteArray?,
        offset: Int,
        length: Int
    ): Boolean {
        if (oldDeviceData == null || newDeviceData == null) return false

        if (newDeviceData.size != oldDeviceData.size) {
            if (offset + length > oldDeviceData.size || offset + length > newDeviceData.size) {
                return false
            }
        }

        for (i in offset until (offset + length).coerceAtMost(newDeviceData.size)) {
            if (oldDeviceData[i] != newDeviceData[i]) return false
        }

        return true
    }

    @JvmStatic
    fun toHexByte(b: Byte) = String.format("%02X", b)
}
