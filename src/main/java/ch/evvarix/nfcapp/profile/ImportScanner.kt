package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.profile.DeviceProfile.Source
import ch.evvarix.nfcapp.profile.ProfileFileLoader.LoadMode
import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.google.common.base.Throwables
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Reads the `importFiles` list of UI profile YAML files. A file that does not exist has no imports (the reader reports it).
 */
class ImportScanner(private val fileLoader: ProfileFileLoader) {

    private val mapper = YAMLMapper()

    /**
     * The imports named directly in [file]; the root file is read from [source] only, imports may fall back to the built-in copy.
     */
    @Throws(ProfileLoadException::class)
    fun readImports(file: String, source: Source, isRoot: Boolean): ArrayDeque<String> {
        val mode = if (isRoot) LoadMode.STRICT else LoadMode.LENIENT
        val tree = try {
            fileLoader.load(file, source, mode).openBufferedStream().use { mapper.readTree(it) }
        } catch (e: Exception) {
            if (Throwables.getRootCause(e) is FileNotFoundException) return ArrayDeque()
            when (e) {
                is ProfileLoadException -> throw e
                is JacksonException, is IOException -> throw ProfileLoadException("Cannot read imports of $file: ${e.message}", e)
                else -> throw e
            }
        }
        val imports = tree?.get(IMPORT_FILES) ?: return ArrayDeque()
        if (!imports.isArray) {
            throw ProfileLoadException("'$IMPORT_FILES' of $file must be a list of file names")
        }
        return imports.mapTo(ArrayDeque()) { it.asText() }
    }

    /**
     * All files imported by [file], directly or through other imports, each once.
     * @throws ProfileMessageException on an import cycle (with its path)
     */
    @Throws(ProfileLoadException::class)
    fun resolveTransitiveImports(file: String, source: Source): Iterable<String> {
        val resolved = linkedSetOf<String>()
        collect(file, source, true, ArrayDeque(listOf(file)), resolved)
        return resolved
    }

    private fun collect(file: String, source: Source, isRoot: Boolean, path: ArrayDeque<String>, resolved: MutableSet<String>) {
        for (import in readImports(file, source, isRoot)) {
            if (import in path) {
                throw ProfileMessageException((path + import).toString())
            }
            if (resolved.add(import)) {
                path.addLast(import)
                collect(import, source, false, path, resolved)
                path.removeLast()
            }
        }
    }

    private companion object {
        const val IMPORT_FILES = "importFiles"
    }
}
