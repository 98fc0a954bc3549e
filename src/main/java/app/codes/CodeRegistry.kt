package app.codes

import app.config.DeviceConfiguration

/**
 * The release codes that unlock protected parameters of a device. This app receives no release codes,
 * so no device has a valid one.
 */
class CodeRegistry {
    fun findReleaseCode(configuration: DeviceConfiguration): String? = null

    fun isValid(configuration: DeviceConfiguration): Boolean = findReleaseCode(configuration) != null
}
