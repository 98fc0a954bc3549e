package app.connection

import app.config.DeviceConfiguration
import ch.evvarix.nfcapp.model.ui.DhvDdv
import mp.tunnel.NfcTag

/**
 * Not the default validator; WriteValidator.default returns the serial-number check.
 */
object DeviceTypeWriteValidator : WriteValidator {

    @Throws(DeviceException.WrongDeviceException::class)
    override fun validate(
        settings: ConnectionSettings,
        configurationToWrite: DeviceConfiguration,
        targetDevice: DeviceState,
        targetNfcTag: NfcTag?,
    ) {
        // Device type of the configuration has to match the device type of the target device
        val configDhvDdv = DhvDdv(configurationToWrite.deviceProfile)
        val targetDhvDdv = DhvDdv(targetDevice.deviceVersion)
        // Compared through DhvDdv equality; the exception carries both values as strings.
        if (configDhvDdv != targetDhvDdv) {
            throw DeviceException.WrongDeviceException(configDhvDdv.toString(), targetDhvDdv.toString())
        }
    }
}
