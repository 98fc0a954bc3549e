/*
 * Indexes device profiles (XML) with their matching YAML UI profiles from built-in descriptors
 * and, when settings.isHidden is true, from an external storage-access directory, then loads each
 * pair lazily on demand. indexProfiles compares the directory's recursive modification time with
 * the stored one and skips work when nothing changed. Otherwise it drops external profiles that
 * vanished, reloads external pairs whose XML, YAML or transitive imports changed, indexes the
 * built-in descriptors and validates the changed external UI profiles. profileDescriptors says
 * which profiles are indexed, while loaded pairs live in the map shared with uiProfileRegistry,
 * and removals keep both in step. Lookups call ensureLoaded first and load through profileFor, and
 * toasts are posted to the main looper so indexing can run off the UI thread.
 */
package ch.evvarix.nfcapp.profile

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import ch.evvarix.nfcapp.evvarix_devices.R
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile.Source
import ch.evvarix.nfcapp.profile.validation.ProfileReferenceResolver
import ch.evvarix.nfcapp.profile.validation.ProfileValidator
import ch.ergon.android.util.Stopwatch
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.saf.SafTools
import com.google.common.base.Throwables
import com.google.common.io.ByteSource
import device.DeviceVersion
import java.io.FileNotFoundException
import java.util.regex.Pattern

/**
 * Factory for loading and caching device profiles from XML files and UI profiles from YAML files.
 *
 * The former are either built into the application at build time or loaded at runtime from an external storage directory.
 * Device profiles are matched to their UI profiles by file name. The versions in a device profile's file name must
 * match the versions in its content.
 */
