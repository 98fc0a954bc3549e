/*
 * Switches file logging through LogConfigurator and reads back what a tag logger wrote. With
 * logging on, only lines sent through warnWithPePrefix reach the files under
 * filesDir/logs/com.example.displayapp. Switching it off again stops that output. When a SAF tree
 * has been registered first, every line, info included, also lands in a dated file below that
 * tree's root. After each test file logging is switched off.
 */
package ch.ergon.android.util

import android.content.Context
import ch.ergon.android.util.saf.TempFolderDocumentsProvider
import common.ContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LogConfiguratorTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val logConfigurator = LogConfigurator(context)
    private val log = AppLog.TagLogger(LogConfiguratorTest::class)

    /**
     * Joins the lines of every file in the log folder; listFiles gives null when the folder does
     * not exist yet, and orEmpty turns that into no lines.
     */
    private fun logFileLines(): List<String> =
        File(context.filesDir, "logs/com.example.displayapp").listFiles().orEmpty().flatMap { it.readLines() }

    @After
    fun switchOff() {
        // Runs after every test, passed or failed.
        logConfigurator.setFileLogging(false, false)
    }

    @Test
    fun fileLoggingOnWritesProfileEventLinesToTheLogFile() {
        logConfigurator.setFileLogging(true, true)

        log.warnWithPePrefix("profile %s loaded", "RU-1")
        log.info("not a profile event")

        val lines = logFileLines()
        // Exactly one line, because the info message is not written here; the warning's %s comes
        // out formatted as RU-1 after the PE: prefix.
        assertEquals(1, lines.size)
        assertTrue(lines[0], lines[0].endsWith(" PE: profile RU-1 loaded"))
    }

    @Test
    fun fileLoggingOffWritesNone() {
        logConfigurator.setFileLogging(true, true)
        // Turned on first and then off, so the check covers switching off an active file log.
        logConfigurator.setFileLogging(false, true)

        log.warnWithPePrefix("profile %s loaded", "RU-2")

        assertFalse(logFileLines().any { it.contains("RU-2") })
    }

    @Test
    fun fileLoggingOnAlsoWritesAllLinesThroughSafBelowTheDefaultRoot() {
        ContextHolder.setContext(context)
        // The temp folder becomes the tree of the external storage documents authority under the
        // primary: root, and ContextHolder gets the context, both before file logging is switched
        // on.
        TempFolderDocumentsProvider.treeUri("com.android.externalstorage.documents", temp.root, "primary:")
        logConfigurator.setFileLogging(true, true)

        log.info("written through SAF")

        // The file name carries today's date as yyyy-MM-dd; Locale.US keeps the digits ASCII.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val lines = File(temp.root, "logs/com.example.displayapp/display.$today.log").readLines()
        assertTrue(lines.toString(), lines.any { it.endsWith(" - written through SAF") })
    }
}
