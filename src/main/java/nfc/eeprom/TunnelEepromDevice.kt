package nfc.eeprom

import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.evvarix.nfcapp.model.eeprom.EepromDataBlock
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.ByteUtils
import ch.ergon.android.util.Stopwatch
import app.connection.ConnectionSettings
import eeprom.EepromData
import mp.tunnel.ChipType
import mp.tunnel.EepromCrcException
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
import mp.tunnel.PowerMode.UNPOWERED
import mp.tunnel.PowerMode.VERSION_2
import mp.tunnel.Response
import mp.tunnel.TlvAccumulator
import util.hexByte
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * EEPROM device implementation for a device connected over an NFC tunnel.
 *
 * Only blocks with DDV != 0 are read (and later updated). Blocks with an undefined DDV of 0 are ignored.
 *
 * @param mpBatchInvoker MP batch command invoker used for communicating via the NFC tunnel
 * @param devComSettings settings relevant for setting up the devcom connection
 */
class TunnelEepromDevice(
    private val mpBatchInvoker: MpTunnel,
    private val devComSettings: ConnectionSettings
) : MpReaderWriter {
    /**
     * These are set only by setMemoryAccess (via connect), so any access before connect throws.
     */
    private lateinit var operations: MpTransport
    private lateinit var commandInvoker: CachingMpInvoker
    private lateinit var targetNfcTag: NfcTag

    private var protocolVersion: PowerMode? = null
    private var cachedBlocks: List<DataBlockAccessor>? = null

    private val chipType = ChipType.NXP

    /**
     * This is true only while executeRequests runs a batch, and it is passed to the invoker on
     * every command.
     */
    private val invokingFlag = AtomicBoolean(false)

    private fun createCommandInvoker() {
        commandInvoker = CachingMpInvoker.create(operations)
    }

    /**
     * The first access reads every block header from the tag, and the list is reused until
     * setMemoryAccess clears it.
     */
    private val blockLayout: List<DataBlockAccessor>
        get() {
            cachedBlocks?.let {
                return it
            }
            val dataBlocks = readDataBlocks()
            val blocks = dataBlocks.map { DataBlockAccessor(it) }
            cachedBlocks = blocks
            return blocks
        }

    /**
     * first() throws when every block had DDV 0, because such blocks are left out of the layout.
     */
    override fun readDeviceInfo() = blockLayout.first().location.deviceVersion

    override fun isRetryable() = true

    override fun onSessionStart() {
        log.debug("Setting NFC silence flag")
        operations.enableSilence()
    }

    override fun executeRequests(requests: List<MpRequest>, mode: MpMode): List<Response> {
        val stopwatch = Stopwatch.createStarted()
        try {
            invokingFlag.set(true)
            val responses = mpBatchInvoker.sendRequests(requests, mode, this)
            val elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS)
            // This avoids dividing by zero when no response came back; -1 marks that case.
            val msPerRequest = when (responses.isEmpty()) {
                true -> -1
                else -> elapsedMs / responses.size
            }
            log.debug("Invoked ${responses.size}/${requests.size} MP requests in $elapsedMs ms, $msPerRequest ms per request")
            log.debug("Cache performance: ${commandInvoker.describeStats()}")
            return responses
        }
        finally {
            invokingFlag.set(false)
            // A fresh invoker is built in finally, so cached command results never reach the next
            // batch, even after a failure.
            createCommandInvoker() // flush command cache on invoker
        }
    }

    override fun writeEeprom(oldEepromData: EepromData?, newEepromData: EepromData) {
        val blocks = blockLayout

        // check if block count has changed
        if (oldEepromData != null) {
            val oldBlockLengths = oldEepromData.blocks.map { it.data.size }
            val newBlockLengths = newEepromData.blocks.map { it.data.size }
            require(oldBlockLengths == newBlockLengths) {
                "Block count and block lengths of old and new EEPROM data must match"
            }
        }

        // check that the new data matches the block layout of the device before writing anything
        val newBlockLengths = newEepromData.blocks.map { it.data.size }
        val defaultBlockLengths = blocks.map { it.length }
        // The lengths are checked before the loop, so a layout mismatch writes nothing.
        require(newBlockLengths == defaultBlockLengths) {
            "Block count and block length of new EEPROM data must match EEPROM layout of device"
        }

        newEepromData.blocks.forEachIndexed { index, dataBlock ->
            // compare, if equal then skip, if different do the write
            val oldDataBlockData = oldEepromData?.blocks?.get(index)?.data ?: ByteArray(0)
            val newBlockData = dataBlock.data
            if (newBlockData.contentEquals(oldDataBlockData)) {
                log.debug("Veltrix data block $index has not changed - no write required")
            } else {
                log.debug("Writing changes to Veltrix data block $index with length ${dataBlock.data.size}")
                // Indexes line up with the layout because of the length check above.
                blocks[index].write(operations, oldDataBlockData, newBlockData)
            }
        }
    }

    override val mpState: ChipType get() = chipType

    /**
     * Discards the cached NFC protocol version and determines it again from the device.
     *
     * @return the determined protocol version
     */
    override fun readTlvs(): PowerMode {
        protocolVersion = null
        return queryProtocolVersion()
    }

    override fun connect(nfcTag: NfcTag) {
        this.targetNfcTag = nfcTag
        nfcTag.setTimeout(500)

        // Replacing memory access also drops the block cache, the invoker and the protocol
        // version.
        setMemoryAccess(TagPageAccessor(nfcTag, devComSettings.isVerifyWrites))
    }

    override val tag get() = targetNfcTag

    /**
     * Executes a single MP command on the device and returns its response.
     *
     * @param mpCommand the MP command to execute
     * @param parameterBytes the parameter bytes of the command
     * @param mode the MP mode of the request
     */
    override fun executeMpCommand(mpCommand: MpOperation, parameterBytes: ByteArray, mode: MpMode): Response {
        log.debug("Invoking MP command %s with params %s", mpCommand, parameterBytes.contentToString())

        // The version is cached after the first query and can be UNPOWERED without an exception.
        val protocolVersion = queryProtocolVersion()
        val result = MpProtocolException.execute(mpCommand) {
            commandInvoker.invoke(mpCommand, parameterBytes, invokingFlag.get(), protocolVersion, mode)
        }

        log.debug("Result of MP command %s is %s", mpCommand, result)
        return result
    }

    /**
     * Reads the entire EEPROM content of the device and sorts the read data into the corresponding EEPROM blocks.
     * The read EEPROM blocks are wrapped in the returned [EepromData] object.
     *
     * @return the [EepromData] object representing the read EEPROM content
     */
    override fun readEeprom(): EepromData {
        log.debug("Reading the entire user memory from EEPROM")
        val errors = mutableListOf<String>()

        val blocks = blockLayout
        val eepromBlocks = blocks.mapIndexedTo(ArrayList(blocks.size)) { index, block ->
            log.debug("Reading Veltrix data block $index starting at offset ${block.location.firstPage} with size ${block.location.size}")
            try {
                block.read(operations)
            } catch (e: EepromCrcException) {
                // partial data read with invalidated CRC
                // collect the error and continue with the partially read data
                errors.add("Veltrix data block $index: ${e.message}")
                // A CRC failure keeps the partial data so the remaining blocks are still read.
                return@mapIndexedTo e.eepromData.data
            }
        }.map {
            EepromDataBlock(it)
        }
        val result = EepromData(eepromBlocks)
        // The error is thrown only after all blocks were tried, and it carries the complete
        // partial result.
        if (errors.isNotEmpty()) {
            val message = errors.joinToString(separator = ", ")
            log.warn(message)
            // report all CRC errors together with the partially read data
            throw EepromCrcException(result, message)
        }
        log.debug("Successfully read ${result.blocks.size} Veltrix data blocks from EEPROM")
        return result
    }

    /**
     * Returns the cached NFC protocol version or queries it from the device and caches the result.
     * Up to 10 attempts are made; if all of them fail, the device is reported as unpowered.
     *
     * @return the queried protocol version
     */
    private fun queryProtocolVersion(): PowerMode {
        protocolVersion?.let {
            return it
        }

        // Failures thrown as IOException are retried; any other exception ends the query at once.
        repeat(10) { i ->
            try {
                // Return inside the inline repeat lambda returns from queryProtocolVersion and
                // caches the value.
                return readProtocolVersion().also { protocolVersion = it }
            } catch (e: IOException) {
                log.debug("Failed attempt %d/%d at querying NFC protocol version: %s", i + 1, 10, e.message)
            }
        }

        log.info("Did not manage to query NFC protocol version in %d attempts", 10)
        // UNPOWERED is cached too, so later calls skip querying until readTlvs or setMemoryAccess
        // clears it.
        return UNPOWERED.also { protocolVersion = it }
    }

    private fun readProtocolVersion(): PowerMode {
        log.debug("Reading session register SRAM_MIRROR_BLOCK to determine if NFC tunnel mode is active")
        val sramMirrorBlock = operations.readRegister(MpTransport.Register.SRAM_MIRROR_BLOCK)
        // Any value other than 1 is reported as unpowered, and no Get-BNPV command is sent.
        if (sramMirrorBlock != 1.toByte()) {
            log.debug("NFC tunnel mode is not active (SRAM_MIRROR_BLOCK=%s)", sramMirrorBlock)
            return UNPOWERED
        } else {
            log.debug("NFC tunnel mode is active (SRAM_MIRROR_BLOCK=%s)", sramMirrorBlock)
        }

        log.debug("Querying NFC protocol version with Get-BNPV NFC command ${ByteUtils.encodeHex(bnpvQueryCommand)}")
        var protocolVersion = UNPOWERED
        try {
            val bnpv = operations.transceive(bnpvQueryCommand)
            log.debug("Protocol query response: ${ByteUtils.encodeHex(bnpv)}")
            protocolVersion = PowerMode.fromCode(bnpv[0])
            // Error code 3 overrides whatever the first byte decoded to.
            if (MpTunnelCodec.errorCode(bnpv) == 3) {
                log.debug("Device responded with 'length mismatch' NFC protocol error. " +
                        "Assuming SL-based device using BNPV 2 without support for Get-BNPV NFC command.")
                protocolVersion = VERSION_2
            } else if (protocolVersion == UNPOWERED) {
                val dev3ProtocolVersion = PowerMode.VERSION_3
                // getOrNull is used because a short response may not reach the marker offset.
                val dev3Marker = bnpv.getOrNull(dev3ProtocolVersion.sramOffset)
                if (dev3Marker != null && dev3Marker == dev3ProtocolVersion.markerByte) {
                    log.debug("Device responded with byte value ${dev3ProtocolVersion.markerByte.toInt()} at " +
                            "SRAM offset ${dev3ProtocolVersion.sramOffset}. Assuming development VRU device with " +
                            "preliminary BNPV 3 implementation.")
                    protocolVersion = dev3ProtocolVersion
                }
            }
        } catch (e: MpTunnelException) {
            when (e) {
                is MpTunnelFailureException -> {
                    // connection lost is equivalent to an unpowered tag.
                    log.debug("Failed to query BNPV due to lost NFC connection. Reporting device as unpowered.")
                    // A lost connection returns instead of throwing, so queryProtocolVersion does
                    // not retry it and caches UNPOWERED.
                    return UNPOWERED
                }
                else -> {
                    log.debug("Get-BNPV request to read NFC protocol version over tunnel has failed ($e)")
                    throw e
                }
            }
        }
        log.debug("Using NFC protocol version $protocolVersion")

        return protocolVersion
    }

    fun setMemoryAccess(memoryAccess: PageAccessor) {
        cachedBlocks = null // flush block cache - pageAccessor modified
        operations = MpTransport.create(memoryAccess)
        commandInvoker = CachingMpInvoker.create(operations)
        protocolVersion = null
    }

    /**
     * Reads the headers of all EEPROM data blocks from the device's internal EEPROM and returns them in the form of
     * a list containing those individual data blocks. Blocks with an undefined DDV are skipped.
     *
     * @return all read data blocks of the device's internal EEPROM structure
     */
    fun readDataBlocks(): List<ParsedBlock> {
        // read page zero first
        val pageZero = operations.readRaw()
        // The TLVs are read starting after page zero, and the config area begins right after the
        // TLV bytes read here.
        val pageOneAndFollowing = TlvAccumulator.readFrom(operations)
        val configLength = DataBlockReader.configLength(pageOneAndFollowing)
        val configOffset = pageOneAndFollowing.rawBytes.size
        val dataBlockRead = DataBlockReader.parse(pageZero, pageOneAndFollowing, operations.readBytes(configOffset, configLength))
        val cursor = dataBlockRead.cursor
        val headerLength = dataBlockRead.totalBytes
        val seam = dataBlockRead.config.proprietaryTlv?.blocks

        val result = mutableListOf<ParsedBlock>()

        var previousIndex = 0
        do {
            // Without a proprietary TLV block list, only one header at defaultStart is read.
            val blockAddress = seam?.get(previousIndex)?.byteOffset ?: dataBlockRead.defaultStart
            log.debug("Reading header of Veltrix data block $previousIndex ($headerLength bytes from offset $blockAddress)")

            val block = dataBlockRead.read(blockAddress, operations.readBytes(blockAddress, headerLength))
            val ddv = block.header.ddv
            log.debug("Veltrix data block $previousIndex: DDV 0x${hexByte(ddv)}, length ${block.length}")
            // Blocks with DDV 0 are dropped, so result indices can differ from seam indices;
            // writeEeprom and readEeprom index this filtered list.
            if (ddv != 0) {
                result.add(block)
            } else {
                log.debug("Ignoring Veltrix data block with undefined DDV 0x${hexByte(ddv)}")
            }
            previousIndex += 1
        } while (cursor.hasMore && seam != null && previousIndex < seam.size)
        return result
    }

    companion object {
        private val log = AppLog.TagLogger(TunnelEepromDevice::class.java)

        private val bnpvQueryCommand = byteArrayOf(0x00, 0x00)
    }
}
