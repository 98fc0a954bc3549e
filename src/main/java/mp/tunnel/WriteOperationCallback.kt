/*
 * Ignores the elapsed time and writes configToWrite with configuration as the old baseline. The
 * device's EEPROM is first read through the write filter when the state holds no EEPROM
 * configuration and its CRC isn't known invalid.
 */
package mp.tunnel

import app.connection.DeviceState
import app.config.DeviceConfiguration

private class WriteOperationCallback(
    private val deviceState: DeviceState, private val writeOperation: DeviceOperations.WriteOperation, private val configuration: DeviceConfiguration
) : (Long) -> Unit {
    override fun invoke(elapsed: Long) {
        if (deviceState.eepromConfiguration == null && DeviceState.TunnelValidity.INVALID != deviceState.eepromCrcState) {
            writeOperation.nfcDevice.readConfiguration(configuration, deviceState, writeOperation.writeFilter)
        }
        writeOperation.nfcDevice.writeConfiguration(configuration, writeOperation.configToWrite)
    }
}
