/*
 * Ignores the elapsed time and reads from the MP tunnel the properties that pass the read filter
 * and are not yet in readProperties. If the read stops with IncompleteConfigurationException, the
 * completed properties are recorded before rethrowing, so a later invocation skips them.
 */
package mp.tunnel

import app.connection.DeviceState
import app.connection.IncompleteConfigurationException
import app.config.DeviceConfiguration
import ch.evvarix.nfcapp.profile.DeviceProperty

private class ReadOperationCallback(
    private val configuration: DeviceConfiguration, private val readOperation: DeviceOperations.ReadOperation, private val deviceState: DeviceState
) : (Long) -> Unit {
    override fun invoke(elapsed: Long) {
        try {
            // The first count is the total minus the properties already read, e.g. 40 properties
            // with 15 read logs 25 out of 40.
            DeviceOperations.logger.debug(
                "Reading %d properties out of %d",
                configuration.deviceProfile.properties.size - readOperation.readProperties.size,
                configuration.deviceProfile.properties.size
            )
            readOperation.nfcDevice.readFromMpTunnel(configuration, { p: DeviceProperty -> isPendingRead(readOperation, p) }, deviceState)
        } catch (e: IncompleteConfigurationException) {
            readOperation.readProperties.addAll(e.completedProperties)
            throw e
        }
    }

    companion object {
        private fun isPendingRead(readOperation: DeviceOperations.ReadOperation, p: DeviceProperty): Boolean {
            return (readOperation.readFilter.includes(p)
                    && !readOperation.readProperties.contains(p))
        }
    }
}
