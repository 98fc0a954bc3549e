package ams

import java.io.IOException

/**
 * An error of the AMS chip (block access, NDEF structure, transparent mode timeouts).
 */
class AmsException(format: String, vararg args: Any?) : IOException(String.format(format, *args))
