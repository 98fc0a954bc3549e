/*
 * Runs PanasonicReader over an MpTunnel against a PanasonicFieldDevice. Before every test, the
 * device's NFC intent is resolved into a tag, which is connected and handed to the reader. The
 * device is built with a known serial number, EEPROM and a 15-byte datapoint in pool 0x0120, so
 * the tests can compare what the reader returns with what the device holds. Some tests first
 * change the device: power off, corrupt EEPROM, tunnel disabled, delayed answers or failing status
 * words. Each test then checks the reader's result, or the exception and code it throws.
 */
package panasonic

import ch.evvarix.nfcapp.devcom.impl.MpOperations
import eeprom.EepromData
import fielddevice.PanasonicFieldDevice
import mp.tunnel.EepromCrcException
import mp.tunnel.IntentTagResolver
import mp.tunnel.MpBusException
import mp.tunnel.MpMode
import mp.tunnel.MpProtocolException
import mp.tunnel.MpRequest
import mp.tunnel.MpTunnel
import mp.tunnel.MpTunnelResponsesException
import mp.tunnel.PowerMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanasonicReaderTest {
    /**
     * GET_SERIES_NO must return these seven bytes unchanged, here and in the delayed-answer and
     * host-error tests.
     */
    private val serial = byteArrayOf(0x4A, 0x8D.toByte(), 0x2B, 0x67, 7, 0xC8.toByte(), 42)
    private val device = PanasonicFieldDevice(byteArrayOf(0x11, 0x22, 0x33, 0x44), 1, 3, 0x0102, serial, byteArrayOf(1, 2, 3, 4, 5))
        .eeprom(10, 0x55, 0x66)
        .datapoint(0x0120, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15)
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh device
     * and reader, and no change made by one test reaches another.
     */
    private val reader = PanasonicReader(MpTunnel())

    @Before
    fun connect() {
        val tag = IntentTagResolver().resolveTag(device.nfcIntent())
        tag.connect()
        reader.connect(tag)
    }

    /**
     * Builds one GET_DATA carrying the pool id as two big-endian bytes (0x0120 gives 0x01, 0x20),
     * followed by GET_NEXT_BLOCK requests numbered 1 to blocks; blocks = 0 gives the GET_DATA
     * alone.
     */
    private fun poolRequests(poolId: Int, blocks: Int) =
        listOf(MpRequest(MpOperations.GET_DATA, byteArrayOf((poolId shr 8).toByte(), poolId.toByte()))) +
                (1..blocks).map { MpRequest(MpOperations.GET_NEXT_BLOCK, byteArrayOf(it.toByte())) }

    @Test
    fun readsProtocolVersionDeviceVersionEepromAndSerialNumber() {
        assertEquals(PowerMode.VERSION_1, reader.readTlvs())
        val version = reader.readDeviceInfo()
        assertEquals(3, version.dhv)
        assertArrayEquals(device.eeprom(), reader.readEeprom()!!.data)
        assertArrayEquals(serial, reader.executeMpCommandBytes(MpOperations.GET_SERIES_NO))
    }

    @Test
    fun writtenEepromIsStoredWithItsCrcAndReadBack() {
        val before = reader.readEeprom()!!
        val changed = before.data.also { it[20] = 0x7A }
        reader.writeEeprom(before, EepromData(changed, 52))

        assertEquals(0x7A.toByte(), device.eeprom()[20])
        // A fresh read throws EepromCrcException when the stored CRC does not match (see
        // eepromWithAWrongCrcIsRefused), so this also shows that the write stored a matching CRC.
        assertEquals(0x7A.toByte(), reader.readEeprom()!!.data[20])
    }

    @Test
    fun eepromWithAWrongCrcIsRefused() {
        device.corruptEeprom(30)
        assertThrows(EepromCrcException::class.java) { reader.readEeprom() }
    }

    @Test
    fun anUnpoweredDeviceAnswersNoTunnelReadAndIsReportedUnpowered() {
        device.setPowered(false)
        assertEquals(PowerMode.UNPOWERED, reader.readTlvs())
    }

    @Test
    fun aDatapointIsReadInBlocksAndWrittenBack() {
        // Three answers come back in request order: the GET_DATA answer, then blocks 1 and 2.
        val read = reader.executeRequests(poolRequests(0x0120, 2), MpMode.FAIL)!!
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 11), read[0].data)
        assertArrayEquals(byteArrayOf(5, 6, 7, 8, 9, 10, 11), read[1].data)
        assertArrayEquals(byteArrayOf(12, 13, 14, 15), read[2].data)

        reader.executeRequests(listOf(
            MpRequest(MpOperations.SET_DATA, byteArrayOf(0x01, 0x20, 9, 9, 9, 9)),
            MpRequest(MpOperations.SET_NEXT_BLOCK, byteArrayOf(1, 8, 8))), MpMode.FAIL)
        // SET_DATA replaced bytes 0 to 3 with 9s, and SET_NEXT_BLOCK with block number 1 replaced
        // bytes 4 and 5 with 8s; bytes 6 to 14 keep their values 7 to 15.
        assertArrayEquals(byteArrayOf(9, 9, 9, 9, 8, 8, 7, 8, 9, 10, 11, 12, 13, 14, 15), device.datapoint(0x0120))
    }

    @Test
    fun anMpErrorAbortsTheBatchWithTheAnswersSoFar() {
        // Pool 0x0999 is not on the device. The first GET_SERIES_NO is answered and the GET_DATA
        // fails, so the exception carries only that one answer; the GET_NEXT_BLOCK and the last
        // GET_SERIES_NO add none.
        val requests = listOf(MpRequest(MpOperations.GET_SERIES_NO, ByteArray(0))) + poolRequests(0x0999, 1) +
                MpRequest(MpOperations.GET_SERIES_NO, ByteArray(0))
        val e = assertThrows(MpTunnelResponsesException::class.java) { reader.executeRequests(requests, MpMode.FAIL) }
        assertEquals(1, e.mpResponses.size)
        // The MP error code sits two causes deep: the batch exception wraps an exception that
        // wraps the MpProtocolException.
        assertEquals(15, (e.cause!!.cause as MpProtocolException).errorCode)
    }

    @Test
    fun mpErrorAndProtocolErrorFramesCarryTheirCodes() {
        val unknownBlock = assertThrows(MpProtocolException::class.java) {
            // Block 9 is asked for with no GET_DATA before it, and the device answers with MP
            // error 17. Outside a batch, that arrives as a bare MpProtocolException.
            reader.executeMpCommand(MpOperations.GET_NEXT_BLOCK, byteArrayOf(9), MpMode.FAIL)
        }
        assertEquals(17, unknownBlock.errorCode)

        device.setTunnelEnabled(false)
        val locked = assertThrows(MpBusException::class.java) { reader.executeMpCommandBytes(MpOperations.GET_SERIES_NO) }
        assertEquals(6, locked.errorCode)
    }

    @Test
    fun aDelayedAnswerIsFetchedWithGetLastMpAnswer() {
        device.delayAnswers(1)
        assertArrayEquals(serial, reader.executeMpCommandBytes(MpOperations.GET_SERIES_NO))
    }

    @Test
    fun noResponseFromHostIsRetriedThreeTimes() {
        device.failNext(2, PanasonicFieldDevice.SW_NO_RESPONSE_FROM_HOST)
        // Two failures in a row still end in an answer, but three fail the call, so the reader
        // makes at most three attempts.
        assertEquals(3, reader.readDeviceInfo().dhv)

        device.failNext(3, PanasonicFieldDevice.SW_NO_RESPONSE_FROM_HOST)
        val e = assertThrows(PanasonicProtocolException::class.java) { reader.readDeviceInfo() }
        assertEquals(StatusWord.NO_RESPONSE_FROM_HOST, e.status)
    }

    @Test
    fun aHostErrorClearsTheTunnelAndRetriesTheCommandOnce() {
        device.failNext(1, PanasonicFieldDevice.SW_HOST_ERROR)
        assertArrayEquals(serial, reader.executeMpCommandBytes(MpOperations.GET_SERIES_NO))
    }

    @Test
    fun errorStatusWordsAndUnknownOnesAreRefused() {
        // 0x6D00 is the ISO 7816 status word for an instruction that is not supported; 0x1234
        // matches no known status word and must still be refused.
        device.failNext(1, 0x6D00)
        assertEquals(StatusWord.INVALID_INS,
            assertThrows(PanasonicProtocolException::class.java) { reader.readDeviceInfo() }.status)

        device.failNext(1, 0x1234)
        assertThrows(PanasonicProtocolException::class.java) { reader.readDeviceInfo() }
    }
}
