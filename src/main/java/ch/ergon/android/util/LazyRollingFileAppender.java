package ch.ergon.android.util;

import marker.Marker;
import ch.qos.logback.core.rolling.RollingFileAppender;

@Marker
public class LazyRollingFileAppender<E> extends RollingFileAppender<E> {

    /**
     * Reports success without opening anything, so starting the appender never creates an empty
     * log file.
     */
    @Override
    protected boolean openFile(String file) {
        // the file itself is only created on the first write
        setOutputStream(new LazyFileOutputStream(file, true));
        return true;
    }

}
