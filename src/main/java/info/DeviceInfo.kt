package info

/**
 * Firmware details of a device, as read with GET_FIRMWARE (unsigned bytes).
 */
data class DeviceInfo(val firmware: List<Int>)