class DeviceProfileFactory(
    private val context: Context,
    private val uiProfileReader: UiProfileReader,
    private val profileValidator: ProfileValidator,
    private val deviceProfileReader: DeviceProfileReader,
    private val settings: ProfileResource,
    private val validatedProfilesRegistry: ProfileModificationTracker,
    private val integratedProfiles: ProfileDescriptorSource,
    private val safTools: SafTools,
    private val uiProfileRegistry: UiProfileRegistry,
    private val fileLoader: ProfileFileLoader,
    private val uiProfileImportManager: ImportScanner
) : ProfileReferenceResolver {
    /**
     * Keyed by device profile file name. An entry means the profile is indexed; its loaded device
     * and UI profile pair is cached separately in profilePairs().
     */
    private val profileDescriptors = mutableMapOf<String, ProfileDescriptor>()

    // Used to detect data modifications.
    private var lastDirectoryModified: Long = 0L
    /**
     * Last seen modification times of external XML and YAML files and of their imports. A missing
     * entry makes the next comparison report a change, so removing an entry forces a reload.
     */
    private val fileTimestamps = HashMap<String, Long?>()
    /**
     * Rebuilt from the directory listing on every indexing pass; updateImportTimestamps copies
     * these values into fileTimestamps to detect changed imports.
     */
    private val importTimestamps = HashMap<String, Long?>()

    /**
     * Toasts must be created and shown on the main thread, so showToast posts through this
     * handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Most recently shown toast, cancelled when a new indexing pass starts so stale messages
     * disappear.
     */
    private var toast: Toast? = null

    /**
     * Identifies and loads all available profiles and imports that can be successfully loaded.
     * @param forceReload force loading files with valid file names if true
     */
    @androidx.annotation.Keep
    @JvmOverloads
    @Synchronized
    fun indexProfiles(forceReload: Boolean = false) {
        // Without external storage the marker is always 0, so once something is indexed, later
        // calls without forceReload return early.
        val modifiedTimestamp = if (settings.isHidden) lastDirectoryModifiedValue()
            else 0L
        // Clearing the timestamps makes every external file look new, because a missing previous
        // timestamp counts as a change.
        if (forceReload) {
            lastDirectoryModified = 0L
            fileTimestamps.clear()
            importTimestamps.clear()
        }
        // The non-empty check means an empty index is always retried, even when the directory
        // timestamp matches.
        if (!forceReload && lastDirectoryModified == modifiedTimestamp && profileDescriptors.isNotEmpty()) {
            logger.debug("Profiles are up to date. Skipping reloading.")
            return
        }
        // Stored before loading, so a pass that fails partway is not repeated until the directory
        // changes again or a reload is forced.
        lastDirectoryModified = modifiedTimestamp

        logger.debug("Indexing profiles and loading external profiles")

        toast?.cancel()

        val indexingTimer = Stopwatch.createStarted()

        // Copied into a mutable list because external names are removed from it below.
        val integratedProfileDescriptors = integratedProfiles.enabledProfileDescriptors.toMutableList()
        // Only names matching xmlProfilePattern are considered. A listing failure or a missing
        // directory yields an empty set, so every indexed external profile is then treated as
        // removed.
        val enabledXmlProfileNames = if (settings.isHidden) {
            externalDirectory()?.let { try {
                safTools
                    .listNamesInDirectory(it, "")
                    .filter { name -> profileFilter(name) }
                    .toSet()
            } catch (e: Exception) {
                logger.errorWithThrowable(e, "failure scanning directory for external profiles")
                null
            } } ?: emptySet()
        } else { emptySet() }

        // External profiles take precedence over built-in profiles with the same name
        integratedProfileDescriptors.removeAll(IdInSetFilter(enabledXmlProfileNames))

        if (enabledXmlProfileNames.isNotEmpty()) {
            logger.info("External device profiles: $enabledXmlProfileNames")
        }
        logger.info("Integrated device profiles: " + integratedProfileDescriptors.map { it.deviceProfileName })

        // External profiles that are indexed but no longer listed are dropped from both maps,
        // together with their XML and YAML timestamps, so they count as changed if they reappear.
        val removedProfiles = profileDescriptors
            .filterValues { it.source == Source.EXTERNAL_STORAGE }.keys
            .minus(enabledXmlProfileNames)
        profileDescriptors -= removedProfiles
        profilePairs().keys.removeAll(removedProfiles)
        fileTimestamps -= removedProfiles
        fileTimestamps -= removedProfiles.map { toYamlName(it) }

        // Must run before the loop, because updateImportTimestamps reads the freshly listed import
        // times.
        refreshExternalImportTimestamps()

        var errorsDetected = false

        enabledXmlProfileNames.forEach { profileName ->
            val yamlProfileName = toYamlName(profileName)
            // The XML timestamp is recorded before the YAML and import check, which can throw.
            val xmlChanged = isFileChanged(profileName)

            try {
                // Throws ProfileLoadException when an import is named like a UI profile; the outer
                // catch then drops and reports the profile.
                val changed = checkFileAndImportChanges(yamlProfileName)
                // Clears the YAML's entry in the validation registry; validateExternalUiProfiles
                // later calls isUnchanged with the same name.
                if (changed) validatedProfilesRegistry.resetLastModified(yamlProfileName)

                if (xmlChanged || changed) {
                    logger.debug("Attempting (re-)load of modified external profile files $profileName and $yamlProfileName")
                    try {
                        // loadProfilePair already shows a toast and logs on failure, so this catch
                        // only drops the descriptor and records the error.
                        val (deviceProfile, uiProfile, warnings) = loadProfilePair(profileName, Source.EXTERNAL_STORAGE)
                        registerProfile(deviceProfile, uiProfile, warnings)
                    } catch (e: ProfileLoadException) {
                        profileDescriptors.remove(profileName)
                        errorsDetected = true
                    }
                } else {
                    logger.debug("Skipping reload of unmodified external profile files $profileName and $yamlProfileName")
                }
            } catch (e: ProfileLoadException) {
                profileDescriptors.remove(profileName)
                reportExternalProfileError(e, profileName)
                errorsDetected = true
            }
        }

        // For built-in profiles, put returns the previous descriptor. If it differs, the
        // timestamps and cached pair are dropped so the pair reloads lazily from the new
        // descriptor.
        integratedProfileDescriptors.forEach { profileDescriptor ->
            val profileName = profileDescriptor.deviceProfileName
            val yamlProfileName = toYamlName(profileName)

            if (profileDescriptors.put(profileName, profileDescriptor) != profileDescriptor) {
                logger.debug("Re-indexed built-in profile files $profileName and $yamlProfileName ")
                fileTimestamps -= profileName
                fileTimestamps -= yamlProfileName
                profilePairs().remove(profileName)
            } else {
                logger.debug("Skipping re-indexing of already indexed built-in profile files $profileName and $yamlProfileName")
            }
        }

        // validateExternalUiProfiles is evaluated first, so it runs even when loading errors were
        // already detected.
        val profilesLoaded = validateExternalUiProfiles() && !errorsDetected

        logger.info("Indexed profiles in $indexingTimer")

        // The success toast appears only when external storage is in use and neither loading nor
        // validation failed.
        if (profilesLoaded && settings.isHidden) {
            val message = context.getString(R.string.profile_load_success_message)
            showToast(message)
        }
    }

    /**
     * Indexes only when nothing is indexed yet; it does not check the directory for changes.
     */
    private fun ensureLoaded() {
        if (profileDescriptors.isEmpty()) indexProfiles()
    }

    /**
     * The cached pair is removed first, so a failed load leaves no stale pair behind.
     */
    private fun loadProfilePair(deviceProfileName: String, source: Source): ProfilePairWithWarnings {
        profilePairs().remove(deviceProfileName)

        val sourceString = if (source == Source.EXTERNAL_STORAGE) "external" else "internal"

        val deviceProfile = try {
            loadDeviceProfile(deviceProfileName, source)
        } catch (e: ProfileLoadException) {
            showToast("Ignoring $sourceString device profile $deviceProfileName due to format errors. See system log for details.")
            logger.errorAndFlush("Ignoring $sourceString device profile $deviceProfileName due to format errors:\n${e.message}")
            throw e
        }

        // The more specific import-name and import-cycle exceptions are caught before the general
        // ProfileLoadException, each with its own message, and all of them are rethrown.
        var (uiProfile, warnings) = try {
            loadUiProfile(deviceProfile, source)
        } catch (e: ProfileFileException) {
            showToast("Ignoring $sourceString UI profile ${profileFileName(deviceProfile)} due invalid import file name: ${e.message}")
            logger.errorAndFlush("Ignoring $sourceString UI profile ${profileFileName(deviceProfile)} due invalid import file name: ${e.message}")
            throw e
        } catch (e: ProfileMessageException) {
            showToast("Ignoring $sourceString UI profile ${profileFileName(deviceProfile)} due to import cycles on path: ${e.message}")
            logger.errorAndFlush("Ignoring $sourceString UI profile ${profileFileName(deviceProfile)} due to import cycles on path: ${e.message}")
            throw e
        } catch (e: ProfileLoadException) {
            // A missing external UI profile or import, detected through a FileNotFoundException
            // root cause, falls back to a default UI profile built from the device profile with no
            // warnings. A missing built-in file is rethrown.
            if (source == Source.EXTERNAL_STORAGE &&
                Throwables.getRootCause(e) is FileNotFoundException) {
                showToast("$sourceString UI profile or import file $deviceProfileName not found, using default UI Profile. See system log for details.")
                logger.warnWithPePrefix("$sourceString UI profile or import file ${profileFileName(deviceProfile)} not found, using default UI Profile.")
                UiProfileWithWarnings(UiProfileBuilder(deviceProfile, false).toUiProfile(), emptyList())
            } else {
                showToast("Ignoring $sourceString UI profile $deviceProfileName due to format errors. See system log for details.")
                logger.errorAndFlush("Ignoring $sourceString UI profile ${profileFileName(deviceProfile)} due to format errors:\n${e.message}")
                throw e
            }
        }
        return ProfilePairWithWarnings(deviceProfile, uiProfile, warnings)
    }

    /**
     * Group 1 (two hex digits) is the header version and group 2 (six hex digits) is the data
     * version, both parsed base 16. For example, PROFILE_DDV_0A_00001F.xml gives header 10 and
     * data 31, and both must equal the values read from the content.
     */
    private fun readAndCheckVersions(profileName: String, source: ByteSource, profileLocation: Source): DeviceProfile {
        val matcher = xmlProfilePattern.matcher(profileName)

        if (matcher.matches()) {
            val headerVersion = matcher.group(1)?.toInt(16)
            val dataVersion = matcher.group(2)?.toInt(16)

            // verify that the versions from file name and file contents match
            val deviceProfile = deviceProfileReader.readProfile(profileName, source, profileLocation)
            if (deviceProfile.dataVersion == dataVersion && deviceProfile.headerVersion == headerVersion) {
                return deviceProfile
            }
        }

        // Reached both when the name does not match the pattern and when the versions differ.
        throw ProfileLoadException("Ignoring profile $profileName. Unable to extract version information from file name or version information does not match partialModel content.")
    }

    private fun showToast(text: String) {
        // The toast is created, shown and stored on the main thread.
        handler.post {
            val newToast = Toast.makeText(context, text, Toast.LENGTH_LONG)
            newToast.show()
            toast = newToast
        }
    }

    /**
     * The value is 0 when the file or directory cannot be read. A first sighting (no previous
     * entry) or any different time returns true.
     */
    private fun updateFileTimestamp(profileName: String): Boolean {
        val timestamp = fileLastModified(profileName)
        val previousTimestamp = fileTimestamps.put(profileName, timestamp)
        return (previousTimestamp == null || previousTimestamp != timestamp)
    }

    private fun isFileChanged(profileName: String): Boolean = updateFileTimestamp(profileName)

    /**
     * Walks the transitive imports of an external UI profile and skips duplicates. Each import's
     * time comes from importTimestamps, so an import missing from the listing is stored as null
     * and counts as unchanged if it was also null before.
     */
    private fun updateImportTimestamps(profileName: String): Boolean {
        val visitedImports = mutableListOf<String>()
        var changed = false
        uiProfileImportManager.resolveTransitiveImports(profileName, Source.EXTERNAL_STORAGE)
            .forEach {
                if (visitedImports.contains(it)) return@forEach
                visitedImports.add(it)

                if (yamlProfilePattern.matcher(it).matches()) throw ProfileLoadException("Import file with name '${it}' cannot have the same name pattern as UI profiles.")
                val timestamp = importTimestamps[it]
                // The put is placed before || so that every import's timestamp is stored, even
                // after a change has been found.
                changed = fileTimestamps.put(it, timestamp) != timestamp || changed
            }
        return changed
    }

    /**
     * Replaces all import times with the current listing; an empty set results when external
     * storage is unused or the listing fails.
     */
    private fun refreshExternalImportTimestamps() {
        importTimestamps.clear()
        val importNames = externalImportNames()
        importNames.forEach {
            importTimestamps[it] = fileLastModified(it)
        }
        logger.debug("External UI profile imports: " + importNames)
    }

    /**
     * Both updates run before the results are combined, so the YAML and import timestamps are both
     * refreshed even when the YAML alone already changed.
     */
    private fun checkFileAndImportChanges(profileName: String): Boolean {
        val fileUpdated = updateFileTimestamp(profileName)
        val importsUpdated = updateImportTimestamps(profileName)
        val changed = fileUpdated || importsUpdated
        return changed
    }

    /**
     * Validates external UI profiles that the registry does not report as unchanged and passes
     * this factory as the resolver for version references. Returns true only when none failed.
     */
    private fun validateExternalUiProfiles(): Boolean {
        val failedValidationsByFileName = mutableMapOf<String, ProfileLoadException>()
        // Iterates over a copy because successful validations write their pair back into the
        // shared map during the loop.
        profilePairs().toMap().forEach { (deviceProfileName, profilePair) ->
            val (deviceProfile, uiProfile, warnings) = profilePair
            val uiProfileFileName = profileFileName(deviceProfile)
            val profileWarnings = warnings.toMutableList()
            if (deviceProfile.source != Source.BUILT_IN && !validatedProfilesRegistry.isUnchanged(uiProfileFileName)) {
                try {
                    val loadingTimer = Stopwatch.createStarted()
                    logger.debug("Validating external UI profile $uiProfileFileName")
                    profileWarnings += profileValidator.validateUiProfile(uiProfileFileName, uiProfile, deviceProfile, this)
                    // Recorded as validated only after validateUiProfile returns without throwing.
                    validatedProfilesRegistry.saveLastModified(uiProfileFileName)
                    profilePairs()[deviceProfileName] = ProfilePairWithWarnings(deviceProfile, uiProfile, profileWarnings)
                    logger.info("Successfully validated UI profile $uiProfileFileName (loading $loadingTimer)")
                } catch (e: ProfileLoadException) {
                    failedValidationsByFileName[deviceProfileName] = e
                }
            } else if (deviceProfile.source != Source.BUILT_IN) {
                logger.debug("Skipping validation of already validated external UI profile $uiProfileFileName")
            }
        }
        // Failures are removed after the loop, from both maps, and each one is reported with a
        // toast and a log entry.
        failedValidationsByFileName.forEach { (deviceProfileName, exception) ->
            profileDescriptors -= deviceProfileName
            profilePairs().remove(deviceProfileName)
            reportExternalProfileError(exception, deviceProfileName)
        }
        return failedValidationsByFileName.isEmpty()
    }

    /**
     * A null UI profile is replaced by UiProfile.EMPTY_UI_PROFILE in both the descriptor and the
     * cached pair.
     */
    private fun registerProfile(deviceProfile: DeviceProfile, uiProfile: UiProfile?, warnings: List<ProfileWarning>) {
        val profile = uiProfile ?: UiProfile.EMPTY_UI_PROFILE
        profileDescriptors[deviceProfile.name] = ProfileDescriptor(deviceProfile, profile)
        profilePairs()[deviceProfile.name] = ProfilePairWithWarnings(deviceProfile, profile, warnings)
    }

    /**
     * Lists YAML files that do not match the UI profile name pattern, such as common.yaml but not
     * PROFILE_DDV_01_000002.yaml. A listing failure is logged and an empty set is returned.
     */
    private fun externalImportNames(): Set<String> {
        if (settings.isHidden) {
            externalDirectory()?.let { try {
                return safTools
                    .listNamesInDirectory(it, "")
                    .filter { name -> importFilter(name) }
                    .toSet()
            } catch (e: Exception) {
                logger.errorWithThrowable(e, "failure scanning directory for external profiles")
            } }
        }
        return setOf()
    }

    /**
     * Returns 0 when there is no directory, when no time is reported or when the lookup fails. A
     * file that always fails keeps reading as 0 and counts as changed only the first time.
     */
    private fun fileLastModified(fileName: String): Long {
        externalDirectory()?.let {
            try {
                return safTools.lastModified(it, fileName) ?: 0L
            } catch (e: Exception) {
                logger.errorWithThrowable(e, "failure determining lastModified of file $fileName")
            }
        }
        return 0L
    }

    /**
     * The pairs map belongs to uiProfileRegistry, so every change here also changes what the
     * registry returns.
     */
    private fun profilePairs(): MutableMap<String, ProfilePairWithWarnings> {
        return uiProfileRegistry.profiles
    }

    /**
     * Returns the external directory for profiles. If no such directory exists for the specified settings, a 'null' value
     * is returned.
     */
    private fun externalDirectory(): DocumentFile? {
        // Null when no URI is configured or the lookup throws; findPath may itself return null
        // when the labelled path is absent.
        return settings.uri?.let {
            try {
                val documentFile = safTools.treeDocument(it)
                return safTools.findPath(documentFile, settings.label)
            } catch (e: Exception) {
                logger.errorWithThrowable(e, "failure finding path for external profile directory: " + settings.label)
            }
            null
        }
    }

    private fun profileFileName(deviceProfile: DeviceProfile): String = toYamlName(deviceProfile.name)

    /**
     * Replaces the last four characters, assumed to be ".xml": PROFILE_DDV_01_000002.xml becomes
     * PROFILE_DDV_01_000002.yaml. A name shorter than four characters makes substring throw.
     */
    private fun toYamlName(deviceProfileName: String): String {
        return deviceProfileName.substring(0, deviceProfileName.length - 4) + ".yaml"
    }

    private fun reportExternalProfileError(e: ProfileLoadException, deviceProfileName: String) {
        showToast("Ignoring external UI profile $deviceProfileName due to format errors. See system log for details.")
        logger.errorAndFlush("Ignoring external UI profile ${toYamlName(deviceProfileName)} due to format errors:\n${e.message}")
    }

    @Throws(ProfileLoadException::class)
    fun loadDeviceProfile(deviceProfileName: String, source: Source): DeviceProfile {
        // The file is opened before the extension check, so a failure to open is raised even for
        // names without .xml.
        val inputStream = fileLoader.openFile(deviceProfileName, source)

        val loadingTimer = Stopwatch.createStarted()
        if (!deviceProfileName.endsWith(".xml")) {
            throw ProfileLoadException("Unsupported profile file format $deviceProfileName")
        }
        val deviceProfile = readAndCheckVersions(deviceProfileName, inputStream, source)

        // For a changed external file, the matching YAML's registry entry is reset before the
        // device profile is validated. The XML is recorded as validated only if
        // validateDeviceProfile does not throw.
        if (source != Source.BUILT_IN && !validatedProfilesRegistry.isUnchanged(deviceProfileName)) {
            logger.debug("Validating external device profile $deviceProfileName")
            validatedProfilesRegistry.resetLastModified(toYamlName(deviceProfileName))
            profileValidator.validateDeviceProfile(deviceProfile)
            validatedProfilesRegistry.saveLastModified(deviceProfileName)
        } else if (source != Source.BUILT_IN) {
            logger.debug("Skipping validation of already validated external device profile $deviceProfileName")
        }

        logger.info("Successfully loaded device profile $deviceProfileName ($loadingTimer)")

        return deviceProfile
    }

    @Synchronized
    @Throws(ProfileLoadException::class)
    fun loadUiProfile(deviceProfile: DeviceProfile, source: Source): UiProfileWithWarnings {
        // The loaded UI profile is renamed to the YAML file name derived from the device profile.
        val profileFileName = profileFileName(deviceProfile)
        val loadingTimer = Stopwatch.createStarted()
        val (uiProfile, warnings) = uiProfileReader.load(profileFileName, source, deviceProfile)
        val warningsMutable = warnings.toMutableList()
        uiProfile.name = profileFileName
        logger.info("Successfully loaded UI profile $profileFileName (loading $loadingTimer)")

        // Create custom default parameter screen if required
        if (settings.isRequired) {
            val uiProfileBuilder = UiProfileBuilder(deviceProfile, true)
            uiProfile.parameters = uiProfileBuilder.parameters
            uiProfile.screens.add(uiProfileBuilder.buildScreen())
        }
        return UiProfileWithWarnings(uiProfile, warningsMutable)
    }

    /**
     * Preloads all integrated profiles with version information extracted from their file name.
     * This method should be called on a background thread it might take a while.
     */
    fun preloadBuiltInProfiles() {
        // Indexes, then loads each built-in pair in sorted order. A failed load throws
        // FormattedArgumentException from profileFor and ends the loop.
        indexProfiles()
        val builtInProfile = sortedProfileDescriptors().filter { it.source == Source.BUILT_IN }
        builtInProfile.forEach {
            logger.debug("Preloading profile for $it")
            profileFor(it)
        }
    }

    /**
     * Called by the validator for version references; it may index and load the referenced pair
     * lazily.
     */
    override fun resolve(headerVersion: Int, dataVersion: Int): UiProfile = uiProfileFor(findDeviceProfileByVersion(headerVersion, dataVersion))

    /**
     * Adds a device and an UI profile pair to this factory.
     */
    @androidx.annotation.Keep
    fun addProfile(deviceProfile: DeviceProfile, uiProfile: UiProfile?) {
        // Registers the pair without timestamps. A pair whose source is EXTERNAL_STORAGE but whose
        // name is not in the directory listing is dropped on the next indexing pass that does not
        // return early.
        registerProfile(deviceProfile, uiProfile, listOf())
    }

    /**
     * Recursive modification time of the external directory, used as the change marker for
     * indexProfiles; it is 0 when unavailable.
     */
    fun lastDirectoryModifiedValue(): Long {
        externalDirectory()?.let {
            try {
                return safTools.lastModified(it, recursive = true) ?: 0L
            } catch (e: Exception) {
                logger.errorWithThrowable(e, "failure determining lastModified of directory")
            }
        }
        return 0L
    }

    /**
     * Returns an UI profile for the specified device profile.
     */
    @Synchronized
    fun uiProfileFor(deviceProfile: DeviceProfile) = uiProfileRegistry.getUiProfile(deviceProfile)

    @Throws(FormattedArgumentException::class)
    @Synchronized
    fun findDeviceProfileByVersion(headerVersion: Int, dataVersion: Int): DeviceProfile {
        ensureLoaded()
        val profileDescriptor = try {
            // Takes the first match in map order, so duplicate version pairs resolve to one of
            // them. The message would print header 10 and data 31 as 0x0A and 0x00001F.
            profileDescriptors.values.first { it.deviceHeaderVersion == headerVersion && it.deviceDataVersion == dataVersion }
        } catch (e: NoSuchElementException) {
            throw FormattedArgumentException("No device profile registered with device header version 0x%02X and device data version 0x%06X", headerVersion, dataVersion)
        }
        return profileDescriptor.let { profileFor(it) }
    }

    @Synchronized
    fun profileFor(profileDescriptor: ProfileDescriptor): DeviceProfile {
        ensureLoaded()

        // The descriptor must equal one that is currently indexed. The pair is then loaded once
        // and cached, and load failures are rethrown as FormattedArgumentException.
        if (profileDescriptor !in profileDescriptors.values) {
            throw FormattedArgumentException("No profile registerd with %s", profileDescriptor)
        }
        return try {
            val profilePair = profilePairs().getOrPut(profileDescriptor.deviceProfileName) {
                loadProfilePair(profileDescriptor.deviceProfileName, profileDescriptor.source)
            }
            profilePair.deviceProfile
        } catch (e: ProfileLoadException) { throw FormattedArgumentException("Failed to load profiles for %s", profileDescriptor) }
    }

    /**
     * Removes the specified profile from the profile factory.
     */
    @androidx.annotation.Keep
    fun removeProfile(deviceProfile: DeviceProfile) {
        // Timestamps are kept, so a removed external profile whose files are unchanged is not
        // reloaded by a later non-forced indexing pass.
        profileDescriptors -= deviceProfile.name
        profilePairs().remove(deviceProfile.name)
    }

    @Throws(FormattedArgumentException::class)
    @Synchronized
    fun findDeviceProfileByName(name: String): DeviceProfile {
        ensureLoaded()
        // An unknown name throws with the count of indexed profiles; a known name loads its pair
        // lazily.
        return profileDescriptors[name]?.let { profileFor(it) }
            ?: throw FormattedArgumentException("No device profile registered with name %s in %s registered profiles", name, profileDescriptors.size)
    }

    @Throws(FormattedArgumentException::class)
    @Synchronized
    fun findDeviceProfile(deviceVersion: DeviceVersion): DeviceProfile {
        return findDeviceProfileByVersion(deviceVersion.headerVersion, deviceVersion.dataVersion)
    }

    /**
     * Returns a new sorted list, so callers can iterate it while the index changes.
     */
    @Synchronized
    fun sortedProfileDescriptors(): List<ProfileDescriptor> = profileDescriptors.values.sortedWith(ByIdComparator())

    companion object {
        private val logger = AppLog.TagLogger(DeviceProfileFactory::class.java)
        // Two uppercase hex digits for the header version and six for the data version, followed
        // by the .xml extension.
        val xmlProfilePattern: Pattern = Pattern.compile("PROFILE_DDV_([0-9A-F]{2})_([0-9A-F]{6}).xml")
        private val yamlProfilePattern: Pattern = Pattern.compile("PROFILE_DDV_([0-9A-F]{2})_([0-9A-F]{6}).yaml")
        // The negative lookahead embeds the UI profile pattern, so import files are YAML names
        // that are not UI profile names.
        private val importFilePattern: Pattern = Pattern.compile("^(?!$yamlProfilePattern).+.yaml")
        private val profileFilter: (String) -> Boolean = { xmlProfilePattern.matcher(it).matches() }
        private val importFilter: (String) -> Boolean = { importFilePattern.matcher(it).matches() }
    }
}
