/*
 * Turns a validator's throwing check into a Boolean: true when validate returns, false on any
 * Exception it throws.
 */
package app.connection

import app.config.DeviceConfiguration
import mp.tunnel.NfcTag

fun WriteValidator.isWriteValid(settings: ConnectionSettings, configurationToWrite: DeviceConfiguration, targetDevice: DeviceState, targetNfcTag: NfcTag?): Boolean {
    try {
        this.validate(settings, configurationToWrite, targetDevice, targetNfcTag)
        return true
    } catch (e: Exception) {
        return false
    }
}
