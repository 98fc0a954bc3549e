/*
 * Declares how a DeviceConfiguration is read from and written to a device, each time filtered by a
 * DevicePropertyFilter and given cloud logging settings. A write takes a WriteValidator and
 * separate filters for the write and the read-back, and both calls may return null.
 */
package app.connection

import app.config.DeviceConfiguration
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import mp.tunnel.ConfigurationAccessException

interface ConfigurationReader {

    val isConnected: Boolean

    fun resetOperation()

    /**
     * May throw DeviceException or ConfigurationAccessException; restrictedDeviceSet defaults to
     * null when callers leave it out.
     */
    @Throws(DeviceException::class, ConfigurationAccessException::class)
    fun readConfiguration(
        devicePropertyFilter: DevicePropertyFilter, cloudEventLoggingSettings: CloudEventLoggingSettings,
        restrictedDeviceSet: NullWriteValidator? = null
    ): DeviceConfiguration?

    /**
     * Throws [DeviceException] if the configuration can't be written.
     */
    @Throws(DeviceException::class, ConfigurationAccessException::class)
    fun writeConfiguration(
        configToWrite: DeviceConfiguration,
        supportedDeviceFilter: WriteValidator,
        propertyFilterForWrite: DevicePropertyFilter,
        propertyFilterForReadBack: DevicePropertyFilter,
        logEventToCloud: CloudEventLoggingSettings
    ): DeviceConfiguration?

    fun disconnect()

}
