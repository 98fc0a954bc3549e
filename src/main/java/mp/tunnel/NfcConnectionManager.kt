/*
 * Connects to NFC tags and runs configuration reads and writes against the device behind them,
 * retrying silently and waiting for the same tag to come back when the link drops. connect()
 * installs a tag, selects a reader/writer for it and hands that to nfcDeviceCom. readConfiguration
 * and writeConfiguration wrap a ReadOperation or WriteOperation and pass it through
 * executeOperation, execute and executeWithRetry, which drive the shared currentOperation
 * executor. operationOngoing lets only one operation run at a time; while it is set, connect()
 * accepts only the last tag again and wakes the waiting retry loop through ConnectionWaiter.
 * Listener callbacks are posted to the main looper.
 */
package mp.tunnel

import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.config.ConfigUpdateMode
import app.connection.CloudEventLoggingSettings
import app.connection.Connection
import app.connection.ConnectionException
import app.connection.ConnectionException.RecoveryAction
import app.connection.ConnectionListener
import app.connection.ConnectionListener.ConnectionEvent
import app.connection.ConnectionSettings
import app.connection.ConfigurationReader
import app.connection.DeviceException
import app.connection.DeviceException.Remedy
import app.connection.DeviceState
import app.connection.DeviceStateListener
import app.connection.IncompleteConfigurationException
import app.connection.NullWriteValidator
import app.connection.WriteValidator
import app.connection.isWriteValid
import app.gateway.ConnectedNfcTag
import app.bridge.TagUtils
import ch.evvarix.nfcapp.analytics.AssistantEventLogEntry
import ch.evvarix.nfcapp.analytics.AssistantEventLogEventHandler
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import ch.ergon.android.util.AppLog.TagLogger
import ch.ergon.android.util.ExceptionUtils
import com.google.common.base.Preconditions
import com.google.common.collect.FluentIterable
import com.google.common.collect.Iterables
import configuration.ConfigFlag
import app.config.DeviceConfiguration
import java.io.Closeable
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Collaborators: tagFactory turns an Intent into a tag, nfcReaderWriterProvider picks the
 * reader/writer for each tag, nfcDeviceCom performs the device reads and writes, and settings
 * supplies the retry switch and is passed to write validation.
 */
