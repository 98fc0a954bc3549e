package mp.tunnel

import eeprom.EepromData
import java.io.IOException

/**
 * Thrown when the CRC32 embedded in the EEPROM does not match the the data in the EEPROM.
 */
class EepromCrcException : IOException {
    val eepromData: EepromData

    /**
     * Carries the EEPROM data so a caller catching the exception can inspect the bytes that failed
     * the check.
     */
    constructor(eepromData: EepromData, message: String) : super(message) {
        this.eepromData = eepromData
    }

    /**
     * Wraps the raw bytes in EepromData and builds the message from the two hex strings.
     */
    constructor(bytes: ByteArray, expectedCrc: String, actualCrc: String)
            : this(EepromData(bytes),
            "Invalid CRC32. Expected=$expectedCrc, Actual=$actualCrc")
}
