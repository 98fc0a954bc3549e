package mp.tunnel

import app.connection.CloudEventLoggingSettings
import app.connection.CloudEventLoggingSettings.CloudEventContext
import app.connection.ConnectionException
import app.connection.DeviceException
import app.connection.DeviceState
import app.connection.InvalidStateException
import ch.evvarix.nfcapp.analytics.AssistantEventLogEntry
import ch.evvarix.nfcapp.analytics.AssistantEventLogEventHandler
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import ch.ergon.android.util.AppLog.TagLogger
import ch.ergon.android.util.Stopwatch
import app.config.DeviceConfiguration
import java.util.Date
import java.util.Objects
import java.util.concurrent.TimeUnit

/**
 * An [OperationExecutor] is used to incrementally execute an [mp.tunnel.OperationExecutor.Operation].
 *
 *
 * This is allowing for the [mp.tunnel.OperationExecutor.Operation] to be resumed after an error to the last started step.
 *
 */
open class OperationExecutor {
    companion object {
        private val LOG: TagLogger = TagLogger(OperationExecutor::class.java)
        fun empty(): OperationExecutor {
            // Returns one shared instance that has no operation. Its executeOperation always fails
            // with MUST_RESTART.
            return UNRESUMABLE
        }

        private val UNRESUMABLE: OperationExecutor = object : OperationExecutor() {
            override fun executeOperation(newOperation: OperationHandler): DeviceConfiguration? {
                throw ConnectionException("Operation can not be resumed", ConnectionException.RecoveryAction.MUST_RESTART)
            }
        }
    }

    /**
     * An Operation specify the steps to execute and handle errors.
     *
     */
    abstract class OperationHandler {
        /**
         * Set in prepare and passed to cloud logging. It stays null if prepare never ran.
         */
        private var date: Date? = null

        /**
         * Gets the latest read or written device state
         *
         * @return the latest device state
         */
        var deviceState: DeviceState? = null
            private set
        private var configuration: DeviceConfiguration? = null
        var cloudEventLoggingSettings: CloudEventLoggingSettings = CloudEventLoggingSettings.ENABLED

        /**
         * Queries the cloud event context of the settings; always yields `null`.
         *
         * @return `null`
         */
        private val cloudEventContext: CloudEventContext?
            get() {
                return cloudEventLoggingSettings.context
            }

        /**
         * Attach a new operation. The attached operation should "override" this operation, so handle in a way users wants.
         *
         * @param newOperation the new operation which shall be attached to this operation.
         */
        @Throws(ConnectionException::class)
        abstract fun resume(newOperation: OperationHandler)

        /**
         * Called with the device state read when the operation is started. Gives the opportunity to validate the device state and possibly throw an exception.
         *
         * @param deviceState the device state for which this operation shall be checked
         */
        @Throws(DeviceException::class)
        abstract fun onDeviceState(deviceState: DeviceState)

        /**
         * Checks the given filters for agreement with the actual device configuration.
         *
         * @param devicePropertyFilter1 the first filter
         * @param devicePropertyFilter2 the second filter
         * @return `true` if [DevicePropertyFilter.includes] yields
         * the same value for both filters on every property of the configuration's profile
         */
        protected fun filtersMatch(devicePropertyFilter1: DevicePropertyFilter, devicePropertyFilter2: DevicePropertyFilter): Boolean {
            // All properties in an empty profile also count as matching.
            val configuration = configuration ?: return true // no device configuration --> skip check
            return configuration.deviceProfile.properties.all {
                devicePropertyFilter1.includes(it) == devicePropertyFilter2.includes(it) }
        }

        /**
         * Prepares for the operation to execute. This is called when a fresh start to the executor is made.
         *
         * @param deviceState the expected current device state
         * @throws DeviceException
         */
        @Throws(DeviceException::class)
        open fun prepare(deviceState: DeviceState) {
            this.deviceState = deviceState
            // The configuration from the EEPROM is preferred. Only when it is null is it loaded
            // through nfcDevice from the tunnel state and device version.
            configuration = deviceState.eepromConfiguration
                    ?: nfcDevice.loadConfiguration(deviceState.tunnelState, deviceState.deviceVersion)
            date = Date()
        }

