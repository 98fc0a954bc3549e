/*
 * IOException subtype for MP tunnel errors, such as a version reply that isn't four bytes.
 */
package mp.tunnel

import java.io.IOException

open class MpTunnelException : IOException {
    constructor(msg: String) : super(msg)
    constructor(cause: Throwable) : super(cause)
    constructor(msg: String, cause: Throwable?) : super(msg, cause)
}
