/*
 * Drives a device over NFC through an AMS chip, both by reading and writing its memory blocks
 * directly and by tunnelling MP commands through a transparent window of four blocks starting at
 * 0xFC. After connect stores the tag, readDeviceInfo walks the NDEF header from block 3, checks
 * its CRC and records where the device data space starts and how large it is; readEeprom and
 * writeEeprom run it first while that offset is still zero. Tunnelled commands write a zero-padded
 * 16-byte request into blocks 0xFC..0xFF, poll the answer block until it reports ready, and then
 * clear the response buffer. Batched requests go to the injected MpTunnel, which is handed this
 * object to call back into.
 */
package ams

import android.nfc.TagLostException
import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.ByteUtils
import ch.ergon.android.util.Stopwatch
import com.google.common.base.Preconditions
import com.google.common.base.Throwables
import com.google.common.io.BaseEncoding
import com.google.common.primitives.Bytes
import com.google.common.util.concurrent.Uninterruptibles
import device.DeviceVersion
import eeprom.EepromData
import mp.tunnel.ChipType
import mp.tunnel.Crc32Util
import mp.tunnel.MpTunnelResponsesException
import mp.tunnel.MpBusException
import mp.tunnel.MpMode
import mp.tunnel.MpProtocolException
import mp.tunnel.MpReaderWriter
import mp.tunnel.MpRequest
import mp.tunnel.MpTunnel
import mp.tunnel.MpTunnelCodec
import mp.tunnel.MpTunnelException
import mp.tunnel.MpTunnelFailureException
import mp.tunnel.NfcTag
import mp.tunnel.PowerMode
import mp.tunnel.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.TimeUnit

/*
 * Communicates with a device over NFC using the AMS transparent mode.
 *
 * This class is not thread-safe - only a single thread can perform communication at the same
 * time.
 */
@Suppress("ThrowsCount")
class AmsDevice(private val mpBatchInvoker: MpTunnel) : MpReaderWriter {

    /**
     * Set by connect; every block access checks it is non-null before use.
     */
    private var nfcTag: NfcTag? = null

    /**
     * Always reports ChipType.AMS, whatever tag is connected.
     */
    override val mpState: ChipType
        get() = tagType

    override fun connect(nfcTag: NfcTag) {
        // Zeroing the data offset and size first makes the next EEPROM access re-read the header
        // of the new tag instead of reusing the layout of the previous one.
        resetState()
        this.nfcTag = nfcTag
        tag!!.setTimeout(TRANSCEIVE_TIMEOUT_MS)
    }

    override val tag: NfcTag?
        get() = nfcTag

    /**
     * The answer is read from block 0xFC, the same block the first command bytes are written to,
     * as one 16-byte read with no retry.
     */
    private fun readTransparentAnswer() =
        executeInstruction(AmsInstruction.read(TRANSPARENT_ANSWER_BLOCK))

    /**
     * Reads back a single block from the device.
     *
     * @param blockNumber int  block number to read from
     * @return byte[] of 4 bytes
     */
    @Throws(AmsException::class)
    private fun readBackBlock(blockNumber: Int) : ByteArray {
        // Reads return 16 bytes starting at a block number, so the block is read as part of the
        // aligned group of four and sliced; for block 0x2E, boundary is 2, the read starts at 0x2C
        // and bytes 8 to 12 are returned.
        val boundary = blockNumber % 4

        // Blocks below 0xFC count as user memory and get a 100 ms wait; the transparent blocks are
        // read back immediately.
        if (isUserBlock(blockNumber)) {
            // wait before reading back a user block
            Uninterruptibles.sleepUninterruptibly(READBACK_WAIT.toLong(), TimeUnit.MILLISECONDS)
        }

        log.debug("Reading back block 0x%02X upon exception or receiving empty response array", blockNumber)

        // Read without retry, so a failed read surfaces at once as an exception from readBlock.
        return readBlock(blockNumber - boundary, RetryMode.WITHOUT_RETRY).copyOfRange(boundary * 4, (boundary + 1) * 4)
    }


