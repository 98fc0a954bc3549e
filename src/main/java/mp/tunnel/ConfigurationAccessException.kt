package mp.tunnel

import java.io.IOException

/**
 * A configuration could not be read from or written to the device.
 */
class ConfigurationAccessException(message: String?, cause: Throwable?) : IOException(message, cause)