class NfcConnectionManager(
    private val tagFactory: TagFromIntentResolver,
    private val assistantEventLogEventHandler: AssistantEventLogEventHandler,
    private val nfcReaderWriterProvider: TagHandlerSelector,
    private val nfcDeviceCom: DeviceConfigAccessor,
    private val settings: ConnectionSettings
) : ConfigurationReader {
    /**
     * Listener notifications are posted through this handler, so they run on the main thread
     * whichever thread connects or executes an operation.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * LinkedHashSet keeps listeners in registration order, and registering the same listener twice
     * leaves one entry.
     */
    private val connectionListeners = LinkedHashSet<ConnectionListener>()
    private val deviceStateListeners = LinkedHashSet<DeviceStateListener>()
    /**
     * Kept across calls so a later read or write can resume it; it is replaced only by
     * resetOperation or by a MUST_RESTART in executeWithRetry.
     */
    private var currentOperation: OperationExecutor = OperationExecutor.empty()

    /**
     * Starts as NULL_TAG, so isConnected and the checks in connect() have a tag to query before
     * any real tag arrives.
     */
    private var currentTag: NfcTag = NfcTag.NULL_TAG
    private val connectionWaiter = ConnectionWaiter()
    /**
     * Set by execute for the whole operation; connect() reads it to choose between a fresh
     * connection and a reconnection during I/O.
     */
    private val operationOngoing = AtomicBoolean(false)

    /**
     * One-shot gate between connect() and executeWithRetry: the retry loop blocks in await until
     * connect() reinstalls the last tag and calls signal.
     */
    private class ConnectionWaiter {
        private var latch = CountDownLatch(1)

        // Counting down releases a thread already waiting on the current latch; a new latch is
        // then installed, so the next await blocks until the next signal instead of returning at
        // once.
        fun signal() {
            log.debug("Connection signalled.")
            latch.countDown()
            latch = CountDownLatch(1)
        }

        // Returns true only when signalled within msTimeout; a timeout or an interruption both
        // yield false, which executeWithRetry treats as a lost connection.
        fun await(msTimeout: Long): Boolean {
            return try {
                log.debug("Waiting for connection.")
                val awaited = latch.await(msTimeout, TimeUnit.MILLISECONDS)
                log.debug(
                    if (awaited) "Connection was reestablished in time."
                    else "Connection timed out."
                )
                awaited
            } catch (e: InterruptedException) {
                log.debug("Waiting for connection was interrupted.")
                false
            }
        }
    }

    /**
     * Reading this has a side effect: when the tag reports it is not connected, the tag may be
     * closed by closeCurrentTagIfNeeded before false is returned.
     */
    override val isConnected: Boolean
        get() {
            val connected = currentTag.isConnected
            if (!connected) {
                closeCurrentTagIfNeeded()
            }
            return connected
        }

    /**
     * Drops any resumable progress, so the next read or write starts with a fresh executor instead
     * of resuming.
     */
    override fun resetOperation() {
        currentOperation = OperationExecutor.empty()
    }

    /**
     * Only the device state cached in nfcDeviceCom is cleared; the current tag stays as it is.
     */
    override fun disconnect() {
        nfcDeviceCom.clearCachedDeviceState()
    }

    /**
     * Blocks the calling thread through executeWithRetry, including waits of up to 10 seconds for
     * a reconnection, and either returns a configuration or throws the last DeviceException.
     */
    override fun readConfiguration(
        devicePropertyFilter: DevicePropertyFilter,
        cloudEventLoggingSettings: CloudEventLoggingSettings,
        restrictedDeviceSet: NullWriteValidator?
    ): DeviceConfiguration {
        val nfcReadOperation = ReadOperation(devicePropertyFilter, restrictedDeviceSet)
        nfcReadOperation.cloudEventLoggingSettings = cloudEventLoggingSettings
        return executeOperation(nfcReadOperation)
    }

    /**
     * Runs a WriteOperation the same blocking way as readConfiguration; the returned configuration
     * is the operation's result configuration after the optional copy and read-back steps.
     */
    override fun writeConfiguration(
        configToWrite: DeviceConfiguration,
        supportedDeviceFilter: WriteValidator,
        propertyFilterForWrite: DevicePropertyFilter,
        propertyFilterForReadBack: DevicePropertyFilter,
        logEventToCloud: CloudEventLoggingSettings
    ): DeviceConfiguration =
        WriteOperation(
            configToWrite,
            supportedDeviceFilter,
            propertyFilterForWrite,
            propertyFilterForReadBack,
        ).let {
            it.cloudEventLoggingSettings = logEventToCloud
            executeOperation(it)
        }

    /**
     * An IllegalArgumentException from resolving the tag or from connect() is logged and turned
     * into false.
     */
    fun connectFromIntent(parameters: Intent): Boolean {
        return try {
            connect(tagFactory.resolveTag(parameters)!!)
        } catch (e: IllegalArgumentException) {
            log.info("Could not connect to tag (%s)", e.message)
            false
        }
    }

    /**
     * Decision table: no operation running means the new tag replaces the current one and
     * NEW_CONNECTION_DETECTED is posted; an operation running with the same tag (isSameTag)
     * reinstalls it and releases the waiting retry loop without posting an event; an operation
     * running with another tag is refused. An IOException while connecting yields false.
     */
    fun connect(nfcTag: NfcTag): Boolean {
        // Both flags are captured on entry, so every branch below decides on the state from before
        // any tag is replaced.
        val isReconnectToLastTag = currentTag.isSameTag(nfcTag)
        val isOperationOngoing = operationOngoing.get()
        return try {
            // A connected tag with a blank id short-circuits: true is returned and the passed tag
            // is neither connected nor installed.
            if (currentTag.isConnected && currentTag.isIdBlank) {
                log.debug("current vav compact tag is already connected!")
                return true
            }
            // Identity comparison, unlike isSameTag above: a re-delivered instance of the current
            // tag is not closed before being set up again.
            val isOtherTag = currentTag !== nfcTag
            // The old tag is closed only when it is about to be replaced, that is, with no
            // operation running or on a reconnect; a different tag arriving during I/O leaves it
            // open.
            if (isOtherTag && currentTag.isConnected && (!isOperationOngoing || isReconnectToLastTag)) {
                closeTag(currentTag)
            }
            if (!isOperationOngoing) {
                setupConnection(nfcTag, isReconnectToLastTag)
                postConnectionCallback(ConnectionListener.ConnectionEvent.NEW_CONNECTION_DETECTED)
                return true
            }
            if (isOperationOngoing && isReconnectToLastTag) {
                setupConnection(nfcTag, isReconnectToLastTag)
                connectionWaiter.signal()
                return true
            }
            log.debug("Connection ignored due to ongoing I/O operation with different tag.")
            false
        } catch (e: IOException) {
            log.warn("Connecting failed (%s)", ExceptionUtils.describeRootCause(e))
            false
        }
    }

    /**
     * currentTag is assigned before nfcTag.connect(), so it already points to the new tag if
     * connecting throws an IOException.
     */
    private fun setupConnection(nfcTag: NfcTag, isReconnectToLastTag: Boolean) {
        currentTag = nfcTag
        nfcTag.connect()
        nfcReaderWriterProvider.select(nfcTag)
        nfcReaderWriterProvider.get().let { readerWriter ->
            readerWriter.connect(nfcTag)
            // The provider must return a reader/writer here; null throws a NullPointerException,
            // which connect() does not catch. Operation steps reach the tag through this
            // reader/writer.
            nfcDeviceCom.setNfcReaderWriter(readerWriter!!)
        }
        log.debug(
            "Successfully connected to Tag %s UID: %s (is reconnect: %s).",
            nfcTag,
            nfcTag.tagId,
            isReconnectToLastTag
        )
    }

    /**
     * The set makes a repeated registration of the same listener a no-op, though it is still
     * logged.
     */
    fun registerConnectionListener(
        listener: ConnectionListener,
    ) {
        addConnectionListener(listener)
        log.debug("registered ConnectionListener: " + listener.javaClass.simpleName)
    }

    /**
     * Synchronized on the manager so changes to the set never interleave with the snapshot taken
     * in notifyConnectionListeners.
     */
    @Synchronized
    private fun addConnectionListener(listener: ConnectionListener): Boolean {
        return connectionListeners.add(
            listener
        )
    }

    fun unregisterConnectionListener(
        listener: ConnectionListener,
    ) {
        removeConnectionListener(listener)
        log.debug("unregistered ConnectionListener: " + listener.javaClass.simpleName)
    }

    @Synchronized
    private fun removeConnectionListener(listener: ConnectionListener): Boolean {
        return connectionListeners.remove(
            listener
        )
    }

    /**
     * Failures to close are logged and swallowed so that connect() can go on to set up the new
     * tag.
     */
    private fun closeTag(tag: Closeable) {
        try {
            tag.close()
        } catch (e: IOException) {
            log.errorWithThrowable(
                e,
                NfcConnectionManager::class.java.simpleName,
                "Closing of NfcA-Tag failed"
            )
        }
    }

    /**
     * Only tags with a blank id that are not a ConnectedNfcTag are closed here; every other tag
     * stays open.
     */
    private fun closeCurrentTagIfNeeded() {
        if (currentTag.isIdBlank && currentTag !is ConnectedNfcTag) {
            TagUtils.close(currentTag)
        }
    }

    /**
     * Runs on the main thread via postConnectionCallback; iterating a copy lets a listener
     * register or unregister during its callback without changing the set being iterated. Events
     * other than the three handled are ignored, yet the returned count is the size of the
     * snapshot.
     */
    @Synchronized
    private fun notifyConnectionListeners(
        connectionEvent: ConnectionEvent,
        connection: Connection
    ): Int {
        val connectionListenerSet = connectionListeners.toSet()
        for (connectionListener in connectionListenerSet) {
            when (connectionEvent) {
                ConnectionListener.ConnectionEvent.NEW_CONNECTION_DETECTED -> connectionListener.onNewConnection(
                    connection
                )

                ConnectionListener.ConnectionEvent.TRYING_TO_RECONNECT -> connectionListener.onReconnecting(
                    connection
                )

                ConnectionListener.ConnectionEvent.DID_RECONNECT -> connectionListener.onReconnected(
                    connection
                )

                else -> {}
            }
        }
        return connectionListenerSet.size
    }

    /**
     * A new Connection wrapping this manager is built for each posted event.
     */
    private fun postConnectionCallback(callback: ConnectionListener.ConnectionEvent) {
        handler.post {
            val notifiedCount = notifyConnectionListeners(
                callback,
                Connection(this@NfcConnectionManager)
            )
            log.debug("notified $notifiedCount ConnectionListeners")
        }
    }

    /**
     * Same snapshot pattern as notifyConnectionListeners, so listeners may change the set from
     * inside onStateChanged.
     */
    @Synchronized
    private fun notifyDeviceStateListeners(state: app.connection.DeviceState): Int {
        deviceStateListeners.toSet().let { listeners ->
            for (listener in listeners) {
                listener.onStateChanged(state)
            }
            return listeners.size
        }
    }

    private fun postDeviceState(state: app.connection.DeviceState) {
        handler.post {
            val notifiedCount = notifyDeviceStateListeners(state)
            log.debug("notified $notifiedCount DeviceStateListeners")
        }
    }

    /**
     * Steps: read the configuration for readFilter, then read the device state, then optionally
     * log to the cloud; the result lands in the base class's resultConfiguration.
     */
    inner class ReadOperation(
        readPropertyFilter: DevicePropertyFilter,
        restrictedDeviceSet: NullWriteValidator?
    ) : OperationExecutor.OperationHandler() {
        private val readFilter: DevicePropertyFilter = readPropertyFilter

        private val readProperties = ArrayList<DeviceProperty>()
        override val nfcDevice: DeviceConfigAccessor = nfcDeviceCom
        override val logEntryType: AssistantEventLogEntry.EventId =
            AssistantEventLogEntry.EventId.NFC_READ

        /**
         * Continuing an earlier read is accepted only for another ReadOperation with a matching
         * filter; any other case throws MUST_RESTART, which executeWithRetry answers by restarting
         * once with a fresh executor.
         */
        override fun resume(newOperation: OperationExecutor.OperationHandler) {
            if (newOperation !is ReadOperation) {
                throw ConnectionException(
                    "Operation can not be resumed",
                    RecoveryAction.MUST_RESTART
                )
            }

            if (!filtersMatch(newOperation.readFilter, readFilter)) {
                throw ConnectionException(
                    "Operation with differing property filter can not be resumed",
                    RecoveryAction.MUST_RESTART
                )
            }
        }

        /**
         * A read accepts any device state; unlike WriteOperation, there is no device or power
         * validation.
         */
        override fun onDeviceState(deviceState: DeviceState) = Unit

        override fun onError(error: DeviceException) {
            handleError(error)
        }

        /**
         * Always throws. For reads, power and device-identity remedies force a restart, TRY_AGAIN
         * is retried silently, and everything else goes to the user.
         */
        fun handleError(e: DeviceException): Nothing =
            when (e.remedy) {
                Remedy.WRONG_POWER_STATE,
                Remedy.USE_NEW_DEVICE,
                Remedy.WRONG_DEVICE_TYPE,
                Remedy.WRONG_DEVICE ->
                    throw ConnectionException(e, RecoveryAction.MUST_RESTART)

                Remedy.TURN_POWER_ON,
                Remedy.BLE_COMMUNICATION_ERROR,
                Remedy.PROFILE_MISMATCH,
                Remedy.UNSUPPORTED_TAG,
                Remedy.WRITE_STOPPED_ON_CLOSE_NFC_CONNECTION_FLAG,
                Remedy.NOT_ALL_VALUES_WRITTEN,
                Remedy.EEPROM_UNINITIALIZED ->
                    throw ConnectionException(e, RecoveryAction.MUST_INFORM_USER)

                Remedy.TRY_AGAIN ->
                    throw ConnectionException(e, RecoveryAction.CAN_RETRY_SILENTLY)
            }

        /**
         * The device state reached by a successful read is posted to DeviceStateListeners on the
         * main thread.
         */
        override fun onSuccess(deviceState: DeviceState) {
            super.onSuccess(deviceState)
            postDeviceState(deviceState)
            readProperties.clear()
        }

        /**
         * resultConfiguration and deviceState must already be set on the base class; otherwise
         * this throws instead of building steps. Step order matters: the configuration is read
         * before the device state, and logging comes last.
         */
        override fun createSteps(): ArrayList<Function1<Long, Unit>> {
            val resultConfiguration = resultConfiguration
                ?: throw IllegalStateException(
                    "resultConfiguration was not initialized. " +
                            "initialize() must be called before getSteps(). "
                )
            val deviceState = checkNotNull(deviceState)

            return ArrayList<Function1<Long, Unit>>().also {
                it.add { nfcDevice.readConfiguration(resultConfiguration, deviceState, readFilter) }
                it.add { nfcDevice.readDeviceState(resultConfiguration, deviceState) }
                if (isCloudLoggingEnabled()) {
                    it.add { l: Long -> logOperationToCloud(assistantEventLogEventHandler, l) }
                }
            }
        }
    }

    /**
     * Steps write the device state, write the properties left over from earlier attempts, may
     * silence NFC and stop, may copy written values into the result, read back what has not yet
     * been read, and log. Progress lists survive failed attempts so a resumed write skips finished
     * work.
     */
    inner class WriteOperation(
        private val configToWrite: DeviceConfiguration,
        private val supportedDeviceFilter: WriteValidator,
        propertyFilterForWrite: DevicePropertyFilter,
        propertyFilterForReadback: DevicePropertyFilter
    ) : OperationExecutor.OperationHandler() {
        private val writeFilter: DevicePropertyFilter = propertyFilterForWrite
        private val readBackFilter: DevicePropertyFilter = propertyFilterForReadback
        /**
         * The whole profile, used for progress counts, for the read-back guard and for finding the
         * silence trigger property.
         */
        private val allProperties: Collection<DeviceProperty> =
            configToWrite.deviceProfile.properties
        /**
         * Grows with the completedProperties of each IncompleteConfigurationException during the
         * write step, and is cleared only on success.
         */
        private var writtenProperties: MutableList<DeviceProperty> = ArrayList()

        // NOTE: Properties already read back are collected here so that a retry does not read them again
        private var pendingProperties: MutableList<DeviceProperty> = ArrayList()
        override val nfcDevice: DeviceConfigAccessor = nfcDeviceCom
        override val logEntryType: AssistantEventLogEntry.EventId =
            AssistantEventLogEntry.EventId.NFC_WRITE

        /**
         * Continuing an earlier write requires the same operation type, matching write and
         * read-back filters, an equal supportedDeviceFilter and the identical configToWrite
         * instance; each mismatch throws MUST_RESTART.
         */
        override fun resume(newOperation: OperationExecutor.OperationHandler) {
            if (newOperation !is WriteOperation) {
                throw ConnectionException(
                    "Operation can not be resumed",
                    RecoveryAction.MUST_RESTART
                )
            }

            val isWriteSame = filtersMatch(newOperation.writeFilter, writeFilter)
            val isReadSame = filtersMatch(newOperation.readBackFilter, readBackFilter)

            if (!isWriteSame || !isReadSame) {
                throw ConnectionException(
                    String.format(
                        "Operation can not be resumed with different %s",
                        String.format(
                            "%s%s",
                            if (!isWriteSame) "writeFilter " else "",
                            if (!isReadSame) "readBackFilter" else ""
                        )
                    ),
                    RecoveryAction.MUST_RESTART
                )
            }

            if (newOperation.supportedDeviceFilter != supportedDeviceFilter) {
                throw ConnectionException(
                    "Operation can not be resumed, " +
                            "supported device filter has changed. ",
                    RecoveryAction.MUST_RESTART
                )
            }

            // Identity, not equality: an equal copy of the configuration still forces a restart.
            if (newOperation.configToWrite !== configToWrite) {
                throw ConnectionException(
                    "Operation can not be resumed, different instance of configToWrite. ",
                    RecoveryAction.MUST_RESTART
                )
            }
        }

        /**
         * Copies the values of the filtered properties from the written configuration into the
         * result with CLEAR_DIRTY_FLAG_IF_SET, so the result shows the written values without
         * reading them from the device.
         */
        private fun updateWrittenConfiguration(
            refreshedPropertiesFilter: DevicePropertyFilter,
            writtenConfiguration: DeviceConfiguration,
            resultConfiguration: DeviceConfiguration
        ) {
            Iterables.filter(
                writtenConfiguration.deviceProfile.properties
            ) { property -> refreshedPropertiesFilter.includes(property) }.apply {
                forEach {
                    resultConfiguration.setValue(
                        it!!,
                        writtenConfiguration.getPropertyValue(it),
                        ConfigUpdateMode.CLEAR_DIRTY_FLAG_IF_SET
                    )
                }
            }
        }

        /**
         * Validation may throw first; then the tunnel's accessibility must equal
         * configToWrite.isPowered. A configuration for an unpowered device meeting an accessible
         * tunnel throws WRONG_POWER_STATE, which handleError maps to MUST_INFORM_USER.
         */
        override fun onDeviceState(deviceState: DeviceState) {
            supportedDeviceFilter.validate(
                settings,
                configToWrite,
                deviceState,
                currentTag
            )
            if (deviceState.tunnelState.isAccessible() != configToWrite.isPowered) {
                throw DeviceException("Power state does not match", Remedy.WRONG_POWER_STATE)
            }
        }

        /**
         * The configuration to write serves as both the starting and the expected configuration.
         */
        override fun initialConfiguration(): DeviceConfiguration = configToWrite

        override fun expectedConfiguration(): DeviceConfiguration = configToWrite

        override fun onError(error: DeviceException) {
            handleError(error)
        }

        /**
         * Always throws. Unlike reads, device-identity and power remedies go to the user instead
         * of forcing a restart, and NOT_ALL_VALUES_WRITTEN is retried silently so the remaining
         * properties get written.
         */
        fun handleError(e: DeviceException): Nothing =
            when (e.remedy) {
                Remedy.TURN_POWER_ON,
                Remedy.UNSUPPORTED_TAG,
                Remedy.BLE_COMMUNICATION_ERROR,
                Remedy.WRONG_POWER_STATE,
                Remedy.WRITE_STOPPED_ON_CLOSE_NFC_CONNECTION_FLAG,
                Remedy.EEPROM_UNINITIALIZED,
                Remedy.PROFILE_MISMATCH,
                Remedy.USE_NEW_DEVICE,
                Remedy.WRONG_DEVICE_TYPE,
                Remedy.WRONG_DEVICE ->
                    throw ConnectionException(
                        e,
                        RecoveryAction.MUST_INFORM_USER
                    )

                Remedy.NOT_ALL_VALUES_WRITTEN,
                Remedy.TRY_AGAIN ->
                    throw ConnectionException(
                        e,
                        RecoveryAction.CAN_RETRY_SILENTLY
                    )
            }

        /**
         * Progress is cleared on success, so a later reuse of this operation writes and reads
         * everything again.
         */
        override fun onSuccess(deviceState: DeviceState) {
            super.onSuccess(deviceState)
            writtenProperties.clear()
            pendingProperties.clear()
        }

        /**
         * Blocks the executing thread for 2 seconds after closing the tag.
         */
        private fun closeAndSettle() {
            log.debug("Closing NFC connection")
            currentTag.close()
            log.debug("Sleeping for 2000 ms to let target device settle")
            Thread.sleep(2000)
        }

        override fun createSteps(): List<Function1<Long, Unit>> {
            val resultConfiguration = resultConfiguration
                ?: throw IllegalStateException(
                    "resultConfiguration was not initialized. " +
                            "initialize() must be called before getSteps(). "
                )
            val deviceState = checkNotNull(deviceState)

            return ArrayList<Function1<Long, Unit>>().also {
                // The device state goes out before any property values.
                it.add {
                    nfcDevice.writeDeviceState(deviceState, configToWrite)
                }
                // Skips properties written in earlier attempts. Example: 40 properties in the
                // profile and 15 completed before a failure logs "Writing 25 properties out of
                // 40"; the count uses allProperties, not writeFilter.
                it.add {
                    try {
                        log.debug(
                            "Writing %d properties out of %d",
                            allProperties.size - writtenProperties.size,
                            allProperties.size
                        )

                        nfcDevice.writeFromMpTunnel(
                            configToWrite,
                            DevicePropertyFilter {
                                writeFilter.includes(it) && !writtenProperties.contains(
                                    it
                                )
                            },
                            deviceState
                        )

                        log.debug("Successfully wrote configuration: $configToWrite")
                    } catch (e: IncompleteConfigurationException) {
                        writtenProperties.addAll(e.completedProperties)
                        // When the device stopped because of the close-connection flag, the tag is
                        // closed and the settle pause runs before the exception is rethrown.
                        if (e.remedy == Remedy.WRITE_STOPPED_ON_CLOSE_NFC_CONNECTION_FLAG) {
                            closeAndSettle()
                        }
                        throw e
                    }
                }
                // The silence step exists only for an unpowered configuration with
                // NFC_SILENCE_FLAG. The trigger is the first write-filtered property whose value
                // equals its trigger value as an integer BigDecimal; BigDecimal equality includes
                // scale, so with a trigger of 1 a value of 1 matches but 1.0 does not.
                if (configToWrite.hasConfigFlag(ConfigFlag.NFC_SILENCE_FLAG) && !configToWrite.isPowered) {
                    val nfcChipSilenceTriggerProperty = allProperties.firstOrNull { property ->
                        writeFilter.includes(property) &&
                                property.nfcChipSilenceTriggerValue != null &&
                                configToWrite.getPropertyValue(property) == BigDecimal(
                            property.nfcChipSilenceTriggerValue!!.toInt()
                        )
                    }

                    if (nfcChipSilenceTriggerProperty != null) {
                        // This step always ends the attempt by throwing, so later steps are not
                        // reached in this attempt; completedProperties is the live
                        // writtenProperties list.
                        it.add {
                            log.debug(
                                "Setting NFC silence flag on device and closing " +
                                        "NFC connection after writing property with " +
                                        "value matching nfcChipSilenceTriggerValue"
                            )

                            nfcDevice.disconnectNfc()
                            closeAndSettle()

                            throw IncompleteConfigurationException(
                                e = null,
                                completedProperties = writtenProperties,
                                remedy = Remedy.WRITE_STOPPED_ON_CLOSE_NFC_CONNECTION_FLAG
                            )
                        }
                    }
                }

                // The copy step is added only when the default validator accepts this write for
                // the settings, configuration, state and current tag.
                if (WriteValidator.default.isWriteValid(settings,
                        configToWrite, deviceState, currentTag)) {
                    it.add {
                        updateWrittenConfiguration(
                            readBackFilter,
                            configToWrite,
                            resultConfiguration
                        )
                    }
                }

                // Read-back steps are added only if at least one profile property passes
                // readBackFilter.
                if (Iterables.any(allProperties) { property ->
                        readBackFilter.includes(property)
                    }) {
                    // A full read of every read-back property runs first; the following step then
                    // reads through the tunnel only those not yet recorded as pending.
                    it.add {
                        nfcDevice.readConfiguration(
                            resultConfiguration, deviceState, readBackFilter
                        )
                    }
                    it.add {
                        try {
                            val filter = DevicePropertyFilter {
                                readBackFilter.includes(it) && !pendingProperties.contains(it)
                            }

                            // The counts iterate the profile twice, so they are computed only when
                            // logging is enabled.
                            if (log.isLoggable) {
                                log.debug(
                                    "Reading %d properties out of %d",
                                    FluentIterable.from(allProperties)
                                        .filter { property -> filter.includes(property) }
                                        .size(),
                                    FluentIterable.from(allProperties)
                                        .filter { property -> readBackFilter.includes(property) }
                                        .size()
                                )
                            }

                            nfcDevice.readFromMpTunnel(resultConfiguration, filter, deviceState)
                        } catch (e: IncompleteConfigurationException) {
                            // Progress is recorded before rethrowing so a resumed attempt skips
                            // these properties.
                            pendingProperties.addAll(e.completedProperties)
                            throw e
                        }
                    }
                }
                // Cloud logging comes last, after all write and read-back steps.
                if (isCloudLoggingEnabled()) {
                    it.add { l: Long -> logOperationToCloud(assistantEventLogEventHandler, l) }
                }
            }
        }
    }

    /**
     * A null result becomes a TRY_AGAIN DeviceException, so callers always get a configuration or
     * an exception.
     */
    private fun executeOperation(
        operation: OperationExecutor.OperationHandler
    ): DeviceConfiguration = execute(operation) ?:
        throw DeviceException("Did not receive a result", Remedy.TRY_AGAIN)

    /**
     * compareAndSet lets only one operation run; a concurrent call fails checkState with
     * IllegalStateException before touching the flag. The finally block clears the flag on every
     * exit, and an MpTunnelFailureException closes the tag before being rethrown.
     */
    private fun execute(operation: OperationExecutor.OperationHandler): DeviceConfiguration? {
        Preconditions.checkState(
            operationOngoing.compareAndSet(false, true),
            "Operation already ongoing."
        )

        return try {
            executeWithRetry(operation)
        } catch (h: MpTunnelFailureException) {
            closeCurrentTagIfNeeded()
            throw h
        } finally {
            operationOngoing.set(false)
        }
    }

    private fun executeWithRetry(
        operation: OperationExecutor.OperationHandler
    ): DeviceConfiguration? {
        // With 3 silent attempts and a 10 second reconnection wait, one connection episode blocks
        // for at most 3 attempts plus the waits.
        val maxRetryCount = 3
        val timeoutValueInMs = 10000L

        var retryCount = 0

        // NOTE: Restart a pending operation only once
        var alreadyRestarted = false
        // Thrown as is if the loop ends before any attempt, e.g. when the tag is gone and no
        // reconnection arrives within the timeout.
        var pendingError: DeviceException = DeviceException(
            "No NFC connection available",
            Remedy.TRY_AGAIN
        )

        while (retryCount < maxRetryCount) {
            // NOTE: Wait for connection in case of failure and retry. This is at this point
            //       only relevant after a failure and retry, in which case the connection
            //       might get dropped.
            val isConnected = isConnected
            // Without a connection, the loop blocks until connect() signals that the last tag is
            // back, or the timeout expires.
            if (isConnected || connectionWaiter.await(timeoutValueInMs)) {
                // A reconnection posts DID_RECONNECT and resets retryCount, giving the new
                // connection a full retry budget.
                if (!isConnected) {
                    postConnectionCallback(ConnectionListener.ConnectionEvent.DID_RECONNECT)
                    retryCount = 0
                }

                try {
                    log.debug("Silent retry %d", retryCount)
                    // The same executor is reused across iterations, so each retry can resume from
                    // the previous attempt's progress.
                    return currentOperation.executeOperation(operation)
                } catch (u: ConnectionException) {
                    // The ConnectionException must carry a DeviceException cause, as the
                    // handleError methods create; its cause becomes the error thrown if the loop
                    // gives up.
                    pendingError = u.cause!!

                    when (u.type) {
                        // NOTE: Restart the operation on resume error
                        RecoveryAction.MUST_RESTART -> {
                            if (!alreadyRestarted) {
                                log.debug("Restarting operation (%s).", u.message)
                                currentOperation = OperationExecutor(operation)
                                alreadyRestarted = true
                                continue
                            }
                            log.error("Operation has already been restarted. Aborting. ")
                            break
                        }

                        // NOTE: Recoverable error, attempt retry
                        RecoveryAction.CAN_RETRY_SILENTLY -> {
                            log.debug("Error in retry %d (%s).", retryCount, u.message)
                            // Example: failures at retryCount 0 and 1 raise it to 1 and 2 and
                            // retry; the third failure raises it to 3 and aborts. With retries
                            // disabled, the first failure aborts.
                            if (++retryCount < maxRetryCount && settings.isRetryEnabled) {
                                // When the link is gone, listeners hear TRYING_TO_RECONNECT, and
                                // the next iteration waits for the tag.
                                if (!this.isConnected) {
                                    postConnectionCallback(
                                        ConnectionListener.ConnectionEvent.TRYING_TO_RECONNECT
                                    )
                                }
                                continue
                            }
                            // NOTE: Abort because retry count is reached or retrying is disabled
                            log.error("Operation has been resumed too many times. Aborting retry attempt. ")
                            break
                        }

                        // NOTE: Non recoverable error. Abort retry.
                        RecoveryAction.MUST_INFORM_USER -> {
                            log.debug(
                                "NFC communication error in retry %d (%s). Aborting retry attempt.",
                                retryCount,
                                u.message
                            )
                            break
                        }

                        else -> {
                            log.error("Unknown remedy %s", u.type)
                            continue
                        }
                    }
                }
            }

            // Reached only when the wait for a reconnection timed out.
            log.debug("Silent retry %d timed out.", retryCount)
            break
        }

        // Log the error as a cloud event if the operation allows it
        val currentOp = currentOperation.operation
        if (currentOp?.isCloudLoggingEnabled() == true) {
            currentOp.logErrorToCloud(
                assistantEventLogEventHandler,
                currentOperation.elapsedMillis,
                pendingError
            )
        }
        // Every path that leaves the loop without a result ends here, throwing the last recorded
        // error.
        throw pendingError
    }

    companion object {
        /**
         * One logger shared by the manager, its inner operations and ConnectionWaiter.
         */
        private val log = TagLogger(
            NfcConnectionManager::class.java
        )
    }
}
