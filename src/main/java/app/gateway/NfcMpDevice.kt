/*
 * Drives one connected NFC tag over Bluetooth. It routes EEPROM and version work to a chip
 * delegate and sends MP commands through the tag's BLE peripheral. connect must run first: it
 * stores the tag and builds the delegate, and every other member except mpState reads those
 * late-initialized fields. The tunnel status is fetched by checkStatus the first time it is needed
 * and then kept, so later payload-limit lookups reuse it. IOExceptions from the peripheral are
 * logged and rethrown unchanged.
 */
package app.gateway

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral
import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.evvarix.nfcapp.devcom.impl.MpOperations
import ch.ergon.android.util.AppLog
import com.google.common.util.concurrent.Uninterruptibles
import mp.tunnel.ChipType
import mp.tunnel.DeviceStatus
import mp.tunnel.MpMode
import mp.tunnel.MpReaderWriter
import mp.tunnel.MpRequest
import mp.tunnel.NfcTag
import mp.tunnel.PowerMode
import mp.tunnel.Response
import mp.tunnel.StatusProvider
import eeprom.EepromData
import device.DeviceVersion
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.TimeSource

class NfcMpDevice(private val chipDelegateFactory: ChipDelegateFactory) : MpReaderWriter, StatusProvider {

    companion object {
        private val LOG: AppLog.TagLogger = AppLog.TagLogger(NfcMpDevice::class.java)
    }

    private lateinit var targetNfcTag: ConnectedNfcTag
    private lateinit var nfcChipDelegate: NfcChipDelegate
    /**
     * Holds the result of the last checkStatus call. It is null until the first call and is then
     * reused by getTunnelCheckResult.
     */
    private var tunnelCheckResult: DeviceStatus? = null

    private fun getTunnelCheckResult(): DeviceStatus {
        return tunnelCheckResult ?: checkStatus()
    }

    private fun getPeripheral(): BLEPeripheral {
        return tag.blePeripheral
    }

    override fun readDeviceInfo(): DeviceVersion {
        val start: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
        val deviceVersion: DeviceVersion = nfcChipDelegate.readDeviceVersion()
        val elapsed: Duration = start.elapsedNow()
        LOG.debug("Reading device version from EEPROM took %s ms", elapsed.inWholeMilliseconds)
        return deviceVersion
    }

    override fun isRetryable(): Boolean {
        return nfcChipDelegate.isReady()
    }

    override fun onSessionStart() {
        nfcChipDelegate.reset()
    }

    override fun checkStatus(): DeviceStatus {
        LOG.debug("Testing MP tunnel state")
        // sleepUninterruptibly keeps waiting if the thread is interrupted and restores the
        // interrupt flag once the half second has passed.
        Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS)
        val mpCommand: MpOperation = MpOperations.GET_SERIES_NO
        // A GET_SERIES_NO command, encoded by the current delegate, is the payload sent to probe
        // the tunnel.
        val bs: ByteArray = nfcChipDelegate.buildMpCommandBytes(mpCommand)
        val bs1: ByteArray = getPeripheral().testMpTunnelState(bs)
        // A parse failure surfaces as an IOException from the parser before this assignment, so
        // any status cached earlier stays in place.
        tunnelCheckResult = TlvResultParser.parseMpTunnelState(bs1)
        LOG.debug("Completed testing MP tunnel state")
        return tunnelCheckResult!!
    }

    override fun executeRequests(requests: List<MpRequest>, mode: MpMode): List<Response> {
        // Batching happens outside the try block, so encoding errors thrown by the delegate are
        // not logged here.
        val iterable: Iterable<List<ByteArray>> = MpCommandBatcher(nfcChipDelegate).batchRequests(requests)
        val list = ArrayList<ByteArray?>()
        try {
            // When no status is cached yet, resolving the payload limit first runs checkStatus,
            // including its 500 ms wait.
            val maxPayload: Short = nfcChipDelegate.getMaxMpPayload(getTunnelCheckResult())
            // Communication is initialized once per call. Each batch is then sent in order, and
            // its answers are appended in that same order.
            getPeripheral().initializeNfcCommunication()
            for (list1 in iterable) {
                val list2: List<ByteArray?> = getPeripheral().invokeMPCommands(list1, maxPayload)
                list += list2
            }
        } catch (e: IOException) {
            LOG.warn("Error while invoking MP command over bluetooth: %s", e.message)
            throw e
        }
        // Answers are matched to requests only by count. For example, 5 requests that return 4
        // answers fail here, while equal counts are paired by position.
        if (list.size != requests.size) {
            val s: String = java.lang.String.format(
                Locale.US,
                "Received non-matching number of MP answers over Bluetooth (%d requests, %d answers)",
                *arrayOf<Any>(requests.size, list.size)
            )
            throw IOException(s)
        }
        val responses: MutableList<Response> = ArrayList(list.size)
        for (bs: ByteArray? in list) {
            // A null answer in a list whose count matches throws NullPointerException here instead
            // of producing an empty response.
            responses.add(Response.ofData(bs!!))
        }
        return responses
    }

    override fun writeEeprom(oldEepromData: EepromData?, newEepromData: EepromData) {
        val start: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
        nfcChipDelegate.writeEeprom(oldEepromData, newEepromData)
        val elapsed: Duration = start.elapsedNow()
        LOG.debug("Writing EEPROM data took %s ms", elapsed.inWholeMilliseconds)
    }

    override fun readTlvs(): PowerMode {
        // Always throws, whatever tag is connected.
        throw UnsupportedOperationException("queryNfcProtocolVersion is not supported. Method testMpTunnelState can be used to check the state of the MP tunnel.")
    }

    override fun connect(nfcTag: NfcTag) {
        // Throws ClassCastException if the tag is not a ConnectedNfcTag. A tunnel status cached
        // from an earlier connection is kept.
        targetNfcTag = nfcTag as ConnectedNfcTag
        nfcChipDelegate = chipDelegateFactory.createChipDelegate(tag)
    }

    override val tag: ConnectedNfcTag
        get() = targetNfcTag

    override fun executeMpCommand(mpCommand: MpOperation, parameterBytes: ByteArray, mode: MpMode): Response {
        val bs: ByteArray = nfcChipDelegate.buildMpCommandBytes(mpCommand, *parameterBytes)
        try {
            val peripheral = getPeripheral()
            val list: List<ByteArray> = listOf(bs)
            // Sends a batch with a single command and takes the first answer, with no
            // initializeNfcCommunication call on this path. Unlike executeRequests, a null answer
            // becomes an empty response.
            val bs1: ByteArray? = peripheral.invokeMPCommands(list, nfcChipDelegate.getMaxMpPayload(getTunnelCheckResult()))[0] as ByteArray?
            return Response.ofData(bs1 ?: ByteArray(0))
        } catch (e: IOException) {
            LOG.warn("Error while invoking MP command over bluetooth: %s", e.message)
            throw e
        }
    }

    override fun readEeprom(): EepromData {
        val start: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
        val eepromData: EepromData = nfcChipDelegate.readEeprom()
        val elapsed: Duration = start.elapsedNow()
        LOG.debug("Reading EEPROM data took %s ms", elapsed.inWholeMilliseconds)
        return eepromData
    }

    override val mpState: ChipType?
        get() = if (::targetNfcTag.isInitialized) targetNfcTag.nfcType else null
}