    @Throws(AmsException::class)
    private fun readBlock(startBlock: Int, retryMode: RetryMode): ByteArray {
        // Blocks above 0xFC are rejected; 0xFC itself is allowed, so the transparent window can be
        // read as one 16-byte chunk.
        Preconditions.checkArgument(
            startBlock <= TRANSPARENT_START_BLOCK,
            "Not allowed to read after transparent start block (0x%x < 0x%x)",
            startBlock,
            TRANSPARENT_START_BLOCK
        )

        log.debug(String.format("Reading AMS block 0x%02X", startBlock))
        val instruction = AmsInstruction.read(startBlock.toByte())

        val bs = if (retryMode == RetryMode.WITH_RETRY) {
            executeWithRetry(instruction)
        } else {
            executeInstruction(instruction)
        }
        // Any answer that is not exactly 16 bytes, including a one-byte reply, is turned into an
        // AmsException so callers always get a full chunk.
        if (bs == null || bs.size != 16) {
            log.debug("Error read returns only %s bytes", bs?.size ?: "no")
            throw AmsException("Read block from " + Integer.toHexString(startBlock) + " failed!")
        }
        return bs
    }


    @Throws(IOException::class)
    private fun readNdefHeader(): NdefHeader {
        // Collects every 16-byte chunk read from block 3 onward, so offsets into the result are
        // relative to block 3.
        val bos = ByteArrayOutputStream()
        var foundFlag = false
        var terminatorBlock = 0
        var terminatorIdx = 0
        var currentBlock = FIRST_NDEF_HEADER_BLOCK
        var loopCount = 0
        log.debug("Reading NDEF header and device version information starting at block 0x%02X", FIRST_NDEF_HEADER_BLOCK)
        do {
            // executeWithRetry throws on failure rather than returning null, so the elvis branch
            // only guards the nullable type.
            val data = executeWithRetry(AmsInstruction.read(currentBlock.toByte())) ?: throw AmsException("NDEF header read failed") // we need to repeat this on error

            bos.write(data)

            // search terminator
            val idx = Bytes.indexOf(data, NDEF_TERMINATOR)
            // idx is relative to the chunk just read; a later match in a following chunk replaces
            // it, but the loop ends on the first chunk that contains the terminator byte.
            if (idx >= 0) {
                terminatorBlock = currentBlock
                terminatorIdx = idx
                foundFlag = true
            }
            // After more than 20 chunk reads the structure is rejected, which bounds the walk when
            // no terminator is present.
            if (++loopCount > MAX_NDEF_BLOCKS) {
                throw AmsException("NDEF structure invalid!")
            }
            // Each read covers four blocks, so the next read starts four blocks further on.
            currentBlock += NDEF_HEADER_BLOCK_INC

        } while (!foundFlag)

        // we need to read one additional block
        val data = executeWithRetry(AmsInstruction.read(currentBlock.toByte())) ?: throw AmsException("NDEF header read failed") // we need to repeat this on error

        // The extra chunk makes sure the bytes after the terminator, which readDeviceInfo parses,
        // are present in the buffer.
        bos.write(data)
        // Converts the terminator byte index into the block and offset of the byte right after it;
        // for idx 6 in the chunk from block 7 this gives block 8 and offset 3, while idx 3 gives
        // block 8 with offset 0 because the next byte starts a new block.
        var blockNumber =  terminatorBlock + terminatorIdx / BLOCK_SIZE
        val bytesToSkip = terminatorIdx % BLOCK_SIZE + 1
        var byteOffset = 0
        if (bytesToSkip == 4) {
            blockNumber++
        }
        else {
            byteOffset = bytesToSkip
        }

        return NdefHeader(ByteBuffer.wrap(bos.toByteArray()), blockNumber, byteOffset)
    }


    /**
     * clears the response buffer only if not already empty.
     *
     * @param data byte[] containing the last read answer block
     */
    private fun clearResponseBuffer(data: ByteArray?) {
        try {
            // A null or short answer does not count as showing the clear flag, so the clear block
            // is written in that case too.
            if (!isClearResponse(data)) {
                clearTransparentMode()
            }
        } catch (e: IOException) {
            // just log exception on clear buffer
            log.debug("Ignoring exception on clear buffer command (%s)", describeException(e))
        }
    }

