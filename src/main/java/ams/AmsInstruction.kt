package ams

import mp.tunnel.NfcTag

/**
 * A block command of the AMS chip (NFC Forum type 2): READ answers the 16 bytes of four blocks,
 * WRITE stores 4 bytes in one block and is acknowledged with 0A.
 */
class AmsInstruction private constructor(private val name: String, private val bytes: ByteArray) {

    fun execute(tag: NfcTag): ByteArray = tag.transceive(bytes.copyOf())

    override fun toString() = "$name ${bytes.joinToString("") { String.format("%02X", it) }}"

    companion object {
        private const val READ: Byte = 0x30
        private const val WRITE: Byte = 0xA2.toByte()

        fun read(block: Byte) = AmsInstruction("READ", byteArrayOf(READ, block))

        fun write(block: Byte, offset: Int, data: ByteArray) =
            AmsInstruction("WRITE", byteArrayOf(WRITE, block) + data.copyOfRange(offset, offset + 4))
    }
}