        /**
         * From execution of the given operation in the constructor, request a list of steps to execute.
         *
         *
         * Subclasses usually return a list of lambdas, each representing a single *step*.
         *
         *
         * Only one step is executed at a time. After execution finished successfully, or failed with a
         * retryable error, the steps are resumed from where they left.
         *
         *
         * Each step receives the elapsed execution time in milliseconds as its `Long` parameter.
         *
         * @return list of lambda expressions, each representing a step to be executed. Can be empty
         * if the current state already represents the final state.
         */
        /** Called when all steps ran, with the device state the operation started from. */
        open fun onSuccess(deviceState: DeviceState) {
        }

        /**
         * Called only once per executor, on the first start, after prepare and onDeviceState
         * succeeded.
         */
        abstract fun createSteps(): List<(Long) -> Unit>

        /**
         * Returns whether Cloud Event Logging in this operation is enabled or not.
         */
        fun isCloudLoggingEnabled(): Boolean = cloudEventLoggingSettings.enabled

        /**
         * Handle the error by deciding how to handle the error and act upon it.
         *
         * @param e The exception that was thrown and needs to be handled
         */
        abstract fun onError(error: DeviceException)

        /**
         * The device communication interface it sends data over NFC
         *
         * @return the device communication interface
         */
        abstract val nfcDevice: DeviceConfigAccessor

        /**
         * Get the configuration which can be read and manipulated by the caller
         *
         * @return the current device configuration if available, `null` otherwise
         */
        protected open fun initialConfiguration(): DeviceConfiguration? {
            // Both this and expectedConfiguration default to the configuration set in prepare.
            // Subclasses override them to report different values for failure and success logging.
            return configuration
        }

        /**
         * Get the configuration which was present before performing this operation
         *
         * @return the last device configuration if available, `null` otherwise
         */
        protected open fun expectedConfiguration(): DeviceConfiguration? {
            return configuration
        }

        /**
         * Get the resulting configuration of this operation.
         *
         * @return the device configuration when operation was successful
         */
        val resultConfiguration: DeviceConfiguration?
            get() = configuration

        /**
         * Get the event ID of this operation. This is specifically used for logging.
         * @return the event id which indicates the type of operation
         */
        abstract val logEntryType: AssistantEventLogEntry.EventId

        /**
         * logging failed event in case of thrown DeviceException.
         * @param assistantEventLogHandler reference to the actual log creator class
         * @param executionTime the execution time of current operation
         * @param e corresponding DeviceException
         *
         */
        fun logErrorToCloud(assistantEventLogHandler: AssistantEventLogEventHandler, executionTime: Long, e: DeviceException?) {
            // Before prepare, deviceState and date are null, so null tunnel check result and date
            // are logged.
            assistantEventLogHandler.onEventFailure(
                    initialConfiguration(), e,
                    deviceState?.tunnelCheckResult, date, executionTime, logEntryType, nfcDevice.chipType,
                    cloudEventContext)
        }

        /**
         * logging successful event in case if the operation was successful
         * @param assistantEventLogHandler reference to the actual log creator class
         * @param executionTime the execution time of current operation
         */
        fun logOperationToCloud(assistantEventLogHandler: AssistantEventLogEventHandler, executionTime: Long) {
            assistantEventLogHandler.onEventSuccess(
                    expectedConfiguration(),
                    deviceState?.tunnelCheckResult, date, executionTime, logEntryType, nfcDevice.chipType, cloudEventContext)
        }
    }

    /**
     * Stopwatch measuring the total operations runtime.
     */
    private val stopwatch: Stopwatch

    /**
     * Stopwatch restarted on every handled step error; an operation can no longer be resumed once it ran for 60 seconds.
     */
    private val intervalTimer: Stopwatch
    /**
     * Null until the first start completes prepare, onDeviceState and createSteps.
     */
    private var steps: List<(Long) -> Unit>? = null
    /**
     * Index of the next step to run. It advances only after a step returns normally, so a failed
     * step runs again on the next attempt.
     */
    private var stepIndex = 0
    private var started = false

    constructor(op: OperationHandler?) {
        operation = op
        stopwatch = Stopwatch.createStarted()
        intervalTimer = Stopwatch.createStarted()
    }

    constructor() {
        operation = null
        stopwatch = Stopwatch.createStarted()
        intervalTimer = Stopwatch.createStarted()
    }