    @Throws(MpTunnelException::class, AmsException::class)
    private fun writeBlock(blockNumber: Int, data: ByteArray, pos: Int, checkMode: CheckMode) {
        // Only four bytes from pos are written, so callers pass the full buffer and step pos by
        // four.
        Preconditions.checkState(nfcTag != null, "No nfc tag has been set")
        val block = data.copyOfRange(pos, pos + 4)
        log.debug("Writing block 0x%02X (%s)", blockNumber, hexEncoding.encode(block))
        val instruction = AmsInstruction.write(blockNumber.toByte(), 0, block)

        var resp: ByteArray?
        try {
            resp = instruction.execute(tag!!)
        } catch (e: MpTunnelException) {
            // Only data-comparison writes tolerate a transport failure; the other modes rethrow
            // it.
            if (checkMode == CheckMode.WITH_DATA_COMPARISON) {
                // the write may still have succeeded, so the outcome is verified by reading back
                log.debug("Write seems to have failed (%s). Actual outcome is verified by reading back data.",
                        describeException(e))
                writeAnswerFailed(blockNumber, checkMode, block, null)
            } else {
                throw e
            }
            // The readback path above has either confirmed the data or thrown, so there is no
            // response to evaluate.
            return
        }
        writeAnswerFailed(blockNumber, checkMode, block, resp)
    }

    /**
     * Despite the name, this returns normally on success and throws AmsException on failure.
     */
    private fun writeAnswerFailed(blockNumber: Int, checkMode: CheckMode, block: ByteArray, resp: ByteArray?) {
        // A non-empty answer, or any answer in WITHOUT_READBACK mode, must be exactly the single
        // byte 0x0A; a null or empty answer in the other modes falls through to a readback
        // instead.
        if (resp != null && resp.isNotEmpty() || checkMode == CheckMode.WITHOUT_READBACK) {
            if (resp == null || resp.size != 1 || resp[0] != 0xa.toByte()) {
                throw AmsException(
                    "Writing block 0x%02X failed with answer %s (no readback performed)",
                    blockNumber,
                    if (resp != null) "0x" + hexEncoding.encode(resp) else "null"
                )
            }
        } else {
            // In WITHOUT_DATA_COMPARISON mode the readback still runs, so a failing read still
            // raises, but its contents are not compared.
            val check = readBackBlock(blockNumber)
            if (checkMode == CheckMode.WITH_DATA_COMPARISON) {
                if (!Arrays.equals(check, block)) {
                    throw AmsException(
                        "Writing block 0x%02X failed after readback", blockNumber
                    )
                }
            }
        }
    }

    @Throws(MpTunnelException::class, AmsException::class)
    private fun clearTransparentMode() {
        log.debug("Clearing transparent mode on device")
        // Writes four zero bytes to block 0xFF, which is also the last block of the command
        // window, without comparing data on readback.
        writeBlock(TRANSPARENT_CLEAR_BLOCK, clearBlockData, 0, CheckMode.WITHOUT_DATA_COMPARISON)
    }

    @Throws(MpTunnelException::class, AmsException::class)
    private fun sendTransparentCommand(mpCommandBytes: ByteArray) {
        // 16 bytes, the four command blocks; unused bytes stay zero.
        val mpCommand = ByteBuffer.allocate(BLOCK_SIZE * 4) // padded by zeroes

        // A command longer than 16 bytes cannot fit in the window and is rejected before anything
        // is written.
        if (mpCommandBytes.size > mpCommand.capacity()) {
            throw IllegalArgumentException("Too many parameters! " + mpCommandBytes.size)
        }

        mpCommand.put(mpCommandBytes)

        log.debug("Invoking transparent request 0x%s", hexEncoding.encode(mpCommandBytes))

        // Writes blocks 0xFC to 0xFF in order, four bytes each.
        for (i in 0..3) {
            writeBlock(
                    TRANSPARENT_START_BLOCK + i, mpCommand.array(), i * 4, CheckMode.WITHOUT_DATA_COMPARISON)
        }
    }


    /**
     * Reads the NDEF header, verifies its checksum and parses the device descriptor version header
     * that follows it.
     *
     * @return DeviceVersion read from the device
     * @throws IOException throws in case of bad NDEF header
     */

