package mp.tunnel


/**
 * Thrown when something went wrong on the NFC level during MP tunneling
 */
class MpTunnelResponsesException(message: String?, e: TunnelException?, val mpResponses: List<Response>) : MpTunnelException(message.orEmpty(), e)
