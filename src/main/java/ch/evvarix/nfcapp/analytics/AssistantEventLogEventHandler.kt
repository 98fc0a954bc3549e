package ch.evvarix.nfcapp.analytics

import app.connection.CloudEventLoggingSettings
import app.config.DeviceConfiguration
import mp.tunnel.ChipType
import mp.tunnel.DeviceStatus
import java.util.Date

/**
 * Interface to be notified about cloud event log records
 */
interface AssistantEventLogEventHandler {

    /**
     * Both callbacks have empty default bodies, so defaultHandler ignores every event and
     * implementers override only the callbacks they need.
     */
    companion object {
        /**
         * Exposes defaultHandler to Java callers as a static field.
         */
        @JvmField
        val defaultHandler: AssistantEventLogEventHandler = object : AssistantEventLogEventHandler {}
    }

    /**
     * Called when the event with [eventId] succeeded
     */
    fun onEventSuccess(
        configuration: DeviceConfiguration?,
        mpTunnelCheckResult: DeviceStatus?,
        startTime: Date?,
        duration: Long,
        eventId: AssistantEventLogEntry.EventId,
        nfcChipType: ChipType?,
        context: CloudEventLoggingSettings.CloudEventContext?
    ) {
    }

    /**
     * Called when the event with [eventId] failed with [exception]
     */
    fun onEventFailure(
        configuration: DeviceConfiguration?,
        exception: Exception?,
        mpTunnelCheckResult: DeviceStatus?,
        startTime: Date?,
        duration: Long,
        eventId: AssistantEventLogEntry.EventId,
        nfcChipType: ChipType?,
        context: CloudEventLoggingSettings.CloudEventContext?
    ) {
    }
}
