/*
 * Covers how PropertyType turns raw property bytes into values and parses profile text. Integers
 * are big-endian and signed or unsigned, reals are a float or a double chosen by byte length,
 * strings go through a StringPropertyEncoderDecoder, and serial numbers use SerialNumber. It also
 * covers how PropertyEncoder writes integers of three and six bytes.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.raw.SerialNumber
import mp.tunnel.PropertyEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.math.BigDecimal

class PropertyTypeTest {

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Passed wherever the type under test does not use a string decoder.
     */
    private val none = StringPropertyEncoderDecoder.NONE

    @Test
    fun integersAreBigEndianSignedOrUnsigned() {
        // 0xFFFE is -2 as signed two's complement, and 65534 as unsigned.
        assertEquals(BigDecimal(-2), PropertyType.INTEGER.extractData(bytes(0xFF, 0xFE), true, none))
        assertEquals(BigDecimal(65534), PropertyType.INTEGER.extractData(bytes(0xFF, 0xFE), false, none))
        assertEquals(BigDecimal(0x01020304), PropertyType.INTEGER.extractData(bytes(1, 2, 3, 4), true, none))
        // Eight 0xFF bytes read unsigned give 2^64 − 1, which exceeds Long, so the expected value
        // is built from a string.
        assertEquals(BigDecimal("18446744073709551615"), PropertyType.INTEGER.extractData(ByteArray(8) { -1 }, false, none))
        assertEquals(BigDecimal(-1), PropertyType.INTEGER.extractData(ByteArray(8) { -1 }, true, none))
    }

    @Test
    fun integersOfThreeOrSixBytesAreEncodedWhole() {
        fun property(length: Int, signed: Boolean) = DeviceProperty.deviceProperty().apply { name = "p"; this.length = length; this.signed = signed }.build()
        // -2 in three bytes of two's complement is FF FF FE.
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFE), PropertyEncoder().encodeInteger(property(3, true), BigDecimal(-2)))
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFF), PropertyEncoder().encodeInteger(property(3, false), BigDecimal(0xFFFFFF)))
        // 12.0 has a zero fraction, so it is accepted as an integer and written as 12 in six
        // bytes.
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 12), PropertyEncoder().encodeInteger(property(6, false), BigDecimal("12.0")))
    }

    @Test
    fun realsAreFloatOrDouble() {
        // 0x41AC0000 is the IEEE 754 float 1.34375 × 2^4 = 21.5.
        assertEquals(BigDecimal("21.5"), PropertyType.REAL.extractData(bytes(0x41, 0xAC, 0x00, 0x00), true, none))
        // 20.1f has no exact float value, yet it decodes as 20.1, not as the float's full binary
        // expansion.
        assertEquals(BigDecimal("20.1"), PropertyType.REAL.extractData(java.nio.ByteBuffer.allocate(4).putFloat(20.1f).array(), true, none))
        assertEquals(BigDecimal("-0.25"), PropertyType.REAL.extractData(java.nio.ByteBuffer.allocate(8).putDouble(-0.25).array(), true, none))
        // A length of two bytes fits neither a float nor a double.
        assertThrows(IllegalArgumentException::class.java) { PropertyType.REAL.extractData(bytes(1, 2), true, none) }
    }

    @Test
    fun stringsAndSerialNumbers() {
        // Trailing spaces are trimmed from the decoded text.
        assertEquals("AB", PropertyType.STRING.extractData(bytes(0x41, 0x42, 0x20, 0x20), false, none))
        assertEquals("10.0.0.1", PropertyType.STRING.extractData(bytes(10, 0, 0, 1), false, StringPropertyEncoderDecoder.IPV4))
        val serial = PropertyType.SERIAL.extractData(bytes(1, 2, 3, 4, 5, 6, 7), false, none)
        assertEquals(SerialNumber.TEST_INSTANCE, serial)
        // Parsing the long string form gives back an equal SerialNumber.
        assertEquals(serial, PropertyType.SERIAL.parse((serial as SerialNumber).toLongString()))
    }

    @Test
    fun profileValuesAreParsed() {
        assertEquals(BigDecimal("12"), PropertyType.INTEGER.parse(" 12 "))
        assertEquals(BigDecimal("21.5"), PropertyType.REAL.parse("21.5"))
        assertEquals("text", PropertyType.STRING.parse("text"))
        // Profile integers are decimal only, so a hex prefix makes parsing fail.
        assertThrows(NumberFormatException::class.java) { PropertyType.INTEGER.parse("0x10") }
        assertThrows(IllegalArgumentException::class.java) { PropertyType.SERIAL.parse("nope") }
    }
}
