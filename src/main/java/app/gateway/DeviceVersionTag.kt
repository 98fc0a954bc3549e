package app.gateway

/** TLV tags of the converter's answer to "read DDV from EEPROM". */
enum class DeviceVersionTag(val code: Int) {
    PROTOCOL_VERSION(1),
    HEADER_VERSION(2),
    DATA_VERSION(3),
    EEPROM_DATA_LENGTH(4),
    EEPROM_START_ADDRESS(5),
}
