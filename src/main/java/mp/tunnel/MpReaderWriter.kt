package mp.tunnel

import ams.AmsException
import ch.evvarix.nfcapp.devcom.impl.MpOperation
import device.DeviceVersion
import eeprom.EepromData
import panasonic.PanasonicProtocolException
import java.io.IOException

/**
 * Provides interface to read and write NFC tags over NFC.
 */
interface MpReaderWriter {
    /**
     * Gets the NFC tag which it was connected to
     */
    val tag: NfcTag?

    /**
     * Establishes connection to the given NFC tag.
     *
     * @param nfcTag The NFC tag to which this communication object should be connected.
     * @throws PanasonicProtocolException Thrown if an error occurs
     */
    @Throws(PanasonicProtocolException::class)
    fun connect(nfcTag: NfcTag)

    /**
     * Reads version info from the device.
     *
     * @return the device version info, shall never be null
     */
    @Throws(IOException::class)
    fun readDeviceInfo(): DeviceVersion

    /**
     * Get the chip type of NFC tag which it is connected to
     * @return the chip type
     */
    val mpState: ChipType?

    /**
     * Reads the TLV data from the device.
     *
     * @throws MpTunnelException       when TLV data cannot be read
     * @throws UnsupportedTagException when the tag does not provide a NDEF record
     * @throws AmsException            when NDEF record could not be read
     */
    @Throws(MpTunnelException::class, UnsupportedTagException::class, AmsException::class)
    fun readTlvs(): PowerMode?

    /**
     * Executes the provided MP command by sending it to the device.
     *
     * @param mpCommand      the MP command to be executed
     * @param parameterBytes the command parameters
     * @param mode           MP error mode
     * @return The device responses (including the NFC processor answer code).
     * @throws MpProtocolException if the response has an error status
     * @throws IOException     if something went wrong during command execution
     */
    @Throws(IOException::class)
    fun executeMpCommand(mpCommand: MpOperation, parameterBytes: ByteArray, mode: MpMode): Response

    /**
     * Executes the given MP command with [MpMode.FAIL]
     * and returns the data part of the device response.
     *
     * @param mpCommand the MP command to be executed
     * @param parameterBytes     the command parameters
     * @return the data part of the device response
     * @throws MpProtocolException if the response has an error status
     * @throws IOException         if something went wrong during command execution
     */
    @Throws(IOException::class)
    fun executeMpCommandBytes(mpCommand: MpOperation, vararg parameterBytes: Byte): ByteArray {
        // Always uses MpMode.FAIL, so a protocol error is thrown rather than returned. That makes
        // returning only the data part sufficient.
        return executeMpCommand(mpCommand, parameterBytes, MpMode.FAIL).data
    }

    /**
     * Reads the whole EEPROM and returns the data.
     *
     * @return the whole EEPROM data
     */
    @Throws(IOException::class)
    fun readEeprom(): EepromData?

    /**
     * Writes back all EEPROM data which are different between `oldEepromData`
     * and `newEepromData`.
     *
     * @param oldEepromData the EEPROM data currently stored on the device
     * @param newEepromData the EEPROM data as it shall be persisted back to the device
     * @throws IOException if something went wrong during read/write operations
     */
    @Throws(IOException::class)
    fun writeEeprom(oldEepromData: EepromData?, newEepromData: EepromData)

    /**
     * Called at the beginning of an MP session to give the [MpReaderWriter] implementation an opportunity to perform some preparation steps.
     */
    fun onSessionStart() {
        // do nothing by default
    }

    /**
     * Checks if the NFC communication should be re-tried for certain cases when
     * executing an MP command.
     *
     * @return `true` if NFC communication should be retried
     */
    fun isRetryable(): Boolean {
        // By default NFC communication is never retried. Implementations override this to enable
        // retries.
        return false
    }

    /**
     * The main function that execute the MP requests
     * @param requests the list of MP requests
     * @param mode MP error mode
     * @return the list of MP response to the requests
     * @throws IOException if requests has error
     */
    @Throws(IOException::class)
    fun executeRequests(requests: List<MpRequest>, mode: MpMode): List<Response>
}
