/*
 * Rolling appender that writes log output through SafOutputStream below a root Uri, taking file
 * names from the rolling policy. start rejects compression and prudent mode before delegating to
 * the parent, then records the active file. rollover closes the stream, rolls the policy and
 * reopens the active file, all while holding the appender lock.
 */
package ch.qos.logback.core.rolling

import android.net.Uri

import ch.ergon.android.util.saf.SafTools
import ch.qos.logback.core.rolling.helper.CompressionMode
import marker.Marker
import safoutput.SafOutputStream
import safactive.ActiveSafFile

import java.io.IOException
import kotlin.concurrent.withLock

/**
 * An extension of [RollingFileAppender] which writes its files through the
 * Storage Access Framework below a root [Uri].
 *
 * WARNING: Does not support compression and prudent mode.
 */
@Marker
class LazyRollingSafAppender<E>(
    private val rootUri: Uri,
    private val safTools: SafTools
) : RollingFileAppender<E>() {

    /**
     * Uses the default root Uri from ActiveSafFile and a new SafTools.
     */
    constructor() : this(ActiveSafFile.defaultRootUri(), SafTools())

    private fun attemptOpenFile() {
        val filename = rollingPolicy.getActiveFileName()

        try {
            // currentlyActiveFile is replaced before the stream is opened; an IOException from
            // either step is only reported, and no new stream is set.
            currentlyActiveFile = ActiveSafFile(rootUri, filename, safTools)
            openFile(filename)
        } catch (e: IOException) {
            addError("setFile($filename, false) call failed.", e)
        }
    }

    private fun attemptRollover() {
        try {
            rollingPolicy.rollover()
        } catch (rf: RolloverFailure) {
            addWarn("RolloverFailure occurred. Deferring roll-over.")
            append = true // we failed to perform roll-over, let us not truncate
        }
    }

    override fun openFile(filename: String): Boolean {
        // Does not use the parent's file handling and always returns true; the filename is
        // resolved against rootUri.
        setOutputStream(SafOutputStream(rootUri, filename, true, safTools))
        return true
    }

    override fun rollover() {
        lock.withLock {
            // The old stream is closed before the policy rolls over, and the new stream is opened
            // from the policy's active file name after that.
            closeOutputStream()
            attemptRollover()
            attemptOpenFile()
        }
    }

    override fun start() {
        // Both checks return before super.start, so a rejected configuration leaves the appender
        // unstarted.
        if (rollingPolicy.getCompressionMode() != CompressionMode.NONE) {
            addError("Compression is not supported in LazyRollingSafAppender. Aborting")
            return
        }

        if (isPrudent) {
            addError("Prudent mode is not supported in LazyRollingSafAppender. Aborting")
            return
        }

        super.start()
        // file is the value as it stands after the parent start.
        currentlyActiveFile = ActiveSafFile(rootUri, file, safTools)
        addInfo("Active log file name for SafFile: $file")
    }
}
