package mp.tunnel

/**
 * Reflects how MP protocol errors shall be handled.
 *
 */
enum class MpMode {
    /**
     * (DEFAULT) Throws an [MpProtocolException].
     */
    FAIL,

    /**
     * Throws no exception - returns the device response that contains the MP error code.
     */
    RETURN_ERROR
}
