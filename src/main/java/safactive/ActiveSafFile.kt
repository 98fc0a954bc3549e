package safactive

import android.net.Uri
import android.provider.DocumentsContract
import ch.ergon.android.util.saf.SafTools
import java.io.File

/**
 * The active log file [filename] of a SAF appender, below the tree [rootUri]; its length is read through SAF
 * (a size-based triggering policy asks for it).
 */
class ActiveSafFile(
    private val rootUri: Uri,
    filename: String,
    private val safTools: SafTools
) : File(filename) {

    override fun length(): Long =
        try {
            safTools.getSize(safTools.fromTreeUri(rootUri), path)
        } catch (_: Exception) {
            0L
        }

    companion object {
        /** The root of the primary shared storage, used when Joran creates a SAF appender without a root Uri. */
        @JvmStatic
        fun defaultRootUri(): Uri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:")
    }
}
