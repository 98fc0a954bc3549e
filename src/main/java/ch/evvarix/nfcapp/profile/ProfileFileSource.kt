package ch.evvarix.nfcapp.profile

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.NamedBufferedInputStream
import ch.ergon.android.util.saf.SafTools
import com.google.common.io.ByteSource
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Reads profiles from the external document-tree directory or from bundled assets under
 * "profiles".
 */
class ProfileFileSource(val context: Context, private val settings: ProfileResource, private val safTools: SafTools) :
  ProfileFileLoader {
  companion object {
    private val LOG = AppLog.TagLogger(ProfileFileLoader::class.java)
  }

  @Throws(ProfileLoadException::class)
  override fun openFile(fileName: String, source: DeviceProfile.Source): ByteSource =
    if (source == DeviceProfile.Source.EXTERNAL_STORAGE) {
      val directory = findExternalDirectory()

      // Lookup errors become ProfileLoadException; a missing directory or file falls through to
      // the not-found branch below.
      val file = directory?.let {
        try {
          safTools.findFile(it, fileName)
        } catch (e: Exception) {
          throw ProfileLoadException("failure finding file $fileName: $e", e)
        }
      }

      if (directory != null && file != null) {
        val uri = file.uri
        LOG.debug("Reading file from %s", uri)

        // Each openStream call opens the uri again, so a file removed after lookup fails only when
        // read.
        object : ByteSource() {
          override fun openStream(): InputStream {
            // Looked up again only to build the stream's display name; a missing directory shows
            // as "null".
            val externalDirectory = findExternalDirectory()
            val name = String.format("external %s/%s", externalDirectory?.uri, file.name)
            return NamedBufferedInputStream(context.contentResolver.openInputStream(uri), name)
          }
        }
      } else {
        throw ProfileLoadException("external file $fileName not found", FileNotFoundException(fileName))
      }
    } else {
      val assetPath = "profiles${File.separator}$fileName"

      LOG.debug("Reading file from assets path %s", assetPath)
      AssetByteSource(fileName, this, assetPath)
    }

  /**
   * Returns null when no uri is set or the lookup fails; the failure is logged, not thrown.
   */
  private fun findExternalDirectory(): DocumentFile? {
    var directory: DocumentFile? = null
    settings.uri?.let {
      try {
        directory = safTools.findFile(safTools.getTreeDocumentFile(it), settings.label)
      } catch (e: Exception) {
        LOG.errorWithThrowable(e, "failure finding path for external profile directory: ${settings.label}")
      }
    }
    return directory
  }

  private class AssetByteSource(
    private val fileName: String,
    private val fileSource: ProfileFileSource,
    private val assetPath: String
  ) : ByteSource() {
    override fun openStream(): InputStream =
      NamedBufferedInputStream(fileSource.context.assets.open(assetPath), "integrated file $fileName")
  }
}
