/*
 * Models a seven-byte serial number and converts it between raw bytes, two dash-separated decimal
 * text forms and field values. The byte constructor and toByteArray are inverses: two big-endian
 * 16-bit values each hold several decimal fields, and three single bytes follow. The long text
 * form includes the family addition byte and the short form leaves it out. The companion's parsers
 * match either text form and rebuild an instance through the field constructor. Equality and
 * hashing both use the long form.
 */
package ch.evvarix.nfcapp.model.raw

import android.annotation.SuppressLint
import marker.Marker
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.regex.Matcher
import java.util.regex.Pattern

class SerialNumber : Serializable {
    /**
     * When read from bytes, prefix and day fall in 0–6, because the unsigned 16-bit value they are
     * divided out of is at most 65535; the field constructor does not check any range.
     */
    private val prefix: Int
    private val year: Int
    private val week: Int
    private val day: Int
    private val keyNumber: Int
    /**
     * The three bytes are kept signed, and the unsigned getters below turn them into 0–255 for
     * formatting, so byte -56 prints as 200.
     */
    private val familyAddition: Byte
    private val deviceFamily: Byte
    private val checkingDevice: Byte

    private val familyAdditionUnsigned
        get() = familyAddition.toInt() and 0xff

    private val deviceFamilyUnsigned
        get() = deviceFamily.toInt() and 0xff

    private val checkingDeviceUnsigned
        get() = checkingDevice.toInt() and 0xff

    /**
     * Instantiate a set of raw bytes to a serial number.
     *
     * Raw bytes need to be of length 7
     *
     * @param rawBytes Bytes to instantiate the serial number from
     */
    constructor(rawBytes: ByteArray) {
        // Any other length fails with IllegalArgumentException before any field is read.
        require(rawBytes.size == 7) { "Serial number has to be of length 7. But was " + rawBytes.size + "." }
        val buffer = ByteBuffer.wrap(rawBytes)
        // first short packs prefix, year and week as decimal digits
        val dateValue = buffer.getShort(0).toInt() and 0xffff
        // Masking with 0xffff keeps values above 32767 positive; for example, 12345 gives prefix
        // 1, year 23 and week 45.
        prefix = dateValue / 10000
        val yearWeek = dateValue % 10000
        year = yearWeek / 100
        week = yearWeek % 100
        // second short packs day and key number as decimal digits
        val keyValue = buffer.getShort(2).toInt() and 0xffff
        day = keyValue / 10000
        // This is the remainder by 10000; for example, 20345 gives day 2 and key number 345.
        keyNumber = keyValue - day * 10000
        familyAddition = buffer.get(4)
        deviceFamily = buffer.get(5)
        checkingDevice = buffer.get(6)
    }

    constructor(prefix: Int,
                year: Int,
                week: Int,
                day: Int,
                keyNumber: Int,
                familyAddition: Byte,
                deviceFamily: Byte,
                checkingDevice: Byte) {
        this.prefix = prefix
        this.year = year
        this.week = week
        this.day = day
        this.keyNumber = keyNumber
        this.familyAddition = familyAddition
        this.deviceFamily = deviceFamily
        this.checkingDevice = checkingDevice
    }

    /**
     * Returns a raw representation of the serial number with a small bit-size.
     */
    fun toByteArray(): ByteArray {
        val bb = ByteBuffer.allocate(7)
        // toShort keeps only the low 16 bits, so sums up to 65535 read back unchanged through the
        // byte constructor's 0xffff mask, while larger sums lose their high bits.
        bb.putShort((prefix * 10000 + (year * 100 + week)).toShort())
        bb.putShort((day * 10000 + keyNumber).toShort())
        // Masking to 0–255 and converting back yields the same byte that is stored.
        bb.put(familyAdditionUnsigned.toByte())
        bb.put(deviceFamilyUnsigned.toByte())
        bb.put(checkingDeviceUnsigned.toByte())
        return bb.array()
    }

    override fun equals(other: Any?): Boolean {
        // Comparing long strings covers the family addition, which the short form leaves out;
        // hashCode uses the same string, so the two stay consistent.
        return other is SerialNumber && toLongString() == other.toLongString()
    }

