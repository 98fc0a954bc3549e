package nfc.eeprom

import java.io.IOException

/**
 * The device did not give its MP answer in time.
 */
class MpTimeoutException(message: String) : IOException(message)
