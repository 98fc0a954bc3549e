package nfc.eeprom

import com.google.common.util.concurrent.Uninterruptibles
import mp.tunnel.MpTunnelCodec
import java.util.concurrent.TimeUnit

/**
 * Memory and SRAM tunnel operations of an NXP NTAG I2C plus chip on top of a [PageAccessor].
 *
 * Addresses given to [read], [readBytes] and [writeBytes] are offsets into the user memory
 * (sector 0 from page 4, then sector 1); the MP tunnel runs through the 64-byte SRAM.
 */
class MpTransport private constructor(private val pageAccessor: PageAccessor) {

    enum class Register(val index: Int) {
        NC_REG(0),
        SRAM_MIRROR_BLOCK(2),
    }

    class PageRange(val firstPage: Int, val lastPage: Int)

    fun readRegister(register: Register): Byte = readPages(EepromSector.SECTOR_0, SESSION_REGISTER_PAGE, SESSION_REGISTER_PAGE)[register.index]

    /**
     * Enables the chip's NFC silence feature (NFCS_I2C_RST_ON_OFF in NC_REG), so that the device can silence the NFC interface.
     */
    fun enableSilence() {
        val page = readPages(EepromSector.SECTOR_0, SESSION_REGISTER_PAGE, SESSION_REGISTER_PAGE).copyOf(PAGE_SIZE)
        page[Register.NC_REG.index] = (page[Register.NC_REG.index].toInt() or NFCS_I2C_RST_ON_OFF).toByte()
        pageAccessor.writePage(SESSION_REGISTER_PAGE, page)
    }

    /**
     * Writes a command into the SRAM and reads the device's answer from it.
     */
    fun transceive(command: ByteArray): ByteArray {
        pageAccessor.selectSector(EepromSector.SECTOR_0)
        pageAccessor.writeSectorData(command)
        val stopwatchStart = System.nanoTime()
        while (true) {
            val answer = readPages(EepromSector.SECTOR_0, sramPages().firstPage, sramPages().lastPage)
            if (!MpTunnelCodec.isEmptyAnswer(answer)) {
                return answer
            }
            if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stopwatchStart) > ANSWER_TIMEOUT_MS) {
                throw MpTimeoutException("No answer in SRAM")
            }
            Uninterruptibles.sleepUninterruptibly(ANSWER_POLL_MS, TimeUnit.MILLISECONDS)
        }
    }

    /** Pages 0 to 3 of sector 0: UID, lock bytes and capability container. */
    fun readRaw(): ByteArray = readPages(EepromSector.SECTOR_0, 0, USER_START_PAGE - 1)

    fun read(address: Int, length: Int): ByteArray = readBytes(address, length)

    fun readBytes(offset: Int, length: Int): ByteArray {
        val result = ByteArray(length)
        var done = 0
        while (done < length) {
            val (sector, byteInSector) = locate(offset + done)
            val firstPage = byteInSector / PAGE_SIZE
            val lastPage = minOf((byteInSector + length - done - 1) / PAGE_SIZE,
                (sector.headerBytes + sector.userBytes) / PAGE_SIZE - 1, firstPage + MAX_READ_PAGES - 1)
            val bytes = readPages(sector, firstPage, lastPage)
            val skip = byteInSector - firstPage * PAGE_SIZE
            val count = minOf(bytes.size - skip, length - done)
            bytes.copyInto(result, done, skip, skip + count)
            done += count
        }
        return result
    }

    fun writeBytes(offset: Int, data: ByteArray) {
        require(offset % PAGE_SIZE == 0 && data.size % PAGE_SIZE == 0) { "Writes must be page aligned" }
        for (i in data.indices step PAGE_SIZE) {
            val (sector, byteInSector) = locate(offset + i)
            pageAccessor.selectSector(sector)
            pageAccessor.writePage(byteInSector / PAGE_SIZE, data.copyOfRange(i, i + PAGE_SIZE))
        }
    }

    /** The sector holding a user memory address and the address's byte offset within that sector. */
    private fun locate(address: Int): Pair<EepromSector, Int> {
        var rest = address
        for (sector in EepromSector.values()) {
            if (rest < sector.userBytes) {
                return sector to rest + sector.headerBytes
            }
            rest -= sector.userBytes
        }
        throw IllegalArgumentException("Address $address is outside the user memory")
    }

    private fun readPages(sector: EepromSector, firstPage: Int, lastPage: Int): ByteArray {
        pageAccessor.selectSector(sector)
        return pageAccessor.readPages(firstPage, lastPage) ?: throw MpTimeoutException("No data read from pages $firstPage-$lastPage")
    }

    companion object {
        private const val PAGE_SIZE = 4
        private const val USER_START_PAGE = 4
        private const val MAX_READ_PAGES = 64
        private const val SESSION_REGISTER_PAGE = 0xEC
        private const val NFCS_I2C_RST_ON_OFF = 0x80
        private const val ANSWER_TIMEOUT_MS = 1000L
        private const val ANSWER_POLL_MS = 5L
        private val SRAM = PageRange(0xF0, 0xFF)

        @JvmStatic
        fun create(pageAccessor: PageAccessor) = MpTransport(pageAccessor)

        @JvmStatic
        fun sramPages() = SRAM
    }
}
