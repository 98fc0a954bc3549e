/*
 * Holds where the EEPROM data starts, how long it is, and the header version it was read with.
 */
package app.gateway

data class EepromDataRange(
    val startAddress: Short,
    val dataLength: Short,
    val headerVersion: Int
)
