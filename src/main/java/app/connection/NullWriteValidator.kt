/*
 * A WriteValidator whose validate does nothing, so every write passes this check.
 */
package app.connection

import app.config.DeviceConfiguration
import mp.tunnel.NfcTag

class NullWriteValidator : WriteValidator {
    override fun validate(
        settings: ConnectionSettings,
        configurationToWrite: DeviceConfiguration,
        targetDevice: DeviceState,
        targetNfcTag: NfcTag?,
    ) {
    }
}
