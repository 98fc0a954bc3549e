package ch.ergon.android.util.saf

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import common.ContextHolder
import common.SafFile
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

    constructor() : this(ContextHolder.getContext())

    private val contentResolver: ContentResolver
        get() = context.contentResolver

    /**
     * Checks if the given [relativePathname] relative to the given [rootDocumentFile] exists.
     */
    fun exists(rootDocumentFile: u1.a_2, relativePathname: String): Boolean {
        return resolvePath(rootDocumentFile, relativePathname).c()
    }

    /**
     * Converts the given SAF [rootUri] into a [u1.a_2], throwing an [IOException] on error.
     */
    fun fromTreeUri(rootUri: Uri): u1.a_2 {
        return u1.a_2.f(context, rootUri) ?: throw IOException("cannot create a DocumentFile from $rootUri")
    }

    @Throws(IOException::class)
    fun ensureDirectories(rootDir: u1.a_2, dirs: List<String>): u1.a_2 {
        var parent: u1.a_2 = rootDir
        for (dirName: String in dirs) {
            var dir: u1.a_2? = try {
                parent.e(dirName)
            } catch (e: UnsupportedOperationException) {
                throw IOException("cannot find directory $dirName in non-directory root ${parent.h()}", e)
            }
            if (dir == null) {
                dir = try {
                    parent.a(dirName)
                } catch (e: UnsupportedOperationException) {
                    throw IOException("cannot create directory $dirName in non-directory root ${parent.h()}", e)
                }
            }
            if (dir == null) {
                throw IOException("failure creating directory $dirName in root ${parent.h()}")
            }
            parent = dir
        }
        return parent
    }

    @Throws(IOException::class)
    fun ensureFile(rootDir: u1.a_2, filename: String): u1.a_2 {
        var file: u1.a_2? = try {
            rootDir.e(filename)
        } catch (e: UnsupportedOperationException) {
            throw IOException("cannot find file $filename in non-directory root ${rootDir.h()}", e)
        }
        if (file == null) {
            file = try {
                rootDir.b("application/x-something-unknown-to-keep-our-file-extension", filename)
            } catch (e: UnsupportedOperationException) {
                throw IOException("cannot create file $filename in non-directory root ${rootDir.h()}", e)
            }
        }
        if (file == null) {
            throw IOException("failure creating file $filename in root ${rootDir.h()}")
        }
        return file
    }

    /**
     * Checks if the given [relativePathname] relative to the given [rootDocumentFile] exists. Silently returns `false` on error.
     */
    fun existsQuietly(rootDocumentFile: u1.a_2, relativePathname: String): Boolean {
        return try {
            resolvePath(rootDocumentFile, relativePathname).d()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the [u1.a_2] associated with the SAF [rootDocumentFile] and the [relativePathname], a likely polymorphic
     * path representing either a leaf file or a directory.
     *
     * @throws IOException when any [u1.a_2] in the [relativePathname] chain is not found.
     */
    fun resolvePath(rootDocumentFile: u1.a_2, relativePathname: String): u1.a_2 {
        try {
            var current: u1.a_2 = rootDocumentFile
            splitPathSegments(relativePathname)
                .forEach { name: String ->
                    current = current.e(name)
                        ?: throw FileNotFoundException("cannot find $name under root ${rootDocumentFile.h()} in path $relativePathname")
                }
            return current
        } catch (e: UnsupportedOperationException) {
            throw IOException("failure opening relativePath $relativePathname under root ${rootDocumentFile.h()}", e)
        }
    }

    fun isDirectory(rootDocumentFile: u1.a_2, relativePathname: String): Boolean {
        val resolvedDocumentFile: u1.a_2 = resolvePath(rootDocumentFile, relativePathname)
        return resolvedDocumentFile.i()
    }

    /**
     * Returns the size of the given path. If [withFiles] is set and the path is a directory, the largest of the directory's
     * own size and the sizes of its direct children is returned.
     */
    fun getSize(rootDocumentFile: u1.a_2, relativePathname: String = "", withFiles: Boolean = false): Long {
        val resolvePath = resolvePath(rootDocumentFile, relativePathname)
        val size = resolvePath.k()
        val afterDirSize = if (withFiles && resolvePath.i()) {
            resolvePath.m().map { it.k() }.maxOrNull() ?: 0L
        } else {
            0L
        }
        return maxOf(size, afterDirSize)
    }

    fun getLastModified(rootDocumentFile: u1.a_2, relativePathname: String): Long {
        return resolvePath(rootDocumentFile, relativePathname).l()
    }

    /**
     * Returns the list of all display filenames (not those of a fully qualified URI) located in the given directory below the given [rootDocumentFile]
     * with the given [relativePathname]. Throws an exception in case of trouble.
     *
     * @throws IOException in case the underlying [u1.a_2] is not a directory
     */
    fun listNamesArray(rootDocumentFile: u1.a_2, relativePathname: String): Array<String> {
        return listNames(rootDocumentFile, relativePathname).toTypedArray()
    }

    /**
     * Creates an object with [safFileCreator] for each display filename located in the given directory below the given [rootDocumentFile]
     * with the given [relativePathname]. Throws an exception in case of trouble.
     *
     * @throws IOException in case the underlying [u1.a_2] is not a directory
     */
    fun createSafFiles(rootDocumentFile: u1.a_2, relativePathname: String, safFileCreator: (relativePathname: String) -> SafFile): Array<SafFile> {
        return listNames(rootDocumentFile, relativePathname).map { filename ->
            safFileCreator(relativePathname + "/" + filename)
        }.toTypedArray()
    }

    /**
     * Returns the list of all display filenames (not those of a fully qualified URI) located in the given directory below the given [rootDocumentFile]
     * with the given [relativePathname]. Throws an exception in case of trouble.
     *
     * @throws IOException in case the underlying [u1.a_2] is not a directory
     */
    fun listNames(rootDocumentFile: u1.a_2, relativePathname: String): List<String> {
        val resolvedDocumentFile: u1.a_2 = resolvePath(rootDocumentFile, relativePathname)
        if (resolvedDocumentFile.i().not()) {
            throw IOException("cannot list filenames in non-directory file ${rootDocumentFile.h()}")
        }
        try {
            return resolvedDocumentFile.m().mapNotNull { it.g() }
        } catch (e: UnsupportedOperationException) {
            throw IOException("failure opening relativePath $relativePathname under root ${rootDocumentFile.h()}", e)
        }
    }

    /**
     * Returns the InputStream associated with the given [relativePathname] pointing to possibly nested File under the given [rootUri]. Throws an
     * [IOException] in case of trouble.
     */
    fun openInputStream2(rootUri: Uri, relativePathname: String): InputStream {
        val resolvedDocumentFile: u1.a_2 = resolvePath(rootDocumentFile = fromTreeUri(rootUri), relativePathname)
        return contentResolver.openInputStream(resolvedDocumentFile.h())
            ?: throw IOException("failure opening InputStream for ${resolvedDocumentFile.h()}")
    }

    /**
     * Returns the OutputStream associated with the given [relativePathname] relative to the given [rootUri].
     * Throws an [IOException] in case of trouble.
     */
    @Throws(IOException::class)
    fun openOutputStream2(rootUri: Uri, relativePathname: String, append: Boolean): OutputStream {
        val (dirs, filename) = splitParentAndName(relativePathname)
        val rootFile: u1.a_2 = fromTreeUri(rootUri)
        val dir: u1.a_2 = ensureDirectories(rootFile, dirs)
        val file: u1.a_2 = ensureFile(dir, filename)

        return contentResolver.openOutputStream(file.h(), modeFor(append))
            ?: throw IOException("failure opening OutputStream for ${file.h()}")
    }

    fun splitParentAndName(path: String): Pair<List<String>, String> {
        val segments: List<String> = splitPathSegments(path)
        val dirs: List<String> = if (segments.size <= 1) emptyList() else segments.subList(0, segments.size - 1)
        val file: String = if (segments.isEmpty()) "" else segments.last()
        return Pair(dirs, file)
    }

    fun splitPathSegments(path: String): List<String> {
        return path.split("/").filter { it.isNotEmpty() }
    }

    @Keep
    fun renameTo(rootDocumentFile: u1.a_2, relativePathname: String, newRelativePathname: String): Boolean {
        return resolvePath(rootDocumentFile, relativePathname).n(newRelativePathname)
    }

    companion object {

        private fun modeFor(append: Boolean) = if (append) "wa" else "w"

    }

}
