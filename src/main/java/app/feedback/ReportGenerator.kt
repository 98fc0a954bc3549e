package app.feedback

import android.os.Handler
import android.os.Looper
import app.config.DeviceConfiguration
import app.connection.CloudEventLoggingSettings
import app.connection.ConfigurationReader
import app.connection.WriteValidator
import ch.evvarix.nfcapp.model.config.ConfigurationFactory
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The display's cyclic updates: while started, reads the connected device's configuration again and again and
 * hands each result (or the error) to the listener on the main thread. A write goes through the same thread.
 */
class ReportGenerator(
    private val configurationReader: ConfigurationReader,
    private val scheduler: ScheduledExecutorService,
    private val configurationFactory: ConfigurationFactory
) {
    interface Listener {
        fun onConfigurationUpdated(configuration: DeviceConfiguration)
        fun onError(e: Exception)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var task: ScheduledFuture<*>? = null

    val isRunning: Boolean
        @Synchronized get() = task != null

    @Synchronized
    fun start(filter: DevicePropertyFilter, listener: Listener) {
        stop()
        task = scheduler.scheduleWithFixedDelay({ read(filter, listener) }, 0, READ_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /** Writes the changed values of [configuration] to the connected device, ahead of the reads, and hands on what it reads back. */
    fun write(configuration: DeviceConfiguration, writeFilter: DevicePropertyFilter, readBackFilter: DevicePropertyFilter, listener: Listener) {
        scheduler.execute {
            try {
                configurationReader.writeConfiguration(configuration, WriteValidator.default, writeFilter, readBackFilter,
                    CloudEventLoggingSettings(false))?.let { readBack -> mainHandler.post { listener.onConfigurationUpdated(readBack) } }
            } catch (e: Exception) {
                mainHandler.post { listener.onError(e) }
            }
        }
    }

    @Synchronized
    fun stop() {
        task?.cancel(false)
        task = null
    }

    private fun read(filter: DevicePropertyFilter, listener: Listener) {
        try {
            configurationReader.readConfiguration(filter, CloudEventLoggingSettings(false))?.let { configuration ->
                mainHandler.post { if (isRunning) listener.onConfigurationUpdated(configuration) }
            }
        } catch (e: Exception) {
            mainHandler.post { if (isRunning) listener.onError(e) }
        }
    }

    companion object {
        private const val READ_INTERVAL_MS = 1000L
    }
}
