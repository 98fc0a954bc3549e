package safoutput

import android.net.Uri
import ch.ergon.android.util.saf.SafTools
import java.io.OutputStream

/**
 * Writes [filename] below the SAF tree [rootUri]; like LazyFileOutputStream, the file is only opened (and created)
 * on the first write.
 */
class SafOutputStream(
    private val rootUri: Uri,
    private val filename: String,
    private val append: Boolean,
    private val safTools: SafTools
) : OutputStream() {

    /**
     * Null until the first write, so close and flush before any write do nothing and no file is
     * created.
     */
    private var stream: OutputStream? = null

    /**
     * Synchronized so that the file is opened only once, however many calls need the stream.
     */
    @Synchronized
    private fun openStream(): OutputStream =
        stream ?: safTools.openOutputStream(rootUri, filename, append).also { stream = it }

    @Synchronized
    override fun close() {
        stream?.close()
    }

    @Synchronized
    override fun flush() {
        stream?.flush()
    }

    override fun write(b: ByteArray) = openStream().write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = openStream().write(b, off, len)

    override fun write(b: Int) = openStream().write(b)
}
