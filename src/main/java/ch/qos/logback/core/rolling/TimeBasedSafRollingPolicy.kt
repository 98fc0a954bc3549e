/*
 * Time-based rolling policy for LazyRollingSafAppender that refuses an explicitly set 'file'
 * property and any compression. When no naming and triggering policy was configured, it uses the
 * SAF variant. start checks the parent's raw file property, fills in the naming policy if it is
 * missing, then delegates to the parent start.
 */
package ch.qos.logback.core.rolling

import android.net.Uri

import ch.ergon.android.util.saf.SafTools
import ch.qos.logback.core.rolling.helper.CompressionMode
import safactive.ActiveSafFile

/**
 * Time-based rolling policy to be used in conjunction with [LazyRollingSafAppender],
 * which does not need the 'file' property to be explicitly set.
 * Compression is not supported.
 */
open class TimeBasedSafRollingPolicy<E>(
    private val rootUri: Uri,
    private val safTools: SafTools
) : TimeBasedRollingPolicy<E>(), TriggeringPolicy<E> {

    constructor() : this(ActiveSafFile.defaultRootUri(), SafTools())

    override fun determineCompressionMode() {
        super.determineCompressionMode()
        // Throws as well as logging, so the caller gets an exception rather than only a status
        // error.
        if (compressionMode != CompressionMode.NONE) {
            val errorMsg = "Compression is not supported in LazyRollingSafAppender. Aborting"
            addError(errorMsg)
            throw IllegalStateException(errorMsg)
        }
    }

    override fun start() {
        if (getParentsRawFileProperty() != null) {
            addError("'file' property must not be explicitly set on the parent appender of TimeBasedSafRollingPolicy. Aborting")
            return
        }

        // A naming policy set by configuration is kept; only a missing one is replaced with the
        // SAF default built from this policy's root Uri and SafTools.
        if (timeBasedFileNamingAndTriggeringPolicy == null) {
            val defaultTimeBasedSafFileNamingAndTriggeringPolicy = DefaultTimeBasedSafFileNamingAndTriggeringPolicy<E>(rootUri, safTools)
            timeBasedFileNamingAndTriggeringPolicy = defaultTimeBasedSafFileNamingAndTriggeringPolicy
        }
        super.start()
    }

    override fun toString(): String = "c.q.l.core.rolling.TimeBasedSafRollingPolicy@${hashCode()}"
}
