package mp.tunnel

import java.io.IOException

/**
 * Reading a model pool over MP failed.
 */
class MpReadException(cause: Throwable) : IOException(cause)
