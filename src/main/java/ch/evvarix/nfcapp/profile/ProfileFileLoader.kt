/*
 * Opens profile files as Guava ByteSources. Implementers supply only openFile, and load adds the
 * fallback policy on top of it. In STRICT mode a file is read only from the source asked for. In
 * LENIENT mode a failed external-storage open falls back to the built-in file and records a
 * warning. openStream and exists both go through load, so they follow the same policy.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.profile.DeviceProfile.Source
import ch.evvarix.nfcapp.profile.DeviceProfile.Source.BUILT_IN
import ch.evvarix.nfcapp.profile.DeviceProfile.Source.EXTERNAL_STORAGE
import ch.evvarix.nfcapp.profile.ProfileFileLoader.LoadMode.LENIENT
import ch.evvarix.nfcapp.profile.ProfileFileLoader.LoadMode.STRICT
import com.google.common.io.ByteSource
import java.io.InputStream

interface ProfileFileLoader {

    @Throws(ProfileLoadException::class)
    fun load(fileName: String, source: Source, mode: LoadMode,
             warnings: MutableList<ProfileWarning> = mutableListOf()): ByteSource
    = when (mode) {
            // No fallback here, so any failure from openFile reaches the caller.
            STRICT -> openFile(fileName, source)

            LENIENT -> when (source) {
                // Built-in files have nothing to fall back to, so LENIENT acts like STRICT for
                // them.
                BUILT_IN -> openFile(fileName, source)

                // Any Exception triggers the fallback, not only ProfileLoadException.
                EXTERNAL_STORAGE -> try {
                    openFile(fileName, EXTERNAL_STORAGE)
                } catch (e: Exception) {
                    // fall back to the built-in file and record a warning about it
                    try {
                        val result = openFile(fileName, BUILT_IN)
                        // The warning is added only after the built-in file opened, so a failed
                        // fallback leaves the list unchanged.
                        warnings.add(UsedInternalFileInsteadWarning(fileName))
                        result
                    } catch (e2: Exception) {
                        // The external-storage failure stays the reported cause, and the fallback
                        // failure is kept as a suppressed exception.
                        e.addSuppressed(e2)
                        throw e
                    }
                }
            }
        }

    @Throws(ProfileLoadException::class)
    fun openFile(fileName: String, source: Source): ByteSource

    enum class LoadMode {
        STRICT,
        LENIENT
    }

    @Throws(ProfileLoadException::class)
    fun openStream(fileName: String, source: Source, mode: LoadMode,
                   warnings: MutableList<ProfileWarning>): InputStream = load(fileName, source, mode, warnings).openBufferedStream()

    /**
     * Opens and closes a stream and reports false on any exception. With the default empty list,
     * warnings from a LENIENT fallback are dropped.
     */
    fun exists(fileName: String, source: Source, mode: LoadMode = STRICT,
               warnings: MutableList<ProfileWarning> = mutableListOf()) = try {
        openStream(fileName, source, mode, warnings).close(); true
    } catch (e: Exception) { false }
}
