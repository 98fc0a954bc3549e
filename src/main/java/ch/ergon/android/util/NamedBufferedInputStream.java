/*
 * Buffered input stream whose toString returns the name given at construction instead of the
 * default object text.
 */
package ch.ergon.android.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class NamedBufferedInputStream extends BufferedInputStream {

    private final String name;

    public NamedBufferedInputStream(InputStream in, String name) {
        super(in);
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}
