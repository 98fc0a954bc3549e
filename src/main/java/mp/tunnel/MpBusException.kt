/*
 * Defines the IOException type used for MP tunnel failures, which carries a numeric error code.
 * The two-argument constructor puts the code and an optional detail text into the message. The
 * message-only constructor sets the code to -1. The companion factories map tunnel error codes 1
 * to 6 to fixed detail texts, and build message-only exceptions for unsupported answer types.
 */
package mp.tunnel

import android.annotation.SuppressLint
import java.io.IOException

/**
 * This Exception is thrown when the MP tunnel reports an error or an unsupported answer.
 * Its [errorCode] is -1 if no error code was reported.
 */
open class MpBusException : IOException {

    val errorCode: Int

    @SuppressLint("DefaultLocale")
    constructor(errorCode: Int, detail: String?) : super("MP-Tunnel error. Error code = $errorCode " + (detail ?: "")) {
        this.errorCode = errorCode
    }

    constructor(msg: String) : super(msg) {
        this.errorCode = -1
    }

    /**
     * Code 1 has its own subtype, so a pending answer can be caught by type apart from other
     * tunnel errors. fromErrorCode returns this subtype for code 1.
     */
    class PendingAnswerException : MpBusException(1, "(Sending command is not possible because MP Answer is pending.)")

    companion object {

        @JvmStatic
        fun fromErrorCode(errorCode: Int): MpBusException {
            // For example, code 3 gives "MP-Tunnel error. Error code = 3 (Packet length
            // mismatch...)". A code outside 1..6, such as 9, gets no detail, because the null
            // detail becomes an empty string.
            return when (errorCode) {
                1 -> PendingAnswerException()
                2 -> MpBusException(errorCode, "(Cannot get MP answer, because no MP Answer is pending.)")
                3 -> MpBusException(errorCode, "(Packet length mismatch. Length does not match the received number of bytes.)")
                4 -> MpBusException(errorCode, "(Unknown Acme NFC command code.)")
                5 -> MpBusException(errorCode, "(DisplayParameter error. Possible reasons: Not enough or too many parameters; Wrong parameter values.)")
                6 -> MpBusException(errorCode, "(Tunnel mode disabled.")
                else -> MpBusException(errorCode, null)
            }
        }

        /**
         * Both overloads put the argument's toString into the message and leave errorCode at -1.
         */
        @JvmStatic
        fun fromUnsupportedAnswerType(unsupportedAnswerType: MpMessageType): MpBusException {
            return MpBusException("Unsupported AnswerType: $unsupportedAnswerType")
        }

        @JvmStatic
        fun fromUnsupportedAnswerType(unsupportedAnswerType: MpTunnelCodec): MpBusException {
            return MpBusException("Unsupported AnswerType: $unsupportedAnswerType")
        }
    }
}