    @Throws(IOException::class)
    override fun readDeviceInfo(): DeviceVersion {
        // The buffer starts at block 3, so addresses below subtract that base; with the header
        // byte at block 8 offset 3, addr is 3 + 4 * 5 = 23.
        val header = readNdefHeader()
        val buf = header.ndefHeaderBytes
        // Compute the address of the protocol version byte within the read NDEF header bytes.
        var addr = header.nfcProtocolHeaderByteOffset + BLOCK_SIZE * (header.nfcProtocolHeaderBlockNumber - FIRST_NDEF_HEADER_BLOCK)
        val ptl = buf[addr] // protocol version
        val dcv = buf[addr + 1] // device descriptor version
        // Padding aligns the end of the common TLV and the two version bytes to four bytes; for
        // addr 23 this is 29 mod 4 = 1, giving a pad of 3. Block 3 begins at byte 12, a multiple
        // of four, so buffer-relative and absolute alignment agree.
        val padLength = (addr + CT_COMMON_TLV_LENGTH + DEVICE_TLV_VERSION_LENGTH).rem(BLOCK_SIZE)
        val pad = // pad: add pad bytes up to 32bit alignment
                if (padLength != 0)
                    BLOCK_SIZE - padLength
                else
                    0
        // The CRC check runs before any value derived from the header is stored, so a corrupt
        // header leaves dataOffset unchanged.
        updateNdefChecksum(buf, addr, pad)
        // Compute the address of the first DDV bytes
        addr += CT_COMMON_TLV_LENGTH + DEVICE_TLV_VERSION_LENGTH + pad

        // Compute the address of the serialized data, when saved in memory
        val tlvAddress = header.nfcProtocolHeaderBlockNumber * BLOCK_SIZE + header.nfcProtocolHeaderByteOffset + CT_COMMON_TLV_LENGTH + DEVICE_TLV_VERSION_LENGTH + pad
        // For the example, 8 * 4 + 3 + 4 + 2 + 3 = 44, a multiple of four; readEeprom and
        // writeEeprom divide this by four to get a block number, so a misaligned value is
        // rejected.
        if (tlvAddress % BLOCK_SIZE != 0) {
            throw AmsException("DDV header address not aligned to block size!")
        }
        // A non-zero value here marks the layout as known for readEeprom and writeEeprom.
        dataOffset = tlvAddress
        return parseDdvHeader(buf, addr, ptl.toInt(), dcv.toInt())
    }


    private fun sendMpCommand(transparentCommandBytes: ByteArray, mode: MpMode): Response {
        sendTransparentCommand(transparentCommandBytes)

        // timer limits the whole exchange to 7000 ms; delayTimer limits how long answers may stay
        // not ready, measured from the first command or from the last delayed poll.
        val timer = Stopwatch.createStarted()
        val delayTimer = Stopwatch.createStarted()

        var transparentAnswerBytes: ByteArray? = null

        try {
            while (true) {
                Uninterruptibles.sleepUninterruptibly(AMS_SLEEP_POLL_MS.toLong(), TimeUnit.MILLISECONDS)

                transparentAnswerBytes = readTransparentAnswer()

                // Only a non-empty answer with the ready bit set is interpreted; anything else
                // falls to the short timeout check below.
                if (!MpTunnelCodec.isEmptyAnswer(transparentAnswerBytes) && isReady(transparentAnswerBytes)) {
                    val type = MpTunnelCodec.answerType(transparentAnswerBytes)
                    log.debug("Got answer. Type = %s", type)

                    when (type) {
                        MpTunnelCodec.MP_COMMAND -> {
                            // This answer type means no result yet, so polling continues until the
                            // overall limit.
                            if (timer.elapsed(TimeUnit.MILLISECONDS) > MP_ANSWER_TIMEOUT_MS) {
                                throw AmsException("Timeout on MP Response")
                            }
                            continue
                        }
                        MpTunnelCodec.MP_ANSWER -> return MpTunnelCodec.parseResponse(transparentAnswerBytes, mode)
                        MpTunnelCodec.MP_ANSWER_DELAYED -> {
                            // The delayed case clears the buffer, then writes the delayed poll
                            // command and keeps polling for its answer.
                            clearTransparentMode()
                            log.debug("Got delayed answer.")
                            if (timer.elapsed(TimeUnit.MILLISECONDS) > MP_ANSWER_TIMEOUT_MS) {
                                throw AmsException("Timeout on MP Delayed Response")
                            }
                            // poll for the delayed answer
                            val delayedReadPollBytes = MpTunnelCodec.delayedPollCommand()
                            sendTransparentCommand(delayedReadPollBytes)
                            // reset for next delayed poll cycle (if any)
                            delayTimer.reset().start()
                            continue
                        }
                        MpTunnelCodec.MP_ANSWER_ERROR -> {
                            val errorCode = MpTunnelCodec.errorCode(transparentAnswerBytes)
                            throw MpProtocolException.fromCode(errorCode)
                        }
                        MpTunnelCodec.PROTOCOL_ERROR -> {
                            val errorCode = MpTunnelCodec.protocolErrorCode(transparentAnswerBytes)
                            throw MpBusException.fromErrorCode(errorCode)
                        }
                        else -> throw MpBusException.fromUnsupportedAnswerType(type)
                    }
                }
                // This check is reached only for not-ready or empty answers, since every ready
                // answer returns, throws or continues above.
                if (delayTimer.elapsed(TimeUnit.MILLISECONDS) > FREE_LINK_TIMEOUT_MS) {
                    throw AmsException("Timeout on Transparent Response")
                }
            }
        } finally {
            // Runs on success and failure alike, passing the last answer so clearing is skipped
            // when that answer already shows the clear flag.
            clearResponseBuffer(transparentAnswerBytes)
        }
    }

