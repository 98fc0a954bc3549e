/*
 * A single-method check run before a write, which throws when the check fails; the companion's
 * default is the serial number validator.
 */
package app.connection

import app.config.DeviceConfiguration
import mp.tunnel.NfcTag

fun interface WriteValidator {
    /**
     * @throws DeviceException.WrongDeviceException if any check fails
     */
    @Throws(DeviceException.WrongDeviceException::class)
    fun validate(
        settings: ConnectionSettings,
        configurationToWrite: DeviceConfiguration,
        targetDevice: DeviceState,
        targetNfcTag: NfcTag?
    )

    companion object {
        private val SERIAL_NUMBER_VALIDATOR: WriteValidator = SerialNumberWriteValidator
        private val DEVICE_TYPE_VALIDATOR: WriteValidator = DeviceTypeWriteValidator

        // Returns the same SerialNumberWriteValidator object on every access.
        val default: WriteValidator
            get() = SERIAL_NUMBER_VALIDATOR
    }
}
