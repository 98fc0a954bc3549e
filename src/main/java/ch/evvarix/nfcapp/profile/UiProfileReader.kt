package ch.evvarix.nfcapp.profile

import marker.Marker
import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile.ProfileLocation
import ch.evvarix.nfcapp.profile.ProfileFileLoader.LoadMode
import ch.ergon.android.util.AppLog.TagLogger
import com.fasterxml.jackson.databind.InjectableValues
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectReader
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.google.common.base.Charsets
import com.google.common.base.MoreObjects
import com.google.common.base.Throwables
import com.google.common.io.ByteSource
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Loads a UI profile YAML (top-level and imported) into a UiProfile
 */
class UiProfileReader(
    private val mapper: YAMLMapper,
    private val fileLoader: ProfileFileLoader,
    private val uiProfileImportManager: ImportScanner,
    private val uiProfileImportRegistry: UiDataRegistry
) {
    init {
        mapper.registerModule(SimpleModule("Module for wrapping the default builder-based deserializer for DisplayParameters").apply {
            setDeserializerModifier(BeanDeserializerModifiers.createModifier())
        })
    }

    private fun createReader(deviceProfile: DeviceProfile): ObjectReader {
        val injectables = InjectableValues.Std().addValue(DeviceProfile::class.java, deviceProfile).addValue(UiDataRegistry::class.java, uiProfileImportRegistry)
        return ObjectReaderWrapper.withDisplayParameterMap(mapper.reader(injectables).forType(UiProfile::class.java))
    }

    private fun createUpdatingReader(uiProfile: UiProfile, deviceProfile: DeviceProfile): ObjectReader {
        val injectables = InjectableValues.Std().addValue(DeviceProfile::class.java, deviceProfile).addValue(UiDataRegistry::class.java, uiProfileImportRegistry)
        return ObjectReaderWrapper.withDisplayParameterMap(mapper.reader(injectables).withValueToUpdate(uiProfile))
    }

    /**
     * Checks whether a mapping error may be caused by an unsupported UI format version and builds the matching exception.
     */
    private fun ByteSource.translateReadException(initialException: JsonMappingException): ProfileLoadException {
        fun isOnlyVersionProblem() = try {
            openBufferedStream().use {
                val formatVersion = MoreObjects.firstNonNull(mapper.readValue(it, Map::class.java)["formatVersion"], "").toString()
                if (formatVersion.isNotEmpty() && UiProfile.COMPATIBLE_FORMAT_VERSIONS.none { it == formatVersion }) {
                    ProfileLoadException("The error may have occurred due to a version conflict. UI format version '$formatVersion' is not officially supported by this app version. Supported " +
                            "UI format versions are ${UiProfile.COMPATIBLE_FORMAT_VERSIONS}.\n$initialException")
                } else {
                    null
                }
            }
        } catch (e: IOException) {
            null
        }

        return isOnlyVersionProblem() ?: ProfileLoadException(initialException.message.toString(), initialException)
    }

    /**
     * Reads YAML from a [ByteSource] using the given [ObjectReader], logs the [file] name and registers it in the import registry.
     * @throws ProfileLoadException for errors which should be displayed to the user.
     */
    private fun ObjectReader.loadFromFile(file: String, uiProfileYaml: ByteSource): UiProfile = try {
        uiProfileYaml.parseYaml(this).also {
            log.debug("Loaded $file")
            uiProfileImportRegistry.registerSource(file)
        }
    } catch (e: ProfileLoadException) {
        throw ProfileLoadException("${e.message} for file $file", e)
    }

    /**
     * Reads YAML from a [ByteSource] for the given [DeviceProfile], logs the [file] name and registers it in the import registry.
     * @throws ProfileLoadException for errors which should be displayed to the user.
     */
    private fun reportProblem(file: String, uiProfileYaml: ByteSource, deviceProfile: DeviceProfile): UiProfile = try {
        readYaml(uiProfileYaml, deviceProfile).also {
            log.debug("Loaded $file")
            uiProfileImportRegistry.registerSource(file)
        }
    } catch (e: ProfileLoadException) {
        throw ProfileLoadException("${e.message} for file $file", e)
    }

    /**
     * Reads YAML from a [ByteSource] using the given [ObjectReader].
     * @throws ProfileLoadException for errors which should be displayed to the user.
     */
    private fun ByteSource.parseYaml(objectReader: ObjectReader): UiProfile {
        return try {
            openBufferedStream().use { objectReader.readValue<UiProfile>(it) }
        } catch (e: JsonMappingException) {
            throw this.translateReadException(e)
        } catch (e: Exception) {
            throw ProfileLoadException(e.message.toString(), e)
        }
    }

    /**
     * Opens a [ByteSource] for an import which is referenced in the [path] (the nesting structure of imports is displayed for usefulness).
     * @throws ProfileLoadException if the file does not exist.
     */
    private fun openImport(importFilename: String, path: List<String>, source: ProfileLocation, warnings: MutableList<ProfileWarning>): ByteSource = try {
        fileLoader.load(importFilename, source, LoadMode.LENIENT, warnings)
    } catch (x: Exception) {
        if (Throwables.getRootCause(x) is FileNotFoundException) {
            val path = if (path.isNotEmpty()) {
                path.joinToString(" > ", " > ") { "'$it'" }
            } else {
                ""
            }
            throw ProfileLoadException("Import file '$importFilename' referenced in root file$path does not exist")
        } else {
            throw x
        }
    }

    /**
     * Recursively loads the imports and accumulates their data into [uiProfileBase].
     * @throws ProfileLoadException for errors which should be displayed to the user.
     */
    private tailrec fun loadImports(
        importsToLoad: ArrayDeque<String>,
        loadedImports: MutableSet<String>,
        path: ArrayDeque<String>,
        warnings: MutableList<ProfileWarning>,
        source: ProfileLocation,
        deviceProfile: DeviceProfile,
        uiProfileBase: UiProfile? = null
    ): UiProfile {
        if (importsToLoad.isEmpty()) {
            return uiProfileBase!!
        }

        val importFileName = importsToLoad.first()
        importsToLoad.removeFirst()
        if (importFileName in loadedImports) {
            return loadImports(importsToLoad, loadedImports, path, warnings, source, deviceProfile, uiProfileBase)
        }

        validateYamlName(importFileName)
        checkCircularImport(importFileName, path)

        val nestedImports = uiProfileImportManager.readImports(importFileName, source, false)
        val uiProfileData = if (nestedImports.isEmpty()) {
            uiProfileBase
        } else {
            path.addLast(importFileName)
            loadImports(nestedImports, loadedImports, path, warnings, source, deviceProfile, uiProfileBase)
                .also { path.removeLast() }
        }

        val importedFile = openImport(importFileName, path, source, warnings)
        val updatedUiProfileBase = if (uiProfileData == null) {
            reportProblem(importFileName, importedFile, deviceProfile)
        } else {
            createUpdatingReader(uiProfileData, deviceProfile).loadFromFile(importFileName, importedFile)
        }
        loadedImports.add(importFileName)

        return loadImports(importsToLoad, loadedImports, path, warnings, source, deviceProfile, updatedUiProfileBase)
    }

    private fun loadWithWarnings(importsToLoad: ArrayDeque<String>, source: ProfileLocation, deviceProfile: DeviceProfile): UiProfileWithWarnings {
        val path = ArrayDeque<String>()
        val loaded = linkedSetOf<String>()
        val warnings = mutableListOf<ProfileWarning>()
        return UiProfileWithWarnings(loadImports(importsToLoad, loaded, path, warnings, source, deviceProfile), warnings)
    }

    private fun loadWithImports(uiProfileName: String, importsToLoad: ArrayDeque<String>, source: ProfileLocation, deviceProfile: DeviceProfile): UiProfileWithWarnings {
        val importsData = loadWithWarnings(importsToLoad, source, deviceProfile)
        val reader = createUpdatingReader(importsData.profile, deviceProfile)
        return try {
            fileLoader.openFile(uiProfileName, source)
                .parseYaml(reader)
                .also { uiProfileImportRegistry.registerSource(uiProfileName) }
                .let { UiProfileWithWarnings(it, importsData.warningList) }
        } catch (e: ProfileLoadException) {
            throw ProfileLoadException("${e.message} for file $uiProfileName", e)
        }
    }

    private fun loadWithoutImports(uiProfileName: String, source: ProfileLocation, deviceProfile: DeviceProfile) = try {
        UiProfileWithWarnings(readYaml(fileLoader.openFile(uiProfileName, source), deviceProfile), listOf())
    } catch (e: ProfileLoadException) {
        throw ProfileLoadException("${e.message} for file $uiProfileName", e)
    }

    private fun validateYamlName(fileName: String) {
        if (fileName.substringAfterLast('.') != ".yaml".substringAfter('.')) {
            throw ProfileFileException(fileName)
        }
    }

    private fun checkCircularImport(importFileName: String, path: MutableList<String>) {
        if (importFileName in path) {
            path.add(importFileName)
            throw ProfileMessageException(path.toString())
        }
    }

    @Synchronized
    fun load(uiProfileName: String, source: ProfileLocation, deviceProfile: DeviceProfile) =
        uiProfileImportRegistry.reset().let {
            uiProfileImportManager.readImports(uiProfileName, source, true)
        }.let {
            if (it.isNotEmpty()) {
                loadWithImports(uiProfileName, it, source, deviceProfile)
            } else {
                loadWithoutImports(uiProfileName, source, deviceProfile)
            }
        }

    /**
     * Reads a YAML file from a [ByteSource] and deserializes it into a [UiProfile].
     */
    fun readYaml(yamlByteSource: ByteSource, deviceProfile: DeviceProfile): UiProfile = yamlByteSource.parseYaml(createReader(deviceProfile))

    @Marker
    fun initImportRegistry() {
        uiProfileImportRegistry.reset()
    }

    @Marker
    fun loadFromString(uiProfileString: String, deviceProfile: DeviceProfile): UiProfile =
        uiProfileImportRegistry.reset().let {
            ByteSource.wrap(uiProfileString.toByteArray(Charsets.UTF_8))
        }.let {
            readYaml(it, deviceProfile)
        }

    companion object {
        private val log = TagLogger(UiProfileReader::class.java)
    }
}