    @Throws(MpTunnelResponsesException::class)
    override fun executeRequests(requests: List<MpRequest>, mode: MpMode): List<Response> {
        // The tunnel receives this instance and issues the individual commands through it.
        return mpBatchInvoker.sendRequests(requests, mode, this)
    }

    @Throws(MpProtocolException::class)
    override fun executeMpCommand(mpCommand: MpOperation, parameterBytes: ByteArray, mode: MpMode): Response {
        // Encoded once and reused unchanged for every attempt.
        val transparentCommandBytes = MpTunnelCodec.encodeMpCommand(mpCommand, *parameterBytes)
        var attempt = 1
        while (true) {
            try {
                log.debug("Invoking NFC command for MP command %s (retry %d/%d)",
                        mpCommand.symbolicName, attempt, MAX_COMMAND_ATTEMPTS)
                return MpProtocolException.execute(mpCommand) {
                    sendMpCommand(transparentCommandBytes, mode)
                }
            } catch (e: IOException) {
                log.debug("Retry %d/%d of NFC command for MP command %s has failed: %s",
                        attempt, MAX_COMMAND_ATTEMPTS, mpCommand.symbolicName, e)
                // no further attempts after the last one or on a tunnel failure
                if (attempt >= MAX_COMMAND_ATTEMPTS || e is MpTunnelFailureException) {
                    throw e
                }
                // Waits one second between attempts.
                Uninterruptibles.sleepUninterruptibly(COMMAND_RETRY_WAIT_MS, TimeUnit.MILLISECONDS)
                attempt++
            }
        }
    }

    /**
     * True once the data offset has been read from the device header.
     */
    private val hasDataOffset: Boolean
        get() = dataOffset != 0


    @Throws(IOException::class)
    override fun readEeprom(): EepromData {
        // Loads the data offset and size from the header on first use after connect.
        if (!hasDataOffset) {
            readDeviceInfo()
        }

        val startBlock = dataOffset / BLOCK_SIZE
        val size = dataSize
        // Rounds up to whole 16-byte reads; a size of 68 gives 5 reads, the last copying only 4
        // bytes.
        val blocksToRead = (size + 15) / 16 // Read 16 bytes at a time

        val data = ByteArray(size)

        for (i in 0 until blocksToRead) {
            // Each read starts four blocks after the previous one because each returns 16 bytes.
            val dataReadChunk = readBlock((startBlock + i * 4).toByte().toInt(), RetryMode.WITH_RETRY)
            val from = i * 16
            System
                .arraycopy(dataReadChunk, 0, data, from, if (from + 16 > size) size - from else 16)
        }

        // The last four bytes hold the checksum; for 64 bytes the CRC starts at index 60 and
        // length 59 is passed.
        val crcStartIndex = data.size - CRC_SIZE
        val crcCalcLength = data.size - CRC_SIZE - 1
        Crc32Util.verifyCrc(data, crcStartIndex, 0, crcCalcLength)

        return EepromData(data)
    }

