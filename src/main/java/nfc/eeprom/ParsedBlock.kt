package nfc.eeprom

import device.DeviceVersion

/**
 * A Veltrix data block found on an NXP chip: the user memory address of its data, its header and its data length in bytes.
 */
class ParsedBlock(val address: Int, val header: Header, val length: Int, val deviceVersion: DeviceVersion) {
    class Header(val dhv: Int, val ddv: Int)
}