    /**
     * Checks that the given device state matches the state the operation was prepared with.
     *
     * @param comparedDeviceState the device state to compare
     * @throws DeviceException that is thrown if the comparison was not successful
     */
    @Throws(DeviceException::class)
    private fun checkDeviceState(comparedDeviceState: DeviceState?) {
        // Requires an operation whose deviceState was set by prepare; the !! throws
        // NullPointerException otherwise.
        checkNotNull(operation)
        val deviceState = operation.deviceState
        val diff = deviceState!!.diffFrom(comparedDeviceState!!)
        // Only serial number and power state differences are rejected. Any other difference is
        // accepted silently.
        if (!diff.isIdentical) {
            if (diff.seriesNumberDiffers) {
                throw DeviceException.WrongSerialNumberException(
                        Objects.toString(operation.deviceState!!.serialNumber),
                        Objects.toString(comparedDeviceState.serialNumber))
            } else if (diff.powerStateDiffers) {
                throw DeviceException("Power state does not match", DeviceException.Remedy.WRONG_POWER_STATE)
            }
        }
    }

    private fun executeStep() {
        // Thread.interrupted() clears the flag, so the interrupt is reported once through the
        // exception.
        if (Thread.interrupted()) { // Do not proceed if we got interrupted
            throw InvalidStateException("Thread was interrupted.")
        }
        LOG.debug("%s: Executing step %d", javaClass.simpleName, stepIndex)
        // Each step receives the total stopwatch time in milliseconds, which sums every
        // executeOperation run.
        steps!![stepIndex](stopwatch.elapsed(TimeUnit.MILLISECONDS))
    }

    private fun isTimedOut(): Boolean {
        // Measured from construction or from the last handled step error. For example, an error at
        // 10 s and a resume at 75 s give 65 s, so the operation is timed out.
        return intervalTimer.isRunning && intervalTimer.elapsed(TimeUnit.SECONDS) >= 60L
    }

    private val isFinished: Boolean
        /**
         * Stays false before the first successful start, even though stepIndex is 0.
         */
        private get() = started && stepIndex >= steps!!.size

    private fun advanceStep() {
        ++stepIndex
    }

    private fun handleError(ex: DeviceException) {
        checkNotNull(operation)
        // The timer restarts before onError runs, so the 60-second window is reopened even if
        // onError throws.
        intervalTimer.reset().start()
        operation.onError(ex)
    }

    /**
     * Start Operation Executor without starting to execute steps.
     */
    fun startOperation(newOperation: OperationHandler) {
        // Requires an operation. An executor built with the no-argument constructor fails here.
        checkNotNull(operation)
        try {
            // A finished or timed-out operation is not resumed; the caller must restart with a
            // fresh executor.
            if (isFinished || isTimedOut()) {
                throw ConnectionException("Operation can not be resumed", ConnectionException.RecoveryAction.MUST_RESTART)
            }
            // The new operation is attached before the device is read again.
            operation.resume(newOperation)

            // Make sure that the device is in the state that is expected
            val deviceState = operation.nfcDevice.getDeviceState()
            // Order matters: prepare stores the device state and configuration, onDeviceState may
            // reject them, and only then are steps created. started is set only after all three
            // succeed.
            if (!started) {
                operation.prepare(deviceState)
                // Prepare the device in the intended state
                operation.onDeviceState(deviceState)
                steps = operation.createSteps()
                started = true
            } else {
                // after interruption or reattach, check if previous state is still valid
                checkDeviceState(deviceState)
            }
        } catch (ex: DeviceException) {
            // The error goes to onError and is not rethrown here, unless onError itself throws.
            operation.onError(ex)
        }
    }

    /**
     * Executes the given operation, skipping the steps already executed.
     *
     * @param newOperation the operation to be executed
     * @return the resulting device configuration of the operation
     */
    open fun executeOperation(newOperation: OperationHandler): DeviceConfiguration? {
        checkNotNull(operation)
        stopwatch.start()
        try {
            startOperation(newOperation)

            // It will continue to run the steps until they run out or an exception is thrown
            var finished = isFinished
            // A failing step is retried in place until it succeeds or onError throws.
            while (!finished) {
                try {
                    executeStep()
                    advanceStep()
                } catch (ex: DeviceException) {
                    handleError(ex)
                } finally {
                    // In finally, so the loop condition is refreshed after both success and
                    // handled error.
                    finished = isFinished
                }
            }
            // onSuccess is skipped when prepare never set a device state.
            operation.deviceState?.let { operation.onSuccess(it) }
        } finally {
            // Stopped even on exceptions, so the stopwatch only counts time spent inside
            // executeOperation.
            stopwatch.stop()
        }
        return operation.resultConfiguration
    }

    val elapsedMillis: Long
        get() = stopwatch.elapsed(TimeUnit.MILLISECONDS)

    /**
     * The operation that the executor shall execute
     */
    val operation: OperationHandler?
}