    @Throws(IOException::class)
    override fun writeEeprom(oldEepromData: EepromData?, newEepromData: EepromData) {

        if (!hasDataOffset) {
            readDeviceInfo()
        }

        val oldData = oldEepromData?.data ?: ByteArray(0)
        val newData = newEepromData.data
        val size = dataSize

        // The new data must fill the data space exactly, which also makes the CRC position match
        // the layout read from the device.
        Preconditions.checkArgument(newData.size == size,
                "Length of new device data (%s) is not equal to data space (%s)", newData.size, size)

        val startBlock = dataOffset / BLOCK_SIZE

        // Update Crc
        if (oldData.size >= dataSize) {
            Crc32Util.writeCrc(oldData, oldData.size - CRC_SIZE, 0,
                    oldData.size - CRC_SIZE - 1)
        }
        Crc32Util.writeCrc(newData, newData.size - CRC_SIZE, 0,
                newData.size - CRC_SIZE - 1)

        // Writes go block by block, four bytes each, starting at the block derived from
        // dataOffset.
        val blocksToWrite = newData.size / BLOCK_SIZE
        log.debug("Writing data to EEPROM (%d blocks starting at block 0x%02X)", blocksToWrite, startBlock)

        // Short sleep before writing.
        Uninterruptibles.sleepUninterruptibly(AMS_WRITE_EEPROM_WAIT_MS, TimeUnit.MILLISECONDS)

        var writes = 0

        for (i in 0 until blocksToWrite) {
            val blockNumber = startBlock + i
            val pos = i * BLOCK_SIZE

            // Blocks whose bytes match the old data are skipped, so only changed blocks are
            // written.
            if (ByteUtils.rangeEquals(oldData, newData, pos, BLOCK_SIZE)) {
                log.debug("Not writing unchanged block 0x%02X", blockNumber)
            } else {
                try {
                    // On an IOException for the first written block we retry once.
                    writeBlock(blockNumber, newData, pos, CheckMode.WITH_DATA_COMPARISON)
                } catch (e: IOException) {
                    // Only a failure on the first block actually written gets a second attempt;
                    // later failures propagate at once.
                    if (writes > 0) {
                        throw e
                    }
                    log.debug("First write to EEPROM has failed (%s), which is expected for unpowered actuators. Retrying once.",
                            describeException(e))
                    writeBlock(blockNumber, newData, pos, CheckMode.WITH_DATA_COMPARISON)
                }
                writes++
            }
        }

        log.debug("Wrote %d blocks", writes)
    }

    @Throws(MpTunnelException::class, AmsException::class)
    override fun readTlvs(): PowerMode {
        log.debug("Querying NFC protocol version")
        try {
            // readTlvs only adds logging around the protocol version query and rethrows the same
            // exception.
            return readProtocolVersion()
        } catch(e: IOException) {
            log.debug("Protocol version query failed (%s)", describeException(e))
            throw e
        }
    }


    /**
     * Holds the header bytes read from block 3 together with the block and byte offset of the byte
     * after the NDEF terminator.
     */
    private data class NdefHeader(
        val ndefHeaderBytes: ByteBuffer,
        val nfcProtocolHeaderBlockNumber: Int,
        val nfcProtocolHeaderByteOffset: Int
    )

    /**
     * Shows the root cause class and message, used in log lines for swallowed or retried errors.
     */
    private fun describeException(e: Exception): String =
        Throwables.getRootCause(e).let { String.format("%s / %s", it.javaClass.simpleName, it.message) }

    /**
     * Parses the device descriptor version header and stores the size of the data space.
     *
     * @param buf contains the read NDEF header bytes
     * @param startIndex  index of the device descriptor version header in buf
     * @return DeviceVersion with the protocol version, device header version and data start address
     */
    private fun parseDdvHeader(buf: ByteBuffer, startIndex: Int, protocolVersion: Int, deviceVersion: Int): DeviceVersion {
        // 24-bit data start address followed by the data block count
        var addr = startIndex
        // The first byte forms the top eight bits of the 24-bit address; a big-endian short
        // supplies the rest, so bytes 01 02 03 give 0x010203.
        var token = buf[addr].toInt() and 0xFF
        token = token shl (2 * BYTE_SIZE)
        addr++
        val addressStart =
            token + (buf.getShort(addr).toInt() and 0xFFFF)

        addr += 2
        val dataBlockCount = buf[addr].toInt() and 0xFF

        // The stored count is one less than the number of four-byte blocks; a count of 15 gives a
        // 64-byte data space.
        dataSize = (dataBlockCount + 1) * BLOCK_SIZE
        // addressStart is returned to the caller, while dataOffset comes from the header position
        // computed in readDeviceInfo.
        return DeviceVersion(protocolVersion, deviceVersion, addressStart)
    }

