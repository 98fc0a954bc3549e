package mp.tunnel

import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.evvarix.nfcapp.devcom.impl.MpOperations
import ch.ergon.android.util.AppLog.TagLogger
import java.io.IOException

/**
 * Reflects any device error.
 *
 *
 * [errorCode] holds the MP protocol error code reported by the device.
 *
 */
class MpProtocolException(val errorCode: Int, msg: String) : IOException(msg) {
    companion object {
        private val LOG: TagLogger = TagLogger(MpProtocolException::class.java)

        @JvmStatic
        fun fromCode(errorCode: Int): MpProtocolException {
            val desc: String
            desc = when (errorCode) {
                1 -> "MP answer timeout"
                11 -> "Unknown command"
                12 -> "Command not permitted"
                13 -> "Error during command execution"
                14 -> "Parameter error"
                15 -> "Unknown ID"
                16 -> "Size mismatch"
                17 -> "Illegal block number"
                18 -> "bus busy"
                else -> "unknown error code"
            }
            return MpProtocolException(errorCode, "MP protocol error. MP error code $errorCode: $desc")
        }

        /**
         * Executes the given MpCommand and catches any exceptions thrown by it.
         * If the given command was the logout command and the error code is 12 "Command not permitted",
         * then the exception is caught, logged and a response with empty data is returned instead.
         *
         * @param command MpCommand
         * @param invoke the execution of the command
         * @return the response of the command execution
         * @throws MpProtocolException if MP protocol error occurs
         */
        @Throws(MpProtocolException::class)
        fun execute(command: MpOperation, invoke: () -> Response): Response {
            var response: Response
            // Only MpProtocolException is caught here. Any other exception from invoke propagates
            // unchanged.
            return try {
                invoke()
            } catch (ex: MpProtocolException) {
                // Only the combination of the LOGOUT opcode and code 12 is swallowed. Every other
                // code, or code 12 on any other command, is rethrown.
                if (command.opCode != MpOperations.LOGOUT.opCode || ex.errorCode != 12) {
                    throw ex
                }
                LOG.info("Ignoring error code 12 on MP_Logout")
                // An empty-data response stands in for the refused logout, so callers see a normal
                // return.
                response = Response.ofData(ByteArray(0))
                response
            }
        }
    }
}
