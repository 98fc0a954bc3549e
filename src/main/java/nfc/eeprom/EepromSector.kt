package nfc.eeprom

/**
 * EEPROM sectors and their specific parameters, which depend on the underlying EEPROM chip.
 *
 */
enum class EepromSector(
    val sectorNumber: Int,
    val headerBytes: Int,
    val userBytes: Int,
    val firstPage: Int,
) {
    SECTOR_0(sectorNumber = 0, headerBytes = 4 * 4, userBytes = 222 * 4, firstPage = 0x0000),
    SECTOR_1(sectorNumber = 1, headerBytes = 0, userBytes = 256 * 4, firstPage = 0x0100);

    /**
     * Pages are 4 bytes and sector 0 begins with 16 header bytes, so page 4 maps to user offset 0.
     */
    fun pageToOffset(page: Int) = page * 4 - headerBytes

    val nextSector: EepromSector get() = when (this) {
        SECTOR_0 -> SECTOR_1
        else -> throw IllegalStateException("$this does not have a next sector")
    }
}
