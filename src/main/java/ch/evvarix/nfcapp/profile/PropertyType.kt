package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.raw.SerialNumber
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * The type of a device property's raw (device) value and how it is read from its big-endian bytes.
 */
enum class PropertyType {

    /** Signed or unsigned big-endian integer of 1, 2, 4 or 8 bytes; values are [BigDecimal]s. */
    INTEGER {
        override fun parse(value: String): Any = BigDecimal(value.trim())

        override fun extractData(bytes: ByteArray, signed: Boolean, encoderDecoder: StringPropertyEncoderDecoder): Any =
            BigDecimal(if (signed) BigInteger(bytes) else BigInteger(1, bytes))
    },

    /** IEEE 754 float (4 bytes) or double (8 bytes); values are [BigDecimal]s. */
    REAL {
        override fun parse(value: String): Any = BigDecimal(value.trim())

        override fun extractData(bytes: ByteArray, signed: Boolean, encoderDecoder: StringPropertyEncoderDecoder): Any {
            val buffer = ByteBuffer.wrap(bytes)
            return when (bytes.size) {
                4 -> BigDecimal(buffer.float.toString())
                8 -> BigDecimal.valueOf(buffer.double)
                else -> throw IllegalArgumentException("A real value has 4 or 8 bytes, not ${bytes.size}")
            }
        }
    },

    /** Text decoded by the property's [StringPropertyEncoderDecoder]. */
    STRING {
        override fun parse(value: String): Any = value

        override fun extractData(bytes: ByteArray, signed: Boolean, encoderDecoder: StringPropertyEncoderDecoder): Any =
            encoderDecoder.decode(bytes)
    },

    /** A 7-byte [SerialNumber]. */
    SERIAL {
        override fun parse(value: String): Any = SerialNumber.parse(value)

        override fun extractData(bytes: ByteArray, signed: Boolean, encoderDecoder: StringPropertyEncoderDecoder): Any =
            SerialNumber(bytes)
    };

    /** Parses a value written in a profile (e.g. a sample value). */
    abstract fun parse(value: String): Any

    /** Decodes the raw big-endian bytes of a property. */
    abstract fun extractData(bytes: ByteArray, signed: Boolean, encoderDecoder: StringPropertyEncoderDecoder): Any
}
