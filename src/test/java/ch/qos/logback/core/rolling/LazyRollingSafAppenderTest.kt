/*
 * Drives Logback rolling over the Storage Access Framework with an appender, a time-based rolling
 * policy and a naming-and-triggering policy whose clock the test sets. The policy needs its
 * context, file name pattern, history limit, triggering policy and parent before start(). The
 * appender gets its context, encoder and policies after the policy starts. The first test checks
 * that a day change opens a new file and that old files are pruned. The second checks that a
 * compressing pattern is refused.
 */
package ch.qos.logback.core.rolling

import ch.ergon.android.util.saf.SafTools
import ch.ergon.android.util.saf.TempFolderDocumentsProvider
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.classic.Level
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LazyRollingSafAppenderTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val loggerContext = LoggerContext()
    /**
     * A fixed pattern and locale, so parsing the test days does not depend on the machine's
     * settings.
     */
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private fun event(message: String) =
        LoggingEvent("fqcn", loggerContext.getLogger("test"), Level.INFO, message, null, null)

    @Test
    fun rollsToANewFileAndRemovesFilesPastMaxHistory() {
        val rootUri = TempFolderDocumentsProvider.treeUri("test.logs", temp.root)
        val safTools = SafTools(RuntimeEnvironment.getApplication())
        val logs = temp.newFolder("logs")
        // Two existing log files: one older than the history window, and one inside it.
        File(logs, "app.2024-02-20.log").writeText("old\n")
        File(logs, "app.2024-02-29.log").writeText("kept\n")

        val appender = LazyRollingSafAppender<ILoggingEvent>(rootUri, safTools)
        val rollingPolicy = TimeBasedSafRollingPolicy<ILoggingEvent>(rootUri, safTools)
        val triggering = DefaultTimeBasedSafFileNamingAndTriggeringPolicy<ILoggingEvent>(rootUri, safTools)
        // The clock is set one hour past midnight of the first logged day, so the active file name
        // takes that day.
        triggering.setCurrentTime(day.parse("2024-03-01")!!.time + 3_600_000L)
        rollingPolicy.context = loggerContext
        rollingPolicy.setFileNamePattern("/logs/app.%d{yyyy-MM-dd}.log")
        // maxHistory counts days, because the pattern's date token is per day.
        rollingPolicy.maxHistory = 2
        rollingPolicy.timeBasedFileNamingAndTriggeringPolicy = triggering
        // Links the policy to the appender whose active file it renames.
        rollingPolicy.setParent(appender)
        rollingPolicy.start()
        appender.context = loggerContext
        // The encoder writes only the message and a newline, so file contents can be compared
        // exactly.
        appender.encoder = PatternLayoutEncoder().apply { context = loggerContext; pattern = "%msg%n"; start() }
        appender.rollingPolicy = rollingPolicy
        // The same policy object acts as both rolling and triggering policy.
        appender.triggeringPolicy = rollingPolicy
        appender.start()

        appender.doAppend(event("first day"))
        // Moving the clock a day ahead makes the next append roll over to a new file.
        triggering.setCurrentTime(day.parse("2024-03-02")!!.time + 3_600_000L)
        appender.doAppend(event("second day"))
        appender.stop()

        // The older pre-existing file is removed, and the in-window file and the two written files
        // remain.
        assertEquals(listOf("app.2024-02-29.log", "app.2024-03-01.log", "app.2024-03-02.log"), logs.list()!!.sorted())
        assertEquals("first day\n", File(logs, "app.2024-03-01.log").readText())
        assertEquals("second day\n", File(logs, "app.2024-03-02.log").readText())
    }

    @Test(expected = IllegalStateException::class)
    fun aCompressingFileNamePatternIsRefused() {
        val rootUri = TempFolderDocumentsProvider.treeUri("test.logs", temp.root)
        val safTools = SafTools(RuntimeEnvironment.getApplication())
        TimeBasedSafRollingPolicy<ILoggingEvent>(rootUri, safTools).apply {
            context = loggerContext
            setParent(LazyRollingSafAppender<ILoggingEvent>(rootUri, safTools))
            // The .gz suffix asks for compression, which this policy rejects at start() with
            // IllegalStateException.
            setFileNamePattern("/logs/app.%d{yyyy-MM-dd}.log.gz")
            start()
        }
    }
}
