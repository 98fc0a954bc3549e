/*
 * Covers the string codecs for properties: single-byte text padded with spaces, UTF-8, IPv4, MAC
 * address, firmware version and Base64 binary. encode takes the property's byte length and returns
 * null when the value cannot be encoded or does not fit. decode reverses encode, trimming the
 * padding.
 */
package ch.evvarix.nfcapp.profile

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StringPropertyEncoderDecoderTest {

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun textIsPaddedWithSpacesAndTrimmedOnDecode() {
        val encoded = StringPropertyEncoderDecoder.NONE.encode("Room 1", 8)
        assertArrayEquals("Room 1  ".toByteArray(Charsets.ISO_8859_1), encoded)
        assertEquals("Room 1", StringPropertyEncoderDecoder.NONE.decode(encoded!!))
        // 0xFC is ü in ISO-8859-1, and trailing zero bytes are dropped like spaces.
        assertEquals("Büro", StringPropertyEncoderDecoder.NONE.decode(bytes(0x42, 0xFC, 0x72, 0x6F, 0, 0)))
    }

    @Test
    fun textLongerThanThePropertyIsCut() {
        assertEquals("abc", StringPropertyEncoderDecoder.NONE.decode(StringPropertyEncoderDecoder.NONE.encode("abcdef", 3)!!))
        // a two-byte UTF-8 character is never cut in half
        val utf8 = StringPropertyEncoderDecoder.UTF8.encode("aäb", 2)!!
        // "aäb" in UTF-8 is 61 C3 A4 62. Two bytes would split ä, so only "a" is kept and padded
        // with one space.
        assertArrayEquals(bytes(0x61, 0x20), utf8)
        assertEquals("Grüße", StringPropertyEncoderDecoder.UTF8.decode(StringPropertyEncoderDecoder.UTF8.encode("Grüße", 16)!!))
        // The euro sign has no ISO-8859-1 byte, so NONE returns null.
        assertNull("not single-byte", StringPropertyEncoderDecoder.NONE.encode("€", 4))
    }

    @Test
    fun ipv4AndMacAddressBothWays() {
        val ip = StringPropertyEncoderDecoder.IPV4
        assertArrayEquals(bytes(192, 168, 0, 10), ip.encode("192.168.0.10", 4))
        assertEquals("192.168.0.10", ip.decode(bytes(192, 168, 0, 10)))
        // 256 exceeds one byte, and three groups are too few for IPv4; both give null.
        assertNull(ip.encode("192.168.0.256", 4))
        assertNull(ip.encode("192.168.0", 4))

        val mac = StringPropertyEncoderDecoder.MAC_ADDRESS
        // Hex digits are accepted in either case on encode, and decode prints them in upper case.
        assertArrayEquals(bytes(0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0xFE), mac.encode("00:1a:2B:3C:4D:FE", 6))
        assertEquals("00:1A:2B:3C:4D:FE", mac.decode(bytes(0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0xFE)))
        assertNull(mac.encode("00:1A:2B:3C:4D", 6))
        // Six hex pairs plus five colons: 12 + 5 = 17 characters.
        assertEquals(17, mac.maxDecodedByteLength)
    }

    @Test
    fun firmwareVersionAndBinaryBothWays() {
        val fw = StringPropertyEncoderDecoder.FIRMWARE_VERSION
        // The first three groups take one byte each, and the last takes two: 258 = 0x0102. That is
        // why 300 in a one-byte group gives null.
        assertArrayEquals(bytes(1, 2, 3, 0x01, 0x02), fw.encode("1.2.3.258", 5))
        assertEquals("1.2.3.258", fw.decode(bytes(1, 2, 3, 0x01, 0x02)))
        assertNull(fw.encode("1.2.300.1", 5))

        val bin = StringPropertyEncoderDecoder.BINARY
        // Bytes 01 02 FF are "AQL/" in Base64. Encoding pads them with zeros up to the property
        // length of four.
        assertEquals("AQL/", bin.decode(bytes(1, 2, 255)))
        assertArrayEquals(bytes(1, 2, 255, 0), bin.encode("AQL/", 4))
        assertNull("too long", bin.encode("AQL/", 2))
        assertNull("not Base64", bin.encode("*", 4))
        // Base64 text has no fixed maximum length, so none is given.
        assertNull(bin.maxDecodedByteLength)
    }
}
