/*
 * Implements PageAccessor on top of a BLE peripheral's EEPROM read and write calls, addressing
 * pages inside the currently selected sector. Whole-sector writes are refused.
 */
package app.gateway

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral
import at.cisc.gatewaycommunicationlibrary.acl.WriteBlock
import nfc.eeprom.EepromSector
import nfc.eeprom.PageAccessor

/**
 * Page access to an NXP chip through the converter's full EEPROM block commands; block = sector * 256 + page.
 * While invoking, page writes are collected and sent together on [commit].
 */
class MemoryAccess(private val peripheral: BLEPeripheral) : PageAccessor {

    /**
     * Starts at sector 0, and selectSector changes it for all following reads and writes.
     */
    private var sector = EepromSector.SECTOR_0
    private var invoking = false
    private val pendingWrites = ArrayList<WriteBlock>()

    /**
     * For example, sector number 1, page 4 gives block 1 * 256 + 4 = 260.
     */
    private fun block(page: Int) = sector.sectorNumber * 256 + page

    /**
     * The length is four bytes per page, with both ends included. Pages 2 to 5 read 4 * 4 = 16
     * bytes starting at block(2).
     */
    override fun readPages(startPage: Int, endPage: Int): ByteArray? =
        peripheral.readEeprom(block(startPage).toShort(), ((endPage - startPage + 1) * 4).toShort())

    override fun writeSectorData(data: ByteArray) {
        throw UnsupportedOperationException("The converter runs the MP tunnel itself")
    }

    override fun writePage(page: Int, data: ByteArray) {
        // copyOf(4) cuts longer data to one page and pads shorter data with zero bytes, so every
        // WriteBlock carries exactly four bytes.
        val writeBlock = WriteBlock(data.copyOf(4), block(page))
        if (invoking) {
            pendingWrites.add(writeBlock)
        } else {
            peripheral.writeEeprom(listOf(writeBlock))
        }
    }

    override fun selectSector(sector: EepromSector) {
        this.sector = sector
    }

    fun setInvoking(invoking: Boolean) {
        this.invoking = invoking
        // Turning invoking off drops any writes not yet sent. commit has to be called before
        // setInvoking(false), or those writes are lost.
        if (!invoking) {
            pendingWrites.clear()
        }
    }

    fun commit() {
        if (pendingWrites.isNotEmpty()) {
            // The peripheral receives a copy, so clearing pendingWrites afterwards cannot change
            // the list it was given.
            peripheral.writeEeprom(ArrayList(pendingWrites))
            pendingWrites.clear()
        }
    }
}
