package nfc.eeprom

import mp.tunnel.MpTunnelException
import mp.tunnel.MpTunnelFailureException
import mp.tunnel.NfcTag

/**
 * State machine for a NFC Tag session.  Can be used to raw
 * transceive tag commands.
 */
class NfcTagSession(
    private val nfcTag: NfcTag,
) {
    private var currentSector: EepromSector? = null
    private var reconnected = false

    companion object {
        private val sectorSelectCommand = byteArrayOf(0xC2.toByte(), 0xFF.toByte())
        private val log = ch.ergon.android.util.AppLog.TagLogger(NfcTagSession::class.java)
    }

    /**
     * The tag never acks this command, so a timeout counts as success and any response is treated
     * as a NAK.
     */
    private fun sendPassiveAck(command: ByteArray) {
        // temporarily lower tag timeout. This command does not send an ack in our case.
        nfcTag.setTimeout(10)
        try {
            nfcTag.transceive(command)

            // ack was received, however we explicitly ignore transceive response here
            // we conclude that this is protocol failure. Force an exception.
            throw MpTunnelException("Passive-Ack-Command was NAK-ed")
        } catch (ignored: MpTunnelFailureException) {
            // expected and desired result
            log.debug("Ignoring NfcConnectionLostException that signals expected timeout on passively ACK-ed NFC command")
        } finally {
            // The 500 ms timeout is restored whether the command timed out, answered or failed
            // another way.
            nfcTag.setTimeout(500)
        }
    }

    /**
     * Only performs an action when not already on given page.
     */
    fun selectSector(sector: EepromSector) {
        if (currentSector == sector) {
            return
        }

        try {
            // select sector
            transceive(sectorSelectCommand)
            sendPassiveAck(byteArrayOf(sector.sectorNumber.toByte(), 0x00, 0x00, 0x00))
            currentSector = sector
        }
        catch (ex: MpTunnelException) {
            // After a failed select the tag's sector is unknown, so the next call must resend the
            // select instead of skipping it.
            currentSector = null
            throw ex
        }
    }

    /**
     * Delegates transceives to the real NFC tag.
     * Detects a connection loss after a failed transceive and tries to reconnect to the tag.
     * If reconnected we still signal the loss of connection in the exception but
     * from that point on the transceive function is usable again.
     */
    fun transceive(command: ByteArray): ByteArray {
        try {
            return nfcTag.transceive(command).also {
                reconnected = false
            }
        } catch (e: MpTunnelFailureException) {
            // close this tag for reading and writing, deny any transceive
            nfcTag.close()

            // Only one reconnect per run of failures is allowed; the flag clears again only after
            // a transceive succeeds.
            if (reconnected) {
                // this check needs to be in front of the connect call!
                // we do surely not want to attempt successive reconnect and transceive calls
                log.debug("Do not attempt to reconnect NFC tag instance a second time, on failed transceives following a successful reconnect.")
                throw e
            }

            try {
                // suppress further transceives regardless of connect() success. Reconnect belongs to same transceive operation
                nfcTag.connect()
            } catch (ex: MpTunnelException) {
                nfcTag.close()
                log.debug("Closed NFC tag instance to suppress further transceive operations on hardware tag (reconnect or retry of transceive has failed: ${ex.cause})")
                // we have to signal tag loss
                throw e
            } finally {
                // This is set in finally so a failed connect also blocks a second reconnect.
                reconnected = true
            }

            // connection has been reestablished, user is free to retry transceive. Modeling tag loss as exception
            throw MpTunnelException("Successfully reconnected to NFC tag instance after tag loss ($e).")
        }
    }
}
