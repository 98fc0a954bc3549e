package mp.tunnel

import java.io.IOException

/**
 * Thrown when something went wrong on the NFC level during MP tunneling
 */
class MpTunnelException2(message: String?, e: TunnelException?, val mpResponses: List<Response>) : IOException(message, e)
