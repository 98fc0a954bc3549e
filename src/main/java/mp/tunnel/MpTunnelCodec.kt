package mp.tunnel

import ch.evvarix.nfcapp.devcom.impl.MpOperation
import java.nio.ByteBuffer

/**
 * Frame types and frame codec of the MP tunnel over a chip's SRAM or transparent buffer.
 * Commands use the tunnel's MP frame ([MpMessageType.buildMpCommand]); an answer is
 * `start type status(2) ... payload checksum(2)` where `start` is the offset of the payload
 * and the checksum is the big-endian 16-bit sum of the payload bytes.
 */
enum class MpTunnelCodec(val code: Int) {
    MP_COMMAND(0x01),
    MP_ANSWER(0x03),
    MP_ANSWER_DELAYED(0x04),
    MP_ANSWER_ERROR(0x05),
    PROTOCOL_ERROR(0x06);

    companion object {
        private const val TYPE_INDEX = 1
        private const val STATUS_INDEX = 2

        @JvmStatic
        fun encodeMpCommand(op: MpOperation, vararg params: Byte): ByteArray = MpMessageType.buildMpCommand(op, *params)

        @JvmStatic
        fun delayedPollCommand(): ByteArray = byteArrayOf(0, 4, MpMessageType.GET_LAST_MP_ANSWER.code, 1)

        @JvmStatic
        fun isEmptyAnswer(answer: ByteArray) = answer.all { it.toInt() == 0 }

        @JvmStatic
        fun answerType(answer: ByteArray): MpTunnelCodec = entries.firstOrNull { it.code == answer[TYPE_INDEX].toInt() }
            ?: throw MpBusException("Unsupported AnswerType: " + answer[TYPE_INDEX])

        @JvmStatic
        fun errorCode(answer: ByteArray) = answer[STATUS_INDEX + 1].toInt() and 0xFF

        @JvmStatic
        fun protocolErrorCode(answer: ByteArray) = ByteBuffer.wrap(answer, STATUS_INDEX, 2).short.toInt() and 0xFFFF

        @JvmStatic
        fun checksum(payload: ByteArray): Short = payload.sumOf { it.toInt() and 0xFF }.toShort()

        @JvmStatic
        fun parseResponse(answer: ByteArray, mode: MpMode): Response {
            val start = answer[0].toInt()
            val payload = answer.copyOfRange(start, answer.size - 2)
            val received = ByteBuffer.wrap(answer, answer.size - 2, 2).short
            if (received != checksum(payload)) {
                if (mode == MpMode.RETURN_ERROR) return Response.ofErrorCode(-1)
                throw MpBusException("Checksum mismatch in MP answer")
            }
            return Response.ofData(payload)
        }
    }
}
