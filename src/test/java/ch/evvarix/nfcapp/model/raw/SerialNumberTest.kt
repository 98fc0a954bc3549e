/*
 * Checks that seven serial-number bytes print in a long form of five dash-separated groups and a
 * short form without the third group. It also checks that parsing either form gives back the
 * bytes, with the short form leaving the fifth byte at zero.
 */
package ch.evvarix.nfcapp.model.raw

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SerialNumberTest {
    // 0x4A8D = 19085: prefix 1, year 90, week 85; 0x2B67 = 11111: day 1, key 1111
    private val raw = byteArrayOf(0x4A, 0x8D.toByte(), 0x2B, 0x67, 7, 0xC8.toByte(), 42)

    @Test
    fun sevenBytesReadAsTheLongAndShortFormsAndBack() {
        val serial = SerialNumber(raw)
        assertEquals("19085-11111-007-200-042", serial.toLongString())
        assertEquals("19085-11111-200-042", serial.toShortString())
        // The long string parses back to the exact seven input bytes, so the byte-to-text mapping
        // loses nothing.
        assertArrayEquals(raw, SerialNumber.parse(serial.toLongString()).toByteArray())
    }

    @Test
    fun theShortFormLeavesOutTheFamilyAddition() {
        val parsed = SerialNumber.parse("19085-11111-200-042")
        assertArrayEquals(byteArrayOf(0x4A, 0x8D.toByte(), 0x2B, 0x67, 0, 0xC8.toByte(), 42), parsed.toByteArray())
        // parse accepts the four-group short form, and gives the same result as parseShort.
        assertEquals(parsed, SerialNumber.parseShort("19085-11111-200-042"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun aStringInNeitherFormIsRefused() {
        // Three groups match neither the four-group short form nor the five-group long form, so
        // parse throws.
        SerialNumber.parse("19085-11111-200")
    }
}
