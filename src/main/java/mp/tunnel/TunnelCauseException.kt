package mp.tunnel

/**
 * Represents an executing until now unknown issue that occurred during tunneling
 */
class TunnelCauseException(message: String?, cause: Throwable?) : TunnelException(message, cause)
