/*
 * Sends MP commands over an MpTransport and keeps the pool data found in successful answers, keyed
 * by pool ID. invoke stores the command's pool in currentPoolId. When readFromCache is set, it
 * answers GET_DATA and GET_NEXT_BLOCK for cached pools. Otherwise it evicts the pool before
 * SET_DATA or SET_NEXT_BLOCK and sends the encoded command. processAnswer polls while the device
 * reports a delayed answer and passes every plain answer to cacheAnswerPools before parsing it.
 * The next-block commands reuse currentPoolId, so they depend on the preceding invoke.
 */
package nfc.eeprom

import android.util.SparseArray
import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.evvarix.nfcapp.devcom.impl.MpOperations
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.ByteUtils
import ch.ergon.android.util.Stopwatch
import mp.tunnel.MpTunnelCodec
import mp.tunnel.MpBusException
import mp.tunnel.MpMode
import mp.tunnel.MpProtocolException
import mp.tunnel.PowerMode
import mp.tunnel.Response
import java.util.concurrent.TimeUnit

class CachingMpInvoker private constructor(
    private val operations: MpTransport,
) {

    /**
     * These counters are read only by describeStats and have no effect on caching.
     */
    private var invokeCount = 0
    private var cacheHits = 0
    private var shortenedCacheHits = 0
    private var nextBlockCacheHits = 0
    private var addedEntries = 0
    private var removedEntries = 0

    /**
     * Holds the pool bytes without the three-byte length and ID header of their record.
     */
    private val cache: SparseArray<ByteArray> = SparseArray()

    // the pool ID of the last pool that was read or written
    // we implicitly use this pool ID in case of subsequent SetNextBlock commands
    private var currentPoolId = -0x00000001

    /**
     * The payload starts at the offset given by the answer's first byte, and a failed checksum
     * yields no payload. The payload holds records of a length byte counting the whole record, a
     * big-endian pool ID and the data, so 06 01 02 AA BB CC stores AA BB CC under pool 0x0102. A
     * record of three bytes or fewer, one running past the end, or a length byte above 0x7F, which
     * reads as negative, ends the parse.
     */
    private fun cacheAnswerPools(answer: ByteArray) {
        val bytes = extractPayload(answer, answer[0].toInt())
        var offset = 0
        while (offset < bytes.size) {
            val length = bytes[offset].toInt()
            if (length > 0x0003 && offset + length <= bytes.size) {
                val poolId = readUnsignedShort(bytes, offset + 1)
                val data = bytes.copyOfRange(offset + 3, offset + length)
                cache.put(poolId, data)
                addedEntries++
                offset += bytes[offset]
            } else {
                break
            }
        }
    }

    /**
     * With a positive SRAM offset, the command sits at that offset in a zero-filled 64-byte frame,
     * and the same number of leading bytes is dropped from the answer.
     */
    private fun transceive(sramOffset: Int, commandBytes: ByteArray): ByteArray {
        val command = if (sramOffset > 0) commandBytes.copyInto(ByteArray(64), sramOffset) else commandBytes
        var answer = operations.transceive(command)
        if (sramOffset > 0) {
            answer = answer.copyOfRange(sramOffset, answer.size)
        }
        return answer
    }

    private fun invokeMpCommand(mpCommand: MpOperation, parameterBytes: ByteArray, sramOffset: Int): ByteArray {
        log.debug("Invoking MP command %s with parameters %s (sramOffset = %d)", mpCommand, parameterBytes.contentToString(), sramOffset)
        return transceive(sramOffset, MpTunnelCodec.encodeMpCommand(mpCommand, *parameterBytes.copyOf(parameterBytes.size)))
    }

    private fun readUnsignedShort(params: ByteArray, offset: Int): Int = ByteUtils.readBigEndian(params, offset, 0x0002)

    private fun getCachedPool(poolId: Int) = cache.get(poolId) ?: EMPTY

    /**
     * Returns the first five bytes of the cached pool, the last of them replaced by the remaining pool length.
     */
    private fun getShortenedPool(modelId: Int): ByteArray {
        val pool = getCachedPool(modelId)
        // A 20-byte pool yields its first four bytes followed by 16. Pools of four bytes or fewer,
        // EMPTY included, are returned whole and counted as plain hits.
        if (pool.size > 0x0004) {
            val data = pool.copyOf(0x0005)
            val lengthWithoutServiceMode = (pool.size - 0x0004).toByte()
            data[0x0004] = lengthWithoutServiceMode
            shortenedCacheHits++
            return data
        }
        cacheHits++
        return pool
    }

    private fun getNextBlockFromCache(block: Int): ByteArray {
        val cachedPool = getCachedPool(currentPoolId)
        // Together with getShortenedPool, the pool after its first four bytes is served in
        // seven-byte chunks. Block 1 is bytes 4 to 10, and in a 20-byte pool block 3 holds only
        // bytes 18 and 19.
        val start = 0x0004 + (block - 0x0001) * 0x0007
        if (start >= cachedPool.size) throw MpProtocolException.fromCode(0x0011)
        val end = minOf(start + 0x0007, cachedPool.size)
        nextBlockCacheHits++
        return cachedPool.copyOfRange(start, end)
    }

    /**
     * Checks the answer packet's checksum and returns its payload.
     *
     * @param answer  the answer packet's bytes.
     * @param payloadStart  the start offset of the payload data (after any status bytes).
     */
    private fun extractPayload(answer: ByteArray, payloadStart: Int): ByteArray {
        if (verifyChecksum(answer, payloadStart)) {
            return answer.copyOfRange(payloadStart, answer.size - 0x0002)
        }
        return EMPTY
    }

    /**
     * Commands other than these four set currentPoolId to -1, so a later next-block command no
     * longer refers to the earlier pool.
     */
    private fun resolvePoolId(mpCommand: MpOperation, parameterBytes: ByteArray) = when (mpCommand) {
        MpOperations.SET_NEXT_BLOCK,
        MpOperations.GET_NEXT_BLOCK,
        // this operation implicitly applies to the previously read or written pool
        -> currentPoolId

        // this operation applies to the pool specified by its parameters
        MpOperations.GET_DATA,
        MpOperations.SET_DATA,
        -> readUnsignedShort(parameterBytes, 0x0000)
        else -> -0x0001
    }

    private fun verifyChecksum(answer: ByteArray, payloadStart: Int): Boolean {

        val payload = answer.copyOfRange(payloadStart, answer.size - 0x0002)
        val expectedChecksum = MpTunnelCodec.checksum(payload)
        // The two trailing bytes are read big-endian and compared as a Short with the checksum of
        // the bytes between payloadStart and them.
        val actualChecksum = ByteUtils.readBigEndian(answer, answer.size - 0x0002, 0x0002).toShort()
        return expectedChecksum == actualChecksum
    }

    private fun isCached(poolId: Int) = cache[poolId] != null

    fun describeStats(): String {
        // Before any invoke the rate is 0.0 / 0, which gives NaN.
        val hits = cacheHits + nextBlockCacheHits
        return String.format(invokeCount.toString() + " MP commands invoked, " +
            cacheHits.toString() + " from cache, " + shortenedCacheHits.toString() + " shortened " +
            "from cache, " + nextBlockCacheHits.toString() + " next block from cache, " +
            addedEntries.toString() + " added, " + removedEntries.toString() + " removed, cache " +
            "hit rate: %s", hits.toDouble() / invokeCount)
    }

    fun processAnswer(answer: ByteArray, mpStopwatch: Stopwatch, mode: MpMode,
        invokeMPCommandOnAnswerDelayed: () -> ByteArray): Response {

        var currentAnswer = answer
        while (true) {
            val answerType = MpTunnelCodec.answerType(currentAnswer)
            when (answerType) {
                MpTunnelCodec.MP_ANSWER -> {
                    // Caching runs before parsing, so pools are stored even if parseResponse then
                    // throws.
                    cacheAnswerPools(currentAnswer)
                    return MpTunnelCodec.parseResponse(currentAnswer, mode)
                }
                MpTunnelCodec.MP_ANSWER_ERROR -> {
                    throw MpProtocolException.fromCode(MpTunnelCodec.errorCode(currentAnswer))
                }
                MpTunnelCodec.PROTOCOL_ERROR -> {
                    throw MpBusException.fromErrorCode(MpTunnelCodec.protocolErrorCode(currentAnswer))
                }
                MpTunnelCodec.MP_ANSWER_DELAYED -> {
                    log.debug("Got delayed answer.")
                    // The timeout is checked only when a delayed answer arrives, so the total wait
                    // can exceed the limit by one poll.
                    if (mpStopwatch.elapsed(TimeUnit.MILLISECONDS) > MP_DELAYED_ANSWER_TIMEOUT_MS) {
                        log.debug("MP delayed answer timeout expired")
                        throw MpTimeoutException("Timeout on MP Delayed Response")
                    }
                    log.debug("Invoke MP command GET_LAST_MP_ANSWER")
                    currentAnswer = invokeMPCommandOnAnswerDelayed.invoke()
                }
                else -> {
                    throw MpBusException.fromUnsupportedAnswerType(answerType)
                }
            }
        }
    }

    fun invoke(mpCommand: MpOperation, parameterBytes: ByteArray, readFromCache: Boolean,
        nfcProtocolVersion: PowerMode, mode: MpMode): Response {

        invokeCount++
        currentPoolId = resolvePoolId(mpCommand, parameterBytes)
        // A cache miss falls through to the device, whose answer may then fill the cache.
        if (readFromCache) {
            if (mpCommand == MpOperations.GET_DATA && isCached(currentPoolId)) {
                return Response.factory.ofData(getShortenedPool(currentPoolId))
            }
            if (mpCommand == MpOperations.GET_NEXT_BLOCK && isCached(currentPoolId)) {
                return Response.factory.ofData(getNextBlockFromCache(parameterBytes[0x0000].toInt()))
            }
        } else if (mpCommand == MpOperations.SET_DATA || mpCommand == MpOperations.SET_NEXT_BLOCK) {
            cache.remove(currentPoolId)
            removedEntries++
        }
        // Arguments are evaluated left to right, so the stopwatch starts after the first answer
        // has arrived. The lambda polls through the same SRAM offset.
        return processAnswer(invokeMpCommand(mpCommand, parameterBytes, nfcProtocolVersion.sramOffset),
            Stopwatch.createStarted(), mode) {
            transceive(nfcProtocolVersion.sramOffset, MpTunnelCodec.delayedPollCommand())
        }
    }

    companion object {
        private const val MP_DELAYED_ANSWER_TIMEOUT_MS = 7000L

        private val log = AppLog.TagLogger(CachingMpInvoker::class.java)
        private val EMPTY = byteArrayOf()

        fun create(operations: MpTransport) = CachingMpInvoker(operations)
    }
}
