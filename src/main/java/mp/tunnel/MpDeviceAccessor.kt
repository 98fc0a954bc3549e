/*
 * Moves device properties over the MP tunnel. applyConfiguration writes the selected writable
 * properties, writeConfigurationBySerial reads the selected properties into a DeviceConfiguration,
 * and readModelPool fetches the raw bytes of one model pool. In each case the MpCommunicator
 * builds the requests, they are sent on the channel from the DeviceConnection, and the same
 * MpCommunicator parses the responses. Property failures end up as
 * IncompleteConfigurationException, which carries the completed and missing properties and a
 * Remedy. Model pool failures become MpReadException.
 */
package mp.tunnel

import app.connection.ConnectionSettings
import app.connection.DeviceAccessor
import app.connection.DeviceException.Remedy
import app.connection.IncompleteConfigurationException
import app.connection.PropertyError
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLECommunicationException
import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.Stopwatch
import com.google.common.util.concurrent.Uninterruptibles
import app.config.DeviceConfiguration
import java.io.IOException
import java.util.concurrent.TimeUnit
import app.tunnel.MpTunnelHelper as ActuatorMaintenance

/**
 * Handles reading properties in a [DeviceConfiguration] and writing property values (submitted to [applyConfiguration]).
 *
 * Writes every writable property with MP access that the filter includes,
 * stops writing when the first property with closeNfcConnectionOnWrite flag was written,
 * throwing an [IncompleteConfigurationException] in order to
 * indicate, that the connection should be closed after this write operation.
 */
