package ch.ergon.android.util.saf

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import common.ContextHolder
import saffile.SafFile
import androidx.annotation.Keep
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Tooling for working with Android's Storage Access Framework (SAF).
 */
class SafTools(
    private val context: Context
) {

    /**
     * Takes the context from ContextHolder for callers without one.
     */
    constructor() : this(ContextHolder.getContext())

    /**
     * Looked up from the context on every access.
     */
    private val contentResolver: ContentResolver
        get() = context.contentResolver

    /**
     * Checks if the given [relativePathname] relative to the given [rootDocumentFile] exists.
     */
    fun exists(rootDocumentFile: DocumentFile, relativePathname: String): Boolean {
        // Only a missing segment gives false; a wrapped UnsupportedOperationException still
        // propagates as an IOException.
        return try {
            resolvePath(rootDocumentFile, relativePathname).exists()
        } catch (_: FileNotFoundException) {
            false
        }
    }

    /**
     * Converts the given SAF [rootUri] into a [DocumentFile], throwing an [IOException] on error.
     */
    fun fromTreeUri(rootUri: Uri): DocumentFile {
        // A null result becomes an IOException, so callers always get a DocumentFile.
        return DocumentFile.fromTreeUri(context, rootUri) ?: throw IOException("cannot create a DocumentFile from $rootUri")
    }

    @Throws(IOException::class)
    fun ensureDirectories(rootDir: DocumentFile, dirs: List<String>): DocumentFile {
        // Walks down one level per name, reusing an existing entry or creating it; an empty list
        // returns rootDir itself.
        var parent: DocumentFile = rootDir
        for (dirName: String in dirs) {
            var dir: DocumentFile? = try {
                parent.findFile(dirName)
            } catch (e: UnsupportedOperationException) {
                throw IOException("cannot find directory $dirName in non-directory root ${parent.uri}", e)
            }
            if (dir == null) {
                dir = try {
                    parent.createDirectory(dirName)
                } catch (e: UnsupportedOperationException) {
                    throw IOException("cannot create directory $dirName in non-directory root ${parent.uri}", e)
                }
            }
            // createDirectory reports failure by returning null.
            if (dir == null) {
                throw IOException("failure creating directory $dirName in root ${parent.uri}")
            }
            parent = dir
        }
        return parent
    }

    @Throws(IOException::class)
    fun ensureFile(rootDir: DocumentFile, filename: String): DocumentFile {
        var file: DocumentFile? = try {
            rootDir.findFile(filename)
        } catch (e: UnsupportedOperationException) {
            throw IOException("cannot find file $filename in non-directory root ${rootDir.uri}", e)
        }
        if (file == null) {
            file = try {
                // An unrecognised MIME type keeps the document provider from adding or replacing
                // an extension, so the name stays as given.
                rootDir.createFile("application/x-something-unknown-to-keep-our-file-extension", filename)
            } catch (e: UnsupportedOperationException) {
                throw IOException("cannot create file $filename in non-directory root ${rootDir.uri}", e)
            }
        }
        if (file == null) {
            throw IOException("failure creating file $filename in root ${rootDir.uri}")
        }
        return file
    }

    /**
     * Checks if the given [relativePathname] relative to the given [rootDocumentFile] exists. Silently returns `false` on error.
     */
    fun existsQuietly(rootDocumentFile: DocumentFile, relativePathname: String): Boolean {
        // Unlike exists, any failure, including a non-directory root, gives false.
        return try {
            resolvePath(rootDocumentFile, relativePathname).exists()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the [DocumentFile] associated with the SAF [rootDocumentFile] and the [relativePathname], a likely polymorphic
     * path representing either a leaf file or a directory.
     *
     * @throws IOException when any [DocumentFile] in the [relativePathname] chain is not found.
     */
    fun resolvePath(rootDocumentFile: DocumentFile, relativePathname: String): DocumentFile {
        try {
            var current: DocumentFile = rootDocumentFile
            // Empty segments are dropped, so "", "/" and "a//b/" resolve to the root, the root and
            // a/b; there is one findFile call per segment.
            splitPathSegments(relativePathname)
                .forEach { name: String ->
                    current = current.findFile(name)
                        ?: throw FileNotFoundException("cannot find $name under root ${rootDocumentFile.uri} in path $relativePathname")
                }
            return current
        } catch (e: UnsupportedOperationException) {
            throw IOException("failure opening relativePath $relativePathname under root ${rootDocumentFile.uri}", e)
        }
    }

    fun isDirectory(rootDocumentFile: DocumentFile, relativePathname: String): Boolean {
        val resolvedDocumentFile: DocumentFile = resolvePath(rootDocumentFile, relativePathname)
        return resolvedDocumentFile.isDirectory
    }

    /**
     * Returns the size of the given path. If [withFiles] is set and the path is a directory, the largest of the directory's
     * own size and the sizes of its direct children is returned.
     */
    fun getSize(rootDocumentFile: DocumentFile, relativePathname: String = "", withFiles: Boolean = false): Long {
        val resolvePath = resolvePath(rootDocumentFile, relativePathname)
        // Example: a directory of length 4096 with children of 10 and 9000 bytes gives 9000 when
        // withFiles is set, else 4096. Only direct children count.
        val size = resolvePath.length()
        val afterDirSize = if (withFiles && resolvePath.isDirectory) {
            resolvePath.listFiles().map { it.length() }.maxOrNull() ?: 0L
        } else {
            0L
        }
        return maxOf(size, afterDirSize)
    }

    fun getLastModified(rootDocumentFile: DocumentFile, relativePathname: String): Long {
        return resolvePath(rootDocumentFile, relativePathname).lastModified()
    }

    /**
     * Returns the last-modified time of the given path. If [recursive] is set and the path is a directory, the latest of the
     * directory's own time and the times of everything below it is returned.
     */
    fun lastModified(rootDocumentFile: DocumentFile, relativePathname: String = "", recursive: Boolean = false): Long {
        val resolvedDocumentFile: DocumentFile = resolvePath(rootDocumentFile, relativePathname)
        if (!recursive || !resolvedDocumentFile.isDirectory) return resolvedDocumentFile.lastModified()
        // Each child resolves itself through the empty relative path. Adding the directory's own
        // time keeps the list non-empty, so max never fails on an empty directory.
        return (resolvedDocumentFile.listFiles().map { lastModified(it, recursive = true) } + resolvedDocumentFile.lastModified()).max()
    }

    fun getTreeDocumentFile(rootUri: Uri): DocumentFile = fromTreeUri(rootUri)

    fun treeDocument(rootUri: Uri): DocumentFile = fromTreeUri(rootUri)

    /**
     * Never yields null; a missing path throws instead.
     */
    fun findFile(rootDocumentFile: DocumentFile, relativePathname: String): DocumentFile? = resolvePath(rootDocumentFile, relativePathname)

    fun findPath(rootDocumentFile: DocumentFile, relativePathname: String): DocumentFile = resolvePath(rootDocumentFile, relativePathname)

    fun listNamesInDirectory(rootDocumentFile: DocumentFile, relativePathname: String): List<String> = listNames(rootDocumentFile, relativePathname)

    fun toSafFile(rootUri: Uri): SafFile = SafFile(fromTreeUri(rootUri), "", this)

    /**
     * Returns the list of all display filenames (not those of a fully qualified URI) located in the given directory below the given [rootDocumentFile]
     * with the given [relativePathname]. Throws an exception in case of trouble.
     *
     * @throws IOException in case the underlying [DocumentFile] is not a directory
     */
    fun listNamesArray(rootDocumentFile: DocumentFile, relativePathname: String): Array<String> {
        return listNames(rootDocumentFile, relativePathname).toTypedArray()
    }

    /**
     * Creates an object with [safFileCreator] for each display filename located in the given directory below the given [rootDocumentFile]
     * with the given [relativePathname]. Throws an exception in case of trouble.
     *
     * @throws IOException in case the underlying [DocumentFile] is not a directory
     */
    fun createSafFiles(rootDocumentFile: DocumentFile, relativePathname: String, safFileCreator: (relativePathname: String) -> SafFile): Array<SafFile> {
        // Names are joined with "/"; with an empty relativePathname this yields "/name", which
        // splitPathSegments still resolves.
        return listNames(rootDocumentFile, relativePathname).map { filename ->
            safFileCreator(relativePathname + "/" + filename)
        }.toTypedArray()
    }

    /**
     * Returns the list of all display filenames (not those of a fully qualified URI) located in the given directory below the given [rootDocumentFile]
     * with the given [relativePathname]. Throws an exception in case of trouble.
     *
     * @throws IOException in case the underlying [DocumentFile] is not a directory
     */
    fun listNames(rootDocumentFile: DocumentFile, relativePathname: String): List<String> {
        val resolvedDocumentFile: DocumentFile = resolvePath(rootDocumentFile, relativePathname)
        if (resolvedDocumentFile.isDirectory.not()) {
            throw IOException("cannot list filenames in non-directory file ${rootDocumentFile.uri}")
        }
        try {
            // Entries without a display name are left out.
            return resolvedDocumentFile.listFiles().mapNotNull { it.name }
        } catch (e: UnsupportedOperationException) {
            throw IOException("failure opening relativePath $relativePathname under root ${rootDocumentFile.uri}", e)
        }
    }

    /**
     * Returns the InputStream associated with the given [relativePathname] pointing to possibly nested File under the given [rootUri]. Throws an
     * [IOException] in case of trouble.
     */
    fun openInputStream(rootUri: Uri, relativePathname: String): InputStream {
        val resolvedDocumentFile: DocumentFile = resolvePath(rootDocumentFile = fromTreeUri(rootUri), relativePathname)
        // A null stream from the resolver becomes an IOException rather than a null return.
        return contentResolver.openInputStream(resolvedDocumentFile.uri)
            ?: throw IOException("failure opening InputStream for ${resolvedDocumentFile.uri}")
    }

    /**
     * Returns the OutputStream associated with the given [relativePathname] relative to the given [rootUri].
     * Throws an [IOException] in case of trouble.
     */
    @Throws(IOException::class)
    fun openOutputStream(rootUri: Uri, relativePathname: String, append: Boolean): OutputStream {
        // Example: "a/b/out.txt" gives dirs [a, b] and filename "out.txt"; missing directories and
        // the file are created before opening.
        val (dirs, filename) = splitParentAndName(relativePathname)
        val rootFile: DocumentFile = fromTreeUri(rootUri)
        val dir: DocumentFile = ensureDirectories(rootFile, dirs)
        val file: DocumentFile = ensureFile(dir, filename)

        return contentResolver.openOutputStream(file.uri, modeFor(append))
            ?: throw IOException("failure opening OutputStream for ${file.uri}")
    }

    fun splitParentAndName(path: String): Pair<List<String>, String> {
        val segments: List<String> = splitPathSegments(path)
        // Examples: "" gives ([], ""), "x" gives ([], "x"), "a/b/x" gives ([a, b], "x").
        val dirs: List<String> = if (segments.size <= 1) emptyList() else segments.subList(0, segments.size - 1)
        val file: String = if (segments.isEmpty()) "" else segments.last()
        return Pair(dirs, file)
    }

    fun splitPathSegments(path: String): List<String> {
        return path.split("/").filter { it.isNotEmpty() }
    }

    @Keep
    fun renameTo(rootDocumentFile: DocumentFile, relativePathname: String, newRelativePathname: String): Boolean {
        // The new name goes to DocumentFile.renameTo as is; its success flag is returned.
        return resolvePath(rootDocumentFile, relativePathname).renameTo(newRelativePathname)
    }

    companion object {

        /**
         * "wa" appends to existing content; "wt" truncates it first.
         */
        private fun modeFor(append: Boolean) = if (append) "wa" else "wt"

    }

}
