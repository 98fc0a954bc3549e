package mp.tunnel

import java.io.IOException

/**
 * An error on the NFC level while tunneling MP.
 */
open class TunnelException(message: String?, cause: Throwable?) : IOException(message, cause)
