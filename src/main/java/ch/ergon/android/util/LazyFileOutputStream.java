/*
 * Output stream that puts off creating and opening its file until the first write, so a file that
 * is never written to is never created. Every write goes through openStream, which holds a lock on
 * the File, opens a FileOutputStream once (creating parent directories first) and reuses it
 * afterwards. Flush and close act only on a stream that is already open, so before the first write
 * they do nothing.
 */
package ch.ergon.android.util;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LazyFileOutputStream extends OutputStream {

    private final File file;
    private final boolean append;
    /**
     * Null until the first write; it is read and set only while holding the lock on file.
     */
    private FileOutputStream stream;

    public LazyFileOutputStream(final String path, final boolean append) {
        this.file = new File(path);
        this.append = append;
    }

    private FileOutputStream openStream() throws IOException {
        synchronized (file) {
            if (stream == null) {
                // Creating missing parent directories lets a path inside an absent folder open
                // instead of failing.
                Files.createParentDirs(file);
                stream = new FileOutputStream(file, append);
            }
            return stream;
        }
    }


    @Override
    public void close() throws IOException {
        synchronized (file) {
            if (stream != null) {
                stream.close();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        synchronized (file) {
            if (stream != null) {
                stream.flush();
            }
        }
    }

    @Override
    public void write(final byte b[]) throws IOException {
        openStream().write(b);
    }

    @Override
    public void write(final byte b[], final int off, final int len) throws IOException {
        openStream().write(b, off, len);
    }

    @Override
    public void write(final int b) throws IOException {
        openStream().write(b);
    }
}