    @Throws(MpTunnelException::class, AmsException::class)
    private fun readProtocolVersion(): PowerMode {
        var transparentAnswerBytes: ByteArray? = null

        try {
            sendTransparentCommand(queryCommandBytes)

            // do not start the watchdog before sending the tunnel request
            val timer = Stopwatch.createStarted()

            do {
                Uninterruptibles.sleepUninterruptibly(PROTOCOL_VERSION_POLL_MS.toLong(), TimeUnit.MILLISECONDS)
                transparentAnswerBytes = readTransparentAnswer()

                // An answer counts as not ready if it is not 16 bytes, its first byte is zero, or
                // its ready bit is clear.
                val notReady = transparentAnswerBytes.size != 16 || transparentAnswerBytes[0].toInt() == 0 || !isReady(transparentAnswerBytes)
                if (notReady
                    && timer.elapsed(TimeUnit.MILLISECONDS) > READPS_ATTEMPT_TIMEOUT_MS) {
                    log.debug("Timeout on transparent response from device to NFC protocol version query. The device seems to be unpowered.")
                    return PowerMode.UNPOWERED
                }
                if (notReady) {
                    continue
                }
                val ptl = transparentAnswerBytes[0]
                // Bytes are signed in Kotlin, so only values 0x01 to 0x7F are mapped to a
                // PowerMode here.
                return if (ptl > 0) {
                    // log protocol version
                    val mode = PowerMode.fromProtocolVersion(ptl)
                    log.debug("Received Protocol Version byte %s -> %s", ptl, mode)
                    mode
                } else {
                    continue
                }
            } while (true)
        } finally {
            // Clears the transparent buffer on every exit, including the unpowered return.
            clearResponseBuffer(transparentAnswerBytes)
        }
    }

    private fun updateNdefChecksum(data: ByteBuffer, startIndex: Int, pad: Int) {
        // The checksum follows the two version bytes and the padding; for addr 23 and pad 3 it
        // starts at index 28, and 27 is passed as the length.
        val crcStartIndex = startIndex + DEVICE_TLV_VERSION_LENGTH + pad
        val crcCalcLength = crcStartIndex - 1
        Crc32Util.verifyCrc(data.array(), crcStartIndex, 0, crcCalcLength)
    }

    private fun resetState() {
        dataOffset = 0
        dataSize = dataOffset
    }


    /**
     * A single transceive with no retry; any exception reaches the caller.
     */
    private fun executeInstruction(instruction: AmsInstruction): ByteArray {
        Preconditions.checkState(nfcTag != null, "No nfc tag has been set")
        log.debug("Invoking %s", instruction)
        return instruction.execute(tag!!)
    }

    private fun executeWithRetry(instruction: AmsInstruction): ByteArray? {
        Preconditions.checkState(nfcTag != null, "No nfc tag has been set")
        // Five attempts in total; a tag-lost cause ends the loop at once, and a one-byte answer
        // counts as a failed attempt.
        var remainingRetries = 5

        var data: ByteArray? = null
        var error: Throwable? = null
        do {
            try {
                data = executeInstruction(instruction)
            } catch (e: IOException) {
                // Catch errors if the NFC tag has been lost.
                error = e
                if (e.cause is TagLostException) {
                    break
                }
                continue
            }
            // Catch errors if the read failed.
            if (data!!.size == 1) {
                error = AmsException("Instruction failed!")
                continue
            }
            // No error, exit the loop.
            error = null
            break
        } while (--remainingRetries > 0)

        // After the attempts run out, the error of the last attempt is thrown.
        if (error != null) {
            // Rethrow error to the callee.
            throw error
        }
        // The counter stays at 5 only when the first attempt succeeds, so a lower value means a
        // retry was needed.
        if (remainingRetries < 5) {
            // Has any retries been done?
            log.debug("New successful retry, total " + ++retryCount)
        }
        return data
    }

    /**
     * Every block below 0xFC counts as user memory.
     */
    private fun isUserBlock(blockNumber: Int) = blockNumber < TRANSPARENT_START_BLOCK


    private fun isClearResponse(data: ByteArray?) = hasFlag(data, CLEAR_RESPONSE)

