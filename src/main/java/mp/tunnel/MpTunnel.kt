package mp.tunnel

import app.connection.InvalidStateException
import ch.evvarix.nfcapp.devcom.impl.MpOperations
import ch.ergon.android.util.AppLog.TagLogger
import java.io.IOException

/**
 * An implementation of a tunneled MP execution.
 */
class MpTunnel {
    companion object {
        private val LOG: TagLogger = TagLogger(MpTunnel::class.java)
    }

    /**
     * Wraps the provided exception with MP tunneling information when
     * an exception occurred during execution of MP over NFC.
     *
     * @param e the exception received during the execution
     * @param mpResponses the responses received from the tunneled MP protocol
     * @return never returns - throws a [MpTunnelResponsesException]
     * @throws MpTunnelResponsesException containing information from the provided `e` and the given mpResponses
     */
    private fun wrapException(e: IOException, mpResponses: List<Response>): Nothing {
        throw MpTunnelResponsesException(
                "Not all mpRequests processed.",
                TunnelCauseException("Exception when tunneling MP over NFC", e),
                mpResponses)
    }

    /**
     * Sends [MpRequest]s to the MP implementation via MP.
     *
     * @param requests The [MpRequest]s which are submitted to the MP implementation for execution.
     * @param mode How to handle MP protocol errors (see [MpMode])
     * @param readerWriter the reader/writer executing the MP commands
     * @return The [Response] to the given [MpRequest]s from the MP implementation.
     * @throws MpTunnelResponsesException when an error occurs during the execution of the tunneled MP.
     */
    @Throws(MpTunnelResponsesException::class)
    fun sendRequests(requests: List<MpRequest>, mode: MpMode, readerWriter: MpReaderWriter): List<Response> {
        // Gets exactly one entry per executed or skipped request, in request order. Responses
        // therefore line up with requests by index.
        val executedMessages = ArrayList<Response>()
        // Holds an error response from GET_DATA or GET_NEXT_BLOCK while later GET_NEXT_BLOCK
        // requests reuse it. It is null otherwise.
        var mpResponse: Response? = null
        val iterator = requests.iterator()
        while (iterator.hasNext()) {
            val mpRequest = iterator.next()

            // Do not proceed if the thread was interrupted
            if (Thread.interrupted()) {
                throw InvalidStateException("Thread was interrupted.")
            }

            // Do not access the device again for block reads following a block read that returned an error code
            if (mpResponse != null && mpRequest.command.opCode == MpOperations.GET_NEXT_BLOCK.opCode) {
                executedMessages.add(mpResponse)
            } else {
                try {
                    LOG.debug("Invoking MP command " + (mpRequest.command.symbolicName ?: ""))
                    mpResponse = readerWriter.executeMpCommand(mpRequest.command, mpRequest.params, mode)
                    LOG.debug("Result of MP command " + (mpRequest.command.symbolicName ?: "") + ": " + mpResponse.toString())
                    executedMessages.add(mpResponse)

                    // only a GET_DATA or GET_NEXT_BLOCK response with an error code is kept for the following block reads
                    if (mpResponse.errorCode != null) {
                        val opCode = mpRequest.command.opCode
                        // Skips the reset below, so the error response stays in mpResponse for the
                        // next request.
                        if (opCode == MpOperations.GET_DATA.opCode || opCode == MpOperations.GET_NEXT_BLOCK.opCode) continue
                    }
                    mpResponse = null
                } catch (tpe: MpProtocolException) {
                    // Rebuilds the exception with command name, opcode and hex parameters
                    // appended, keeping the original errorCode.
                    var msg = tpe.message.toString()
                    msg += ". MpCommand Name: " + mpRequest.command.symbolicName
                    msg += ". MpCommand Request: " + mpRequest.command.opCode
                    msg += ". MpCommand Parameter: " + MpRequest.hexEncoding.encode(mpRequest.params)
                    // Never returns. The thrown exception carries the responses collected before
                    // the failing request.
                    wrapException(MpProtocolException(tpe.errorCode, msg), executedMessages)
                } catch (ioe: IOException) {
                    // wrap together with the responses received so far
                    wrapException(ioe, executedMessages)
                }
            }
        }
        return executedMessages
    }
}
