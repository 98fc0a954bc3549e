package app.connection

import app.config.DeviceConfiguration
import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import mp.tunnel.MpReadException

/**
 * This interface handles config retrieval and applies configs to the devices.
 */
interface DeviceAccessor {

    /**
     * Writes required values to the target device.
     *
     * @param config A [DeviceConfiguration] with values to write.
     * @param propertyFilter A [DevicePropertyFilter] to be used to filter the values to write.
     */
    fun applyConfiguration(config: DeviceConfiguration, propertyFilter: DevicePropertyFilter)

    /**
     * Writes required values to the target device.
     *
     * @param config A [DeviceConfiguration] with values to write.
     * @param propertyFilter A [DevicePropertyFilter] to be used to filter the values to write.
     * @param serialNumber A [SerialNumber] to be used for writing.
     */
    fun writeConfigurationBySerial(config: DeviceConfiguration, propertyFilter: DevicePropertyFilter, serialNumber: SerialNumber?)

    /**
     * Read a single model pool area.
     */
    @Throws(MpReadException::class)
    fun readModelPool(modelPoolId: Int, length: Int, logoutBeforeRead: Boolean): ByteArray?
}
