/*
 * Routes tagged log messages to Android logcat, to SLF4J/logback, or to both, according to two
 * switches held in one process-wide AppLog instance. Callers create a TagLogger per class or tag.
 * Each level method funnels into dispatch, which returns early when both switches are off;
 * otherwise it formats the message once and hands it to logcat first, then to logback. setLogLevel
 * changes the logback root logger level, and the flush variants call the shared flusher after
 * their message has been logged.
 */
package ch.ergon.android.util

import android.util.Log
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import com.google.common.base.Splitter
import kotlin.reflect.KClass
import org.slf4j.LoggerFactory

class AppLog private constructor() {
    private var fileLoggingEnabled = false
    private var logcatLoggingEnabled = false
    /**
     * Called by the flush variants after their message is dispatched; the default implementation
     * does nothing.
     */
    private var flusher: LogFlusher = NoOpLogFlusher()

    interface LogFlusher {
        fun flush() {
            // default - do nothing
        }
    }

    class NoOpLogFlusher : LogFlusher {
        // use default implementation
    }

    fun isLogcatLoggingEnabled(): Boolean {
        return logcatLoggingEnabled
    }

    fun setLogcatLoggingEnabled(enabled: Boolean) {
        this.logcatLoggingEnabled = enabled
    }

    fun isFileLoggingEnabled(): Boolean {
        return fileLoggingEnabled
    }

    fun setFileLoggingEnabled(enabled: Boolean) {
        this.fileLoggingEnabled = enabled
    }

    fun setLogLevel(level: Level) {
        fetchRootLogger().level = level
    }

    class TagLogger(private val tag: String) {
        constructor(clazz: Class<*>) : this(clazz.simpleName)

        constructor(kClass: KClass<*>) : this(kClass.java.simpleName)

        /**
         * Lazy, and only read inside the file-logging branch of dispatch, so LoggerFactory is not
         * consulted while file logging stays off.
         */
        private val logger: org.slf4j.Logger by lazy {
            LoggerFactory.getLogger(tag)
        }

        /**
         * With no args, msg is returned untouched, so a literal '%' survives. With args,
         * String.format runs; on any exception it falls back to the raw text plus the args list,
         * so "x=%d" with "a" gives "x=%d[a]". A null msg is treated as an empty format string.
         */
        private fun formatMessage(msg: String?, args: Array<out Any?>): String {
            var formattedMessage = when {
                args.isEmpty() -> {
                    msg.orEmpty()
                }
                else -> {
                    try {
                        String.format(msg.orEmpty(), *args)
                    } catch (e: Exception) {
                        msg + args.contentToString()
                    }
                }
            }
            return formattedMessage.orEmpty()
        }

        private fun isFileLoggingEnabled() = AppLog.getInstance().isFileLoggingEnabled()

        /**
         * True when at least one output is on; dispatch checks this first so no formatting work is
         * done when both are off.
         */
        val isLoggable: Boolean
            get() {
                val appLog = AppLog.getInstance()
                return appLog.isFileLoggingEnabled() || appLog.isLogcatLoggingEnabled()
            }

        private fun dispatch(
            msg: String?,
            args: Array<out Any?>,
            logToLogback: (org.slf4j.Logger, String) -> Unit,
            logToAndroid: (String, String) -> Unit,
        ) {
            if (isLoggable) {
                val formattedMsg = formatMessage(msg, args)
                // Logcat is written before logback, and both receive the same formatted text.
                if (AppLog.getInstance().isLogcatLoggingEnabled()) {
                    logToAndroid(tag, formattedMsg)
                }
                if (isFileLoggingEnabled()) {
                    logToLogback(logger, formattedMsg)
                }
            }
        }

        /**
         * Hands the exception to both outputs so its stack trace is logged alongside the message.
         */
        private fun dispatchErrorWithThrowable(
            ex: Exception?,
            msg: String?,
            vararg args: Any?,
        ) {
            dispatch(
                msg,
                args,
                { logger, msg -> logger.error(msg, ex) },
                { tag, msg -> Log.e(tag, msg, ex) },
            )
        }

        private fun dispatchError(
            msg: String?,
            vararg args: Any?,
        ) {
            dispatch(
                msg,
                args,
                { logger, msg -> logger.error(msg) },
                { tag, msg -> Log.e(tag, msg) },
            )
        }

        /**
         * Prepends the literal "PE: ", and a null message yields "PE: null".
         */
        private fun addPePrefix(message: String?) = String.format("%s%s", "PE: ", message)

        fun debug(
            msg: String?,
            vararg args: Any?,
        ) {
            dispatch(
                msg,
                args,
                { logger, msg -> logger.debug(msg) },
                { tag, msg -> Log.d(tag, msg) },
            )
        }

        fun errorWithThrowable(
            ex: Exception?,
            msg: String?,
            vararg args: Any?,
        ) {
            dispatchErrorWithThrowable(ex, msg, *args)
        }

        fun error(
            msg: String?,
            vararg args: Any?,
        ) {
            dispatchError(msg, *args)
        }

        fun info(
            msg: String?,
            vararg args: Any?,
        ) {
            dispatch(
                msg,
                args,
                { logger, msg -> logger.info(msg) },
                { tag, msg -> Log.i(tag, msg) },
            )
        }

        fun errorWithCauseAndFlush(
            ex: Exception,
            msg: String?,
            vararg args: Any?,
        ) {
            // The exception is folded into the text rather than passed as a throwable, so no stack
            // trace is logged, and %n becomes the platform line separator. If args are given, this
            // built text then serves as the format string in formatMessage.
            val pePrefixedMessage = String.format("%s: %s %n caused by %s", msg, ex.message, ex.cause)
            dispatchError(addPePrefix(pePrefixedMessage), *args)
            // Flushing after dispatch lets the flusher see this error record.
            AppLog.getInstance().flusher.flush()
        }

        fun errorAndFlush(
            msg: String?,
            vararg args: Any?,
        ) {
            error(addPePrefix(msg), *args)
            AppLog.getInstance().flusher.flush()
        }

        fun warnWithPePrefix(
            msg: String?,
            vararg args: Any?,
        ) {
            warn(addPePrefix(msg), *args)
        }

        fun warn(
            msg: String?,
            vararg args: Any?,
        ) {
            dispatch(
                msg,
                args,
                { logger, msg -> logger.warn(msg) },
                { tag, msg -> Log.w(tag, msg) },
            )
        }
    }

    companion object {
        /**
         * Created eagerly, and it is the one instance that every TagLogger and LogConfigurator
         * reads through getInstance.
         */
        private val instance = AppLog()
        private val chunkSplitter = Splitter.fixedLength(2000)

        /**
         * The cast only holds when logback is the SLF4J binding; any other binding makes it throw
         * ClassCastException.
         */
        private fun fetchRootLogger(): ch.qos.logback.classic.Logger {
            return LoggerFactory.getLogger("ROOT") as ch.qos.logback.classic.Logger
        }

        fun getInstance(): AppLog {
            return instance
        }
    }
}
