package eeprom

import ch.evvarix.nfcapp.model.eeprom.EepromDataBlock

/** The bytes of a device's EEPROM, in one or more blocks each starting at its own address. */
data class EepromData(val blocks: List<EepromDataBlock>) {

    @JvmOverloads
    constructor(data: ByteArray, offset: Int = 0) : this(listOf(EepromDataBlock(data, offset)))

    /** All blocks' bytes, one after the other */
    val data: ByteArray
        get() = blocks.fold(ByteArray(0)) { bytes, block -> bytes + block.data }
}
