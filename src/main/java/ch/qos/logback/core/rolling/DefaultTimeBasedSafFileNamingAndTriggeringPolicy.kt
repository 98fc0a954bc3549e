/*
 * Time-based naming and triggering policy that, once the parent start has succeeded, installs an
 * archive remover which searches for old archives below a Storage Access Framework root Uri rather
 * than on the plain file system.
 */
package ch.qos.logback.core.rolling

import android.net.Uri

import ch.ergon.android.util.saf.SafTools
import ch.qos.logback.core.joran.spi.NoAutoStart
import ch.qos.logback.core.rolling.helper.TimeBasedSafArchiveRemover
import saffinder.SafFileFinder

@NoAutoStart
class DefaultTimeBasedSafFileNamingAndTriggeringPolicy<E>(
    private val rootUri: Uri,
    private val safTools: SafTools
) : DefaultTimeBasedFileNamingAndTriggeringPolicy<E>() {

    override fun start() {
        super.start()
        // Returns early when the parent start recorded errors, so the SAF remover is never built
        // and started stays unset.
        if (!super.isErrorFree()) return

        val rootFile = safTools.toSafFile(rootUri)
        val safFileFinder = SafFileFinder(rootFile)
        // The remover is given this policy's file name pattern and rolling calendar, so it reads
        // archive dates with the same pattern and period rules.
        this.archiveRemover = TimeBasedSafArchiveRemover(safFileFinder, tbrp.fileNamePattern, rc).apply {
            setContext(this@DefaultTimeBasedSafFileNamingAndTriggeringPolicy.context)
        }
        started = true
        addInfo("started DefaultTimeBasedSafFileNamingAndTriggeringPolicy")
    }

    override fun toString(): String = "c.q.l.core.rolling.DefaultTimeBasedSafFileNamingAndTriggeringPolicy"
}
