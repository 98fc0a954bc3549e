/*
 * Converts a sector and page pair into a byte offset in user memory, counting sectors one after
 * another in enum order.
 */
package nfc.eeprom

data class SectorAndPage(val sector: Int, val page: Int) {
    val byteOffset: Int get() {
        if (sector >= EepromSector.values().size) {
            throw IllegalArgumentException("Illegal sector number in $this")
        }

        var offset = 0

        for (i in 0 until sector) {
            offset += EepromSector.values()[i].userBytes
        }

        // Example: sector 1, page 0 gives 888 + 0 = 888, and sector 0, page 4 gives 0 + 16 - 16 =
        // 0.
        return offset + EepromSector.values()[sector].pageToOffset(page)
    }
}