class MpDeviceAccessor(
    private val mpTunnelHelper: DeviceConnection,
    private val mpRequestFactory: MpCommunicator,
    private val actuatorMaintenance: ActuatorMaintenance,
    private val settings: ConnectionSettings
) : DeviceAccessor {

    /**
     * Keeps profile order and stops just after the first flagged property. For example, included
     * properties A, B (flagged) and C yield [A, B], so only the last element can carry the flag.
     */
    private fun collectProperties(config: DeviceConfiguration, propertyFilter: DevicePropertyFilter): List<DeviceProperty> {
        return buildList {
            for (property in config.deviceProfile.properties) {
                if (property.accessMode.hasMpAccess() && property.isWritable && propertyFilter.includes(property)) {
                    add(property)
                    if (property.isCloseNfcConnectionOnWrite) {
                        break
                    }
                }
            }
        }
    }

    /**
     * Fast mode retries reads through transferWithRetries, while normal mode makes one pass. A BLE
     * failure becomes BLE_COMMUNICATION_ERROR, an IncompleteConfigurationException passes through
     * unchanged, and any other IOException becomes TRY_AGAIN.
     */
    private fun performTunnelTransfer(properties: List<DeviceProperty>, config: DeviceConfiguration) {
        try {
            if (settings.isFastMode) {
                transferWithRetries(properties, config)
            } else {
                transferOnce(properties, config)
            }
        } catch (ioe: BLECommunicationException) {
            throw IncompleteConfigurationException(ioe, Remedy.BLE_COMMUNICATION_ERROR)
        } catch (ice: IncompleteConfigurationException) {
            throw ice
        } catch (ioe: IOException) {
            throw IncompleteConfigurationException(ioe, Remedy.TRY_AGAIN)
        }
    }

    @Throws(IOException::class)
    private fun transferOnce(properties: List<DeviceProperty>, config: DeviceConfiguration) {
        val tunnel = mpTunnelHelper.channel
        val requests = mpRequestFactory.createPropertyReadRequests(properties)
        try {
            // The mode is FAIL only when debug is on and fast mode is off; in every other case it
            // is RETURN_ERROR.
            val responses = tunnel.executeRequests(requests, if (settings.isDebugEnabled && !settings.isFastMode) MpMode.FAIL else MpMode.RETURN_ERROR)
            mpRequestFactory.readProperties(properties, requests, responses, config)
        } catch (tunnelException: MpTunnelException) {
            // Only MpTunnelResponsesException carries partial responses. Any other
            // MpTunnelException gives an empty list, but the responses that did arrive are still
            // parsed into config.
            val responses = (tunnelException as? MpTunnelResponsesException)?.mpResponses.orEmpty()
            try {
                mpRequestFactory.readProperties(properties, requests, responses, config)
            } catch (incompleteConfiguration: IncompleteConfigurationException) {
                // Each missing property gets the tunnel exception as its error in place of the
                // parse error, while the completed list and remedy are kept.
                val missingProperties = incompleteConfiguration.missingProperties.map { e -> PropertyError(e.property, tunnelException) }
                throw IncompleteConfigurationException(tunnelException, incompleteConfiguration.completedProperties, incompleteConfiguration.remedy, missingProperties)
            }
        }
    }

    /**
     * Reruns transferOnce on the still-missing properties until all are read or a pass leaves the
     * retry list size unchanged. For example, with 5 properties, pass 1 completes 3 and the list
     * drops to 2. Pass 2 completes 1 and the list drops to 1. Pass 3 completes none, so the loop
     * ends with 4 completed and the last pass's missing list reported.
     */
    @Throws(IOException::class)
    private fun transferWithRetries(properties: List<DeviceProperty>, config: DeviceConfiguration) {
        val completedProperties: MutableList<DeviceProperty> = ArrayList()
        val missingProperties: MutableList<PropertyError> = ArrayList()
        val retryList: MutableList<DeviceProperty> = ArrayList(properties)
        var remedy = Remedy.TRY_AGAIN
        do {
            val sizeBefore = retryList.size
            missingProperties.clear()
            try {
                transferOnce(retryList, config)
                completedProperties.addAll(retryList)
                retryList.clear()
            } catch (incompleteConfiguration: IncompleteConfigurationException) {
                remedy = incompleteConfiguration.remedy
                completedProperties.addAll(incompleteConfiguration.completedProperties)
                missingProperties.addAll(incompleteConfiguration.missingProperties)
                // After the completed properties are removed, retaining only the reported missing
                // ones also drops any property that was neither completed nor reported missing, so
                // it is not retried.
                retryList.removeAll(incompleteConfiguration.completedProperties)
                retryList.retainAll(incompleteConfiguration.missingProperties.map { it.property })
            }
        } while (retryList.isNotEmpty() && sizeBefore != retryList.size)
        // Holds only the last pass's failures, because the list is cleared at the start of every
        // pass. If the final pass succeeded, it is empty and nothing is thrown.
        if (missingProperties.isNotEmpty()) {
            throw IncompleteConfigurationException(missingProperties.first().error, completedProperties, remedy, missingProperties)
        }
    }

    /**
     * Every branch throws, using the same Remedy mapping as performTunnelTransfer.
     */
    @Throws(IncompleteConfigurationException::class)
    private fun rethrowAsTunnelException(e: Exception) {
        if (e is IncompleteConfigurationException) {
            throw e
        } else if (e is BLECommunicationException) {
            throw IncompleteConfigurationException(e, Remedy.BLE_COMMUNICATION_ERROR)
        } else {
            throw IncompleteConfigurationException(e, Remedy.TRY_AGAIN)
        }
    }

    /**
     * Throws the cause of [ex] if it is a [MpReadException].
     * Otherwise a [MpReadException] is constructed from the exception and then thrown.
     */
    @Throws(MpReadException::class)
    private fun unwrapIoCause(ex: Exception): MpReadException {
        when (val cause = ex.cause) {
            is MpReadException -> throw cause
            else -> throw MpReadException(ex)
        }
    }

    /**
     * Sends all writes in one FAIL-mode batch, then waits the full delay given by the factory,
     * even if the thread is interrupted. Any IOException, including one raised while building the
     * requests, is mapped by rethrowAsTunnelException.
     */
    @Throws(IncompleteConfigurationException::class)
    private fun sendWriteRequests(properties: List<DeviceProperty>, config: DeviceConfiguration) {
        try {
            val tunnel = mpTunnelHelper.channel
            val writeRequests = mpRequestFactory.createWriteRequests(properties, config)
            tunnel.executeRequests(writeRequests.requestList, MpMode.FAIL)
            log.debug("Sleeping for ${writeRequests.delayAfterWriteMs}ms after performing MP write requests")
            Uninterruptibles.sleepUninterruptibly(writeRequests.delayAfterWriteMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (ioe: IOException) {
            log.debug("Writing data over MP tunnel has failed (%s)", *arrayOf<Any?>(ioe))
            rethrowAsTunnelException(ioe)
        }
    }

    override fun applyConfiguration(config: DeviceConfiguration, propertyFilter: DevicePropertyFilter) {
        val watch: Stopwatch = Stopwatch.createStarted()
        try {
            val propertiesToWrite = collectProperties(config, propertyFilter)
            if (propertiesToWrite.isEmpty()) {
                log.debug("Nothing to write over MP tunnel")
            } else {
                // Builds the name list only when logging is enabled.
                if (log.isLoggable) {
                    log.debug("Properties to write over MP tunnel: %s", propertiesToWrite.map { prop -> prop.propertyName })
                }
                log.debug("Writing data over MP tunnel...")
                sendWriteRequests(propertiesToWrite, config)
                log.debug("Successfully written data over MP tunnel")
                // Checking only the last element is enough, since collectProperties stops right
                // after a flagged property.
                val closeAfterWrite = propertiesToWrite.last().isCloseNfcConnectionOnWrite
                if (closeAfterWrite) {
                    log.debug("Throwing exception to signal that NFC connection should be closed after writing property with closeNfcConnectionOnWrite flag")
                    // Thrown only after a successful write, with a null cause and every written
                    // property listed as completed.
                    throw IncompleteConfigurationException(null, propertiesToWrite, Remedy.WRITE_STOPPED_ON_CLOSE_NFC_CONNECTION_FLAG)
                }
            }
        } finally {
            // Runs on success and on exception, so the duration is logged for every outcome.
            watch.stop()
            log.debug("Writing data over MP tunnel lasted %d ms", watch.elapsed(TimeUnit.MILLISECONDS))
        }
    }

    /**
     * Builds the model pool read requests, with a logout first when requested, and sends them in
     * FAIL mode. It returns the data of the processed result. Both IOException and
     * MpResponseException go through unwrapIoCause, which throws a cause that is already an
     * MpReadException as it is.
     */
    @Throws(MpReadException::class)
    override fun readModelPool(modelPoolId: Int, length: Int, logoutBeforeRead: Boolean): ByteArray? {
        return try {
            val tunnel = mpTunnelHelper.channel
            val requests = mpRequestFactory.createReadRequests(modelPoolId, length, logoutBeforeRead)
            val responses = tunnel.executeRequests(requests, MpMode.FAIL)
            mpRequestFactory.processResponses(requests, responses).data
        } catch (ioe: IOException) {
            throw unwrapIoCause(ioe)
        } catch (e: MpResponseException) {
            throw unwrapIoCause(e)
        }
    }

    /**
     * Registers the profile and serial number with actuatorMaintenance before timing starts. It
     * then reads every MP-accessible property the filter includes into config, whether writable or
     * not and with no cut-off at a flagged property.
     */
    override fun writeConfigurationBySerial(config: DeviceConfiguration, propertyFilter: DevicePropertyFilter, serialNumber: SerialNumber?) {
        actuatorMaintenance.registerDevice(config.deviceProfile, serialNumber)
        val watch: Stopwatch = Stopwatch.createStarted()
        try {
            val requestedProperties = config.deviceProfile.properties
                .filter { it.accessMode.hasMpAccess() && propertyFilter.includes(it) }

            if (requestedProperties.isEmpty()) {
                log.debug("Nothing to read over MP tunnel")
            } else {
                log.debug("Reading data over MP tunnel...")
                performTunnelTransfer(requestedProperties, config)
                log.debug("Successfully read data over MP tunnel: %s", config)
            }
        } finally {
            watch.stop()
            log.debug("Reading of data over MP tunnel lasted %d ms", watch.elapsed(TimeUnit.MILLISECONDS))
        }
    }

    companion object {
        private val log = AppLog.TagLogger(MpDeviceAccessor::class.java)
    }

}
