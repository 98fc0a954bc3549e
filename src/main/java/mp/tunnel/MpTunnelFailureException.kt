/*
 * MpTunnelException subtype that always takes a message and, optionally, a non-null cause.
 */
package mp.tunnel

class MpTunnelFailureException : MpTunnelException {
    constructor(msg: String) : super(msg)
    constructor(msg: String, cause: Throwable) : super(msg, cause)
}
