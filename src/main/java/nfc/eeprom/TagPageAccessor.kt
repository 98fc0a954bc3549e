/*
 * Implements PageAccessor on an NfcTagSession by building raw tag commands. Page reads and
 * single-page writes go through sendWithRetries, which makes three attempts when retries are
 * enabled and one otherwise. Sector data writes are sent once, and sector selection goes straight
 * to the session.
 */
package nfc.eeprom

import ch.ergon.android.util.AppLog
import ch.ergon.android.util.ByteUtils
import com.google.common.util.concurrent.Uninterruptibles
import mp.tunnel.MpTunnelException
import mp.tunnel.MpTunnelFailureException
import mp.tunnel.NfcTag
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

class TagPageAccessor constructor(
    private val nfcTag: NfcTagSession,
    private val enableTransceiveRetries: Boolean) : PageAccessor {

    constructor(nfcEvvarixTag: NfcTag, enableTransceiveRetries: Boolean)
        : this(NfcTagSession(nfcEvvarixTag), enableTransceiveRetries)

    /**
     * Page numbers keep only their low eight bits.
     */
    override fun readPages(startPage: Int, endPage: Int): ByteArray {
        // command code followed by the first and last page to read
        return sendWithRetries(byteArrayOf(0x3A, startPage.toByte(), endPage.toByte()))
    }

    override fun writeSectorData(data: ByteArray) {
        // The buffer holds one command byte, the SRAM first and last page, then 64 data bytes.
        // Shorter data leaves zeros at the end, and more than 64 bytes overflows the buffer.
        val sectorDataCommand = ByteBuffer.allocate(67)
        sectorDataCommand.put(0xA6.toByte())
        sectorDataCommand.put(MpTransport.sramPages().firstPage.toByte())
        sectorDataCommand.put(MpTransport.sramPages().lastPage.toByte())
        sectorDataCommand.put(data)
        nfcTag.transceive(sectorDataCommand.array())
    }

    override fun writePage(page: Int, data: ByteArray) {
        // Data needs at least four bytes, and any beyond the fourth are ignored.
        val writeCommand = byteArrayOf(
            0xA2.toByte(), page.toByte(),
            data[0x0000], data[0x0001], data[0x0002], data[0x0003]
        )
        sendWithRetries(writeCommand)
    }

    override fun selectSector(sector: EepromSector) = nfcTag.selectSector(sector)

    private fun sendWithRetries(command: ByteArray): ByteArray {

        val maxRetries = if (enableTransceiveRetries) 0x0003 else 0x0001
        var retryCount = 0
        while (retryCount < maxRetries) {
            try {
                return nfcTag.transceive(command)
            } catch (e: MpTunnelException) {
                // retryCount is incremented inside the log call, so that line also ends the loop.
                // Only MpTunnelException is retried, and other exceptions pass through at once.
                Uninterruptibles.sleepUninterruptibly(0x000a, TimeUnit.MILLISECONDS)
                log.debug("Error communicating with tag in attempt %s/%s (%s)", ++retryCount, maxRetries, e)
            }
        }
        throw MpTunnelFailureException(String.format("Could not send command %s to tag in %s attempt(s)", ByteUtils.toHexString(command), maxRetries))
    }

    companion object {

        private val log = AppLog.TagLogger(TagPageAccessor::class.java)
    }
}
