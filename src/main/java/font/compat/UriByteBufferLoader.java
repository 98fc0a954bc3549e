package font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Helper for memory-mapping the content behind a Uri.
 */
public class UriByteBufferLoader {
    /**
     * Memory mapping the given Uri to ByteBuffer.
     *
     * @param context            A Context
     * @param cancellationSignal A CancellationSignal that opening file descriptor.
     * @param uri                A URI to be loaded.
     * @return null if loading is failed, otherwise returns the mapped byte buffer.
     */
    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal,
                                            Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd =
                     resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            // A provider that yields no descriptor gives null rather than an exception.
            if (pfd == null) {
                return null;
            }
            // A MappedByteBuffer stays valid after its channel and descriptor are closed, so
            // returning it from inside both try blocks is sound.
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel fc = fis.getChannel();
                long size = fc.size();
                // The whole file is mapped from offset 0. Sizes above Integer.MAX_VALUE make map
                // throw IllegalArgumentException, which is not caught here.
                MappedByteBuffer mapped = fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
                return mapped;
            }
        } catch (IOException e) {
            // Open and map failures are reported as null, not rethrown.
            return null;
        }
    }
}
