/*
 * Rejects a write unless the target's serial number equals the configuration's. When either serial
 * is missing, a dry run aimed at the tag named in the metadata may still pass. For example,
 * serials A and B throw, and a null config serial with dry run off also throws.
 */
package app.connection

import app.config.DeviceConfiguration
import mp.tunnel.NfcTag

object SerialNumberWriteValidator : WriteValidator {

    /**
     * @throws DeviceException.WrongSerialNumberException if any check fails
     */
    @Throws(DeviceException.WrongSerialNumberException::class)
    override fun validate(
        settings: ConnectionSettings,
        configurationToWrite: DeviceConfiguration,
        targetDevice: DeviceState,
        targetNfcTag: NfcTag?,
    ) {

        val targetDeviceSerialNumberIsKnown = configurationToWrite.serialNumber != null && targetDevice.serialNumber != null
        val isDesiredTarget = configurationToWrite.serialNumber == targetDevice.serialNumber

        // Needs dry run and a tag UUID equal to the target tag id; a null UUID and a null tag also
        // compare equal here.
        val isUsableBlankTag = settings.isDryRun && configurationToWrite.metaData?.tagUUID == targetNfcTag?.tagId

        if ((targetDeviceSerialNumberIsKnown && !isDesiredTarget) ||
            (!targetDeviceSerialNumberIsKnown && !isUsableBlankTag)) {
            // A missing serial number is printed as "-" in the message.
            throw DeviceException.WrongSerialNumberException(
                configurationToWrite.serialNumber?.toShortString() ?: "-",
                targetDevice.serialNumber?.toShortString() ?: "-")
        }
    }
}
