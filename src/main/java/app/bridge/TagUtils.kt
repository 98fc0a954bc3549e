package app.bridge

import ch.ergon.android.util.AppLog
import mp.tunnel.NfcTag

object TagUtils {
    private val log = AppLog.TagLogger(TagUtils::class.java)

    /** Closes the tag; a tag that is already gone is only logged. */
    @JvmStatic
    fun close(tag: NfcTag?) {
        try {
            tag?.close()
        } catch (e: Exception) {
            log.debug("Closing tag %s failed: %s", tag?.tagId, e)
        }
    }
}
