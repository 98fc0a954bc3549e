/*
 * Applies runtime switches for file and logcat logging to the shared AppLog state, and reloads
 * logback from the bundled logback.xml asset when file logging is turned on. Each setter acts only
 * when the requested state differs from the current one.
 */
package ch.ergon.android.util

import android.content.Context
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.android.AndroidContextUtil
import ch.qos.logback.core.joran.spi.JoranException
import java.io.IOException
import org.slf4j.LoggerFactory

open class LogConfigurator(private val context: Context) {
    private val log: AppLog.TagLogger = AppLog.TagLogger(LogConfigurator::class.java)

    private fun reloadLogbackConfig() {
        // This local name shadows the constructor's Context, hence this.context for the assets
        // below. The reset drops the current logback setup before the asset configuration is
        // applied.
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        context.reset()
        AndroidContextUtil().setupProperties(context)
        val jc = JoranConfigurator()
        jc.context = context
        try {
            this.context.assets.open("logback.xml")
                .use { inputStream -> jc.doConfigure(inputStream) }
        } catch (e: JoranException) {
            log.errorWithThrowable(e, "Failed to restart logger")
        } catch (e: IOException) {
            log.errorWithThrowable(e, "Failed to restart logger")
        }
    }

    fun setFileLogging(fileLoggingEnabled: Boolean, reinitializeLoggingFramework: Boolean) {
        val appLog = AppLog.getInstance()
        if (appLog.isFileLoggingEnabled() != fileLoggingEnabled) {
            appLog.setFileLoggingEnabled(fileLoggingEnabled)
            // Enabling opens the root logger to DEBUG, and disabling sets it OFF so logback emits
            // nothing.
            appLog.setLogLevel(if (fileLoggingEnabled) Level.DEBUG else Level.OFF)
            if (fileLoggingEnabled) {
                if (reinitializeLoggingFramework){
                    reloadLogbackConfig()
                }
                // Logged after the reload, so it goes through the new configuration.
                log.debug("Enabled logging to file")
            } else {
                // The file flag is already false here, so this message can reach logcat only.
                log.debug("Disabled logging to file")
            }
        }
    }

    fun setLogcatLogging(logCatLoggingEnabled: Boolean) {
        val appLog = AppLog.getInstance()
        if (logCatLoggingEnabled != appLog.isLogcatLoggingEnabled()) {
            appLog.setLogcatLoggingEnabled(logCatLoggingEnabled)
            // Only enabling is announced.
            if (logCatLoggingEnabled) log.debug("Enabled logging on log interface")
        }
    }
}