    private fun isReady(data: ByteArray?) = hasFlag(data, READY)

    /**
     * Flags are read from the last byte of a 16-byte answer; 0x05 there sets both the ready bit 1
     * and the clear bit 4.
     */
    private fun hasFlag(data: ByteArray?, flag: Int) =
        data != null && data.size == 16 && (data[15].toInt() and flag) == flag

    /**
     * Chooses how writeBlock checks a write: readback with byte comparison, readback without
     * comparison, or the one-byte answer alone.
     */
    enum class CheckMode {
        WITH_DATA_COMPARISON,
        WITHOUT_DATA_COMPARISON,
        WITHOUT_READBACK
    }

    /**
     * Chooses between the five-attempt read and a single attempt.
     */
    enum class RetryMode {
        WITH_RETRY,
        WITHOUT_RETRY
    }

    /**
     * Byte address of the data space, block-aligned; zero means the header has not been read since
     * connect.
     */
    private var dataOffset: Int = 0
    private var dataSize: Int = dataOffset
    private val tagType: ChipType = ChipType.AMS

    companion object {

        /**
         * Held in the companion object, so it counts successful retries across all instances.
         */
        private var retryCount = 0

        /** The timeout in ms */
        private const val TRANSCEIVE_TIMEOUT_MS = 500
        /** Bits per byte. */
        private const val BYTE_SIZE = 8
        /** Block size in bytes. */
        private const val BLOCK_SIZE = 4
        /**
         * Limit on 16-byte reads while searching for the NDEF terminator.
         */
        private const val MAX_NDEF_BLOCKS = 20
        private const val NDEF_TERMINATOR = 0xFE.toByte()
        /**
         * Same block as TRANSPARENT_START_BLOCK: answers are read from where commands are written.
         */
        private const val TRANSPARENT_ANSWER_BLOCK: Byte = 0xfc.toByte()
        private const val TRANSPARENT_START_BLOCK = 0xFC
        /** block written to clear the transparent mode */
        private const val TRANSPARENT_CLEAR_BLOCK = 0xFF
        private const val CT_COMMON_TLV_LENGTH = 4
        /** protocol version and device descriptor version bytes */
        private const val DEVICE_TLV_VERSION_LENGTH = 2
        /** size of the checksum at the end of the EEPROM data */
        private const val CRC_SIZE = 4
        /** The first NDEF block from which the ndef TLV starts in block. */
        private const val FIRST_NDEF_HEADER_BLOCK = 3
        /**
         * Each NDEF read returns four blocks, so the search advances by BLOCK_SIZE blocks.
         */
        private const val NDEF_HEADER_BLOCK_INC = BLOCK_SIZE
        /** answer when the device was ready (transparent or mp answers) */
        private const val READY = 1
        /** clear response */
        private const val CLEAR_RESPONSE = 4
        /** wait time for read back on the written block */
        private const val READBACK_WAIT: Int = 100
        /** poll interval while waiting for the protocol version answer */
        private const val PROTOCOL_VERSION_POLL_MS = 50
        /** poll interval while waiting for an MP answer */
        private const val AMS_SLEEP_POLL_MS = 10
        /**
         * After this long without a ready answer, the protocol query reports the device as
         * unpowered.
         */
        private const val READPS_ATTEMPT_TIMEOUT_MS = 500L
        private const val MP_ANSWER_TIMEOUT_MS = 7000L
        /**
         * Limit for not-ready answers, counted from the first command write or from the last
         * delayed poll.
         */
        private const val FREE_LINK_TIMEOUT_MS = 200L
        private const val AMS_WRITE_EEPROM_WAIT_MS = 200L
        private const val MAX_COMMAND_ATTEMPTS = 3
        /**
         * Pause between attempts of a tunnelled MP command.
         */
        private const val COMMAND_RETRY_WAIT_MS = 1000L

        private val log = AppLog.TagLogger(AmsDevice::class.java)

        private val hexEncoding = BaseEncoding.base16()

        /**
         * Four zero bytes written to block 0xFF to clear transparent mode.
         */
        private val clearBlockData = ByteArray(BLOCK_SIZE) { 0 }

        /** transparent request querying the NFC protocol version */
        private val queryCommandBytes: ByteArray = byteArrayOf(0, 0)
    }
}
