package app.eeprom

import eeprom.EepromData

/** EEPROM bytes as lines for the log: each block's start address, then 16 bytes in hex per line. */
object EepromDataLines {
    private const val BYTES_PER_LINE = 16

    /**
     * A null EepromData gives no lines; e.g. a 20-byte block at 0x0010 gives a line "0010:" with
     * 16 bytes, then a line "0020:" with 4.
     */
    @JvmStatic
    fun lines(eepromData: EepromData?): Iterable<String> = eepromData?.blocks.orEmpty().flatMap { block ->
        block.data.toList().chunked(BYTES_PER_LINE).mapIndexed { i, bytes ->
            String.format("%04X: %s", block.dataOffset + i * BYTES_PER_LINE, bytes.joinToString(" ") { String.format("%02X", it) })
        }
    }
}
