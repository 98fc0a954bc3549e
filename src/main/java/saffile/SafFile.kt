/*
 * Presents a path below a SAF tree root as a file: isDirectory, length, childFiles and delete hand
 * the root DocumentFile and the relative path to SafTools, and each child is built with this same
 * root and SafTools, so a walk such as SafFileFinder's stays under one root.
 */
package saffile

import androidx.documentfile.provider.DocumentFile
import ch.ergon.android.util.saf.SafTools
import java.io.File

/**
 * A file or directory at [relativePathname] below a SAF [rootDocumentFile], the counterpart of a [File] for the
 * SAF rolling helpers.
 */
class SafFile(
    private val rootDocumentFile: DocumentFile,
    private val relativePathname: String,
    private val safTools: SafTools
) {

    /**
     * Only the relative path, not a location on disk; SafFileFinder matches names on it, and
     * equals compares it.
     */
    fun asFile(): File = File(relativePathname)

    fun isDirectory(): Boolean = safTools.isDirectory(rootDocumentFile, relativePathname)

    fun childFiles(): Array<SafFile> =
        safTools.createSafFiles(rootDocumentFile, relativePathname) { SafFile(rootDocumentFile, it, safTools) }

    fun length(): Long = safTools.getSize(rootDocumentFile, relativePathname)

    fun delete(): Boolean = safTools.resolvePath(rootDocumentFile, relativePathname).delete()

    override fun equals(other: Any?): Boolean =
        other is SafFile && other.rootDocumentFile.uri == rootDocumentFile.uri && other.asFile() == asFile()

    override fun hashCode(): Int = 31 * rootDocumentFile.uri.hashCode() + asFile().hashCode()

    override fun toString(): String = "${rootDocumentFile.uri}:$relativePathname"
}
