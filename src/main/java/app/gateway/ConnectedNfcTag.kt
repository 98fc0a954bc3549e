/*
 * Represents a tag reached through a BLE peripheral as an NfcTag that only tracks a connected flag
 * and reports its UUID. transceive and setTimeout throw UnsupportedOperationException.
 */
package app.gateway

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral
import mp.tunnel.ChipType
import mp.tunnel.NfcTag

class ConnectedNfcTag(val blePeripheral: BLEPeripheral, private val tagUuid: String, val nfcType: ChipType) : NfcTag {

    /**
     * Set by connect() and cleared by close(). The controller also clears it when it replaces the
     * tag.
     */
    var connected: Boolean = false

    override fun isConnected(): Boolean {
        return connected
    }

    override fun close() {
        connected = false
    }

    override fun transceive(command: ByteArray): ByteArray {
        throw UnsupportedOperationException()
    }

    override fun setTimeout(timeOut: Int) {
        throw UnsupportedOperationException()
    }

    override fun connect() {
        connected = true
    }

    override fun getTagId(): String {
        return tagUuid
    }

}
