package app.errors;

import ch.ergon.android.util.AppLog;

/** Logs an uncaught exception, then hands it on to the handler that was installed before. */
public class DefaultErrorHandler implements Thread.UncaughtExceptionHandler {
    private static final AppLog.TagLogger LOG = new AppLog.TagLogger(DefaultErrorHandler.class);

    private Thread.UncaughtExceptionHandler previous;

    public void install() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOG.error("uncaught exception in thread %s: %s", thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
