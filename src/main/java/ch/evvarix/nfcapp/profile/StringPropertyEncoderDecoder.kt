package ch.evvarix.nfcapp.profile

import com.google.common.io.BaseEncoding
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Converts the bytes of a STRING property to its text and back. [encode] gives exactly `length` bytes
 * (text padded with spaces, as the device stores it) or null if the text cannot be encoded;
 * [maxDecodedByteLength] is the longest text of the fixed formats, null where the property length applies.
 */
enum class StringPropertyEncoderDecoder(val maxDecodedByteLength: Int?) {

    /** Single-byte characters (ISO 8859-1). */
    NONE(null) {
        override fun encode(value: String, length: Int): ByteArray? = encodeText(value, length, StandardCharsets.ISO_8859_1)
        override fun decode(bytes: ByteArray): String = decodeText(bytes, StandardCharsets.ISO_8859_1)
    },

    /** UTF-8; a character is never cut in the middle. */
    UTF8(null) {
        override fun encode(value: String, length: Int): ByteArray? = encodeText(value, length, StandardCharsets.UTF_8)
        override fun decode(bytes: ByteArray): String = decodeText(bytes, StandardCharsets.UTF_8)
    },

    /** Four bytes shown as a dotted IPv4 address, e.g. 192.168.0.10. */
    IPV4(15) {
        override fun encode(value: String, length: Int): ByteArray? {
            val parts = value.trim().split('.')
            if (parts.size != 4) return null
            val numbers = parts.map { it.toIntOrNull()?.takeIf { n -> n in 0..255 } ?: return null }
            return fit(ByteArray(4) { numbers[it].toByte() }, length)
        }

        override fun decode(bytes: ByteArray): String = bytes.joinToString(".") { (it.toInt() and 0xff).toString() }
    },

    /** Six bytes shown as a MAC address, e.g. 00:1A:2B:3C:4D:5E. */
    MAC_ADDRESS(17) {
        override fun encode(value: String, length: Int): ByteArray? {
            val parts = value.trim().split(':', '-')
            if (parts.size != 6) return null
            val numbers = parts.map { part -> part.takeIf { it.length == 2 }?.toIntOrNull(16) ?: return null }
            return fit(ByteArray(6) { numbers[it].toByte() }, length)
        }

        override fun decode(bytes: ByteArray): String = bytes.joinToString(":") { String.format("%02X", it.toInt() and 0xff) }
    },

    /** Five bytes shown as major.minor.revision.build (build: two bytes). */
    FIRMWARE_VERSION(17) {
        override fun encode(value: String, length: Int): ByteArray? {
            val parts = value.trim().split('.')
            if (parts.size != 4) return null
            val numbers = parts.mapIndexed { i, part ->
                part.toIntOrNull()?.takeIf { it >= 0 && it <= (if (i < 3) 0xff else 0xffff) } ?: return null
            }
            val buffer = ByteBuffer.allocate(5)
            buffer.put(numbers[0].toByte()).put(numbers[1].toByte()).put(numbers[2].toByte()).putShort(numbers[3].toShort())
            return fit(buffer.array(), length)
        }

        override fun decode(bytes: ByteArray): String {
            if (bytes.size < 5) return bytes.joinToString(".") { (it.toInt() and 0xff).toString() }
            val build = ByteBuffer.wrap(bytes, 3, 2).short.toInt() and 0xffff
            return "${bytes[0].toInt() and 0xff}.${bytes[1].toInt() and 0xff}.${bytes[2].toInt() and 0xff}.$build"
        }
    },

    /** Any bytes, shown as Base64. */
    BINARY(null) {
        override fun encode(value: String, length: Int): ByteArray? {
            val decoded = try {
                BaseEncoding.base64().decode(value.trim())
            } catch (e: IllegalArgumentException) {
                return null
            }
            return if (decoded.size > length) null else decoded.copyOf(length)
        }

        override fun decode(bytes: ByteArray): String = BaseEncoding.base64().encode(bytes)
    };

    abstract fun encode(value: String, length: Int): ByteArray?

    abstract fun decode(bytes: ByteArray): String

    private companion object {
        const val PADDING: Byte = 0x20

        fun fit(bytes: ByteArray, length: Int): ByteArray? = if (bytes.size > length) null else bytes.copyOf(length)

        fun encodeText(value: String, length: Int, charset: Charset): ByteArray? {
            val encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val out = ByteBuffer.allocate(length)
            val result = encoder.encode(CharBuffer.wrap(value), out, true)
            if (result.isError) return null
            val bytes = ByteArray(length) { PADDING }
            System.arraycopy(out.array(), 0, bytes, 0, out.position())
            return bytes
        }

        fun decodeText(bytes: ByteArray, charset: Charset): String =
            String(bytes, charset).trimEnd(' ', '\u0000')
    }
}