    /**
     * Returns a long representation of the serial number
     */
    @SuppressLint("DefaultLocale")
    fun toLongString(): String {
        // For prefix 1, year 23, week 45, day 2, key 345 and bytes 10, 200 and 7, this gives
        // "12345-20345-010-200-007".
        val representation = String.format("%01d%02d%02d-%d%04d-%03d-%03d-%03d",
                prefix,
                year,
                week,
                day,
                keyNumber,
                familyAdditionUnsigned,
                deviceFamilyUnsigned,
                checkingDeviceUnsigned)
        return representation
    }

    /**
     * Returns a short representation of the serial number
     */
    @SuppressLint("DefaultLocale")
    fun toShortString(): String {
        // With the values from the long-form example, this gives "12345-20345-200-007".
        return String.format("%01d%02d%02d-%d%04d-%03d-%03d",
                prefix,
                year,
                week,
                day,
                keyNumber,
                deviceFamilyUnsigned,
                checkingDeviceUnsigned)
    }

    /**
     * Returns a short string representation of the serial number.
     */
    override fun toString(): String {
        // Two serial numbers that differ only in family addition print the same here but are not
        // equal.
        return toShortString()
    }

    /**
     * Returns the hashcode of the long string representation
     */
    override fun hashCode(): Int {
        return toLongString().hashCode()
    }

    companion object {
        @Marker
        @JvmField
        val TEST_INSTANCE = SerialNumber(byteArrayOf(1, 2, 3, 4, 5, 6, 7))

        /**
         * Compile the short serial number pattern.
         */
        private val shortPattern = Pattern.compile("^(\\d{1})(\\d{2})(\\d{2})-(\\d)(\\d{4})-(\\d{3})-(\\d{3})")

        /**
         * Compile the long serial number pattern.
         */
        private val longPattern = Pattern.compile("^(\\d{1})(\\d{2})(\\d{2})-(\\d)(\\d{4})-(\\d{3})-(\\d{3})-(\\d{3})")

        /**
         * The short pattern is tried first; because matches() needs the whole string, a long
         * string never matches it.
         */
        fun parse(stringValue: String?): SerialNumber {
            val shortMatcher = shortPattern.matcher(Strings.nullToEmpty(stringValue))
            if (shortMatcher.matches()) {
                return parseMatcher(shortMatcher, false)
            }
            val longMatcher = longPattern.matcher(Strings.nullToEmpty(stringValue))
            if (longMatcher.matches()) {
                return parseMatcher(longMatcher, true)
            }
            // For null input this reads "null is not ...", since nullToEmpty gave both matchers an
            // empty string.
            throw IllegalArgumentException("$stringValue is not a valid serial number in either representation")
        }

        fun parseShort(stringValue: String?): SerialNumber {
            val shortMatcher = shortPattern.matcher(Strings.nullToEmpty(stringValue))
            // checkArgument throws IllegalArgumentException, and null input fails here as an empty
            // string.
            Preconditions.checkArgument(shortMatcher.matches(), "%s is not a valid serial number", stringValue)
            return parseMatcher(shortMatcher, false)
        }

        private fun parseMatcher(matcher: Matcher, hasFamilyAddition: Boolean): SerialNumber {
            // Groups 1–5 are the same in both patterns; only the trailing three-digit groups
            // shift.
            val prefix = matcher.group(1)!!.toInt()
            val year = matcher.group(2)!!.toInt()
            val week = matcher.group(3)!!.toInt()
            val day = matcher.group(4)!!.toInt()
            val keyNumber = matcher.group(5)!!.toInt()
            val familyAddition: Int
            val deviceFamily: Int
            val checkingDevice: Int
            if (hasFamilyAddition) {
                familyAddition = matcher.group(6)!!.toInt()
                deviceFamily = matcher.group(7)!!.toInt()
                checkingDevice = matcher.group(8)!!.toInt()
            } else {
                // The short form carries no family addition, so it becomes 0.
                familyAddition = 0
                deviceFamily = matcher.group(6)!!.toInt()
                checkingDevice = matcher.group(7)!!.toInt()
            }
            // toByte keeps the low 8 bits, so a three-digit group from 256 to 999 wraps; for
            // example, 300 becomes 44.
            return SerialNumber(prefix, year, week, day, keyNumber, familyAddition.toByte(), deviceFamily.toByte(), checkingDevice.toByte())
        }
    }
}
