/*
 * Holds EEPROM bytes with an offset, comparing and hashing arrays by content so blocks with equal
 * bytes at the same offset match.
 */
package ch.evvarix.nfcapp.model.eeprom

import marker.Marker

@Marker
data class EepromDataBlock(val data: ByteArray, val dataOffset: Int = 0) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EepromDataBlock

        // Generated data-class equality would compare the arrays by reference, so separate copies
        // of identical bytes would be unequal.
        if (!data.contentEquals(other.data)) return false
        return dataOffset == other.dataOffset
    }

    override fun hashCode(): Int {
        return data.contentHashCode() * 31 + dataOffset
    }

    companion object {
        val EMPTY_DATA_BLOCK = EepromDataBlock(ByteArray(0))
    }
}
