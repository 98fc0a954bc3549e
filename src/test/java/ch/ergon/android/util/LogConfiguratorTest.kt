package ch.ergon.android.util

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogConfiguratorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val logConfigurator = LogConfigurator(context)
    private val log = AppLog.TagLogger(LogConfiguratorTest::class)

    private fun logFileLines(): List<String> =
        File(context.filesDir, "logs/com.example.displayapp").listFiles().orEmpty().flatMap { it.readLines() }

    @After
    fun switchOff() {
        logConfigurator.setFileLogging(false, false)
    }

    @Test
    fun fileLoggingOnWritesProfileEventLinesToTheLogFile() {
        logConfigurator.setFileLogging(true, true)

        log.warnWithPePrefix("profile %s loaded", "RU-1")
        log.info("not a profile event")

        val lines = logFileLines()
        assertEquals(1, lines.size)
        assertTrue(lines[0], lines[0].endsWith(" PE: profile RU-1 loaded"))
    }

    @Test
    fun fileLoggingOffWritesNone() {
        logConfigurator.setFileLogging(true, true)
        logConfigurator.setFileLogging(false, true)

        log.warnWithPePrefix("profile %s loaded", "RU-2")

        assertFalse(logFileLines().any { it.contains("RU-2") })
    }
}
