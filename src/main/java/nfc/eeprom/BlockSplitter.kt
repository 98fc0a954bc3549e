/*
 * Splits a byte range of the user area, which spans a chain of EEPROM sectors, into blocks
 * addressed by four-byte pages. split first carries the offset past whole sectors through
 * nextSector, then asks createBlock for one block, so no block crosses a sector end. Blocks are
 * partial until the offset reaches a page boundary, then page-aligned and capped at 200 bytes, and
 * trailing bytes short of a page end up in a final partial block.
 */
package nfc.eeprom

class BlockSplitter {

    /**
     * Header bytes are skipped in whole pages. For byteOffset 8, numBytes 12 and 4 header bytes,
     * startPage is 3 and endPage 5, while a block under four bytes starts and ends on the same
     * page.
     */
    class NxpBlock(val sector: EepromSector, byteOffset: Int, val numBytes: Int) {
        val startPage = byteOffset / 0x0004 + sector.headerBytes / 0x0004
        val offsetInPage = byteOffset % 0x0004
        val isPartialBlock = numBytes < 0x0004
        val endPage = if (!isPartialBlock) startPage + numBytes / 0x0004 - 0x0001 else startPage
        override fun toString(): String {
            return "NxpBlock(sector=" + sector + ", numBytes=" + numBytes + ", startPage=" +
                startPage + ", offsetInPage=" + offsetInPage + ", isPartialBlock=" +
                isPartialBlock + ", endPage=" + endPage + ")"
        }
    }

    private fun isUnaligned(numBytes: Int) = numBytes > 0x0004 && numBytes % 0x0004 != 0x0000

    private fun createBlock(currentSector: EepromSector, offset: Int, totalBytes: Int): NxpBlock = when {

        // use partial blocks as long as we're not 4 byte aligned
        needsPartialBlock(offset, totalBytes) -> {
            // This fills only up to the next page boundary, so offset 6 gives 4 - 2 = 2 bytes, and
            // a count under four is never exceeded.
            val numBytes = minOf(totalBytes, 0x0004 - offset % 0x0004)
            NxpBlock(currentSector, offset, numBytes)
        }

        // handle unaligned remaining bytes separately
        isUnaligned(totalBytes) -> {
            // The count is rounded down to whole pages, so 11 bytes at offset 8 become an 8-byte
            // block and the 3 left over return as a partial block on the next call.
            createBlock(currentSector, offset, totalBytes - totalBytes % 0x0004)
        }

        // create a block with max write buffer size bytes if we're not crossing a sector boundary
        else -> {
            val numBytes = minOf(totalBytes, 200)
            when {
                crossesSectorEnd(currentSector, offset, numBytes) -> {
                    NxpBlock(currentSector, offset, currentSector.userBytes - offset)
                }
                else -> NxpBlock(currentSector, offset, numBytes)
            }
        }
    }

    private fun crossesSectorEnd(currentSector: EepromSector, offset: Int, numBytes: Int)
        = offset + numBytes > currentSector.userBytes

    private fun needsPartialBlock(offset: Int, numBytes: Int)
        = offset % 0x0004 != 0x0000 || numBytes < 0x0004

    fun split(startOffset: Int, totalBytes: Int): List<NxpBlock> {
        var offset = startOffset
        var numBytesRemaining = totalBytes
        var currentSector = EepromSector.SECTOR_0
        val blocks = ArrayList<NxpBlock>()
        while (numBytesRemaining > 0x0000) {
            // This is a while and not an if, so an offset lying beyond several sectors is carried
            // through each of them.
            while (offset >= currentSector.userBytes) {
                offset -= currentSector.userBytes
                currentSector = currentSector.nextSector
            }
            val block = createBlock(currentSector, offset, numBytesRemaining)
            offset += block.numBytes
            numBytesRemaining -= block.numBytes
            blocks.add(block)
        }
        return blocks
    }

    companion object
}
