/*
 * Turns a numeric code into the base an address is counted from. Only 0x01 and 0x04 are matched,
 * and any other code means block data start.
 */
package ch.evvarix.nfcapp.profile

enum class RelativeAddressBase {
    RELATIVE_TO_EEPROM_START,
    RELATIVE_TO_BLOCK_HEADER_START,
    RELATIVE_TO_BLOCK_DATA_START;

    companion object Factory {
        fun fromCode(dhv: Int) = when (dhv) {
            0x01 -> RELATIVE_TO_EEPROM_START
            0x04 -> RELATIVE_TO_BLOCK_HEADER_START
            else -> RELATIVE_TO_BLOCK_DATA_START
        }
    }
}
