package mp.tunnel

import ch.evvarix.nfcapp.devcom.impl.MpOperation
import com.google.common.base.MoreObjects
import com.google.common.io.BaseEncoding

/**
 * MP Request data (MP operation type and parameters).
 */
class MpRequest(val command: MpOperation, params: ByteArray) {
    /**
     * Copied on the way in and on the way out, so neither the caller's array nor a returned array
     * can change the stored parameters.
     */
    private val rawParams: ByteArray = params.copyOf()

    val params: ByteArray
        get() = rawParams.copyOf()

    override fun toString(): String {
        // Parameters are logged as hex pairs separated by spaces, e.g. bytes 0x0A, 0xFF as "0A
        // FF".
        return MoreObjects.toStringHelper(this)
            .add("command", command)
            .add("params", HEX_ENCODING.encode(params))
            .toString()
    }

    companion object {
        /**
         * The hex encoding used for MP requests and responses as a standard Base16 with added separator.
         */
        private val HEX_ENCODING: BaseEncoding = BaseEncoding.base16().withSeparator(" ", 2)

        /**
         * Returns the hex encoding for the MP requests and responses.
         *
         * @return hex encoding
         */
        @JvmStatic
        val hexEncoding: BaseEncoding = HEX_ENCODING
    }
}
