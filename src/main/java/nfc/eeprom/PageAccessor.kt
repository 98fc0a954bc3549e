/*
 * Page-level tag access covers range reads, single-page and sector-data writes, and EEPROM sector
 * selection.
 */
package nfc.eeprom

interface PageAccessor {
    fun readPages(startPage: Int, endPage: Int): ByteArray?
    fun writeSectorData(data: ByteArray)
    fun writePage(page: Int, data: ByteArray)
    fun selectSector(sector: EepromSector)
}
