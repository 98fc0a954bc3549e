/*
 * Wires the profile stack into a DeviceProfileFactory over Robolectric: a preferences-backed
 * resource, a SAF file source, an import scanner, a YAML UI-profile reader, a validator and a
 * modification tracker. The tests then look up built-in and external device profiles with their UI
 * profiles, convert units, lint scripts and reject bad profile files. Every collaborator shares
 * one preference store and one file source. External profiles are switched on in those preferences
 * after the factory is built, and still take effect at the next lookup.
 */
package ch.evvarix.nfcapp.profile

import android.content.Context
import ch.ergon.android.util.saf.SafTools
import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider
import ch.evvarix.nfcapp.profile.validation.ProfileValidator
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.datatype.guava.GuavaModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import device.DeviceVersion
import ch.ergon.android.util.saf.TempFolderDocumentsProvider
import ch.evvarix.nfcapp.model.ui.JavaScriptFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import script.lint.JavascriptMetadata
import script.lint.ScriptLinter
import android.os.Looper
import java.io.File
import java.math.BigDecimal
import javax.validation.Validation

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Gives each test a fresh root folder, which externalProfiles exposes as a SAF document tree.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Shared by the profile resource, the unit resolver and externalProfiles, so a value written
     * here reaches all of them.
     */
    private val prefs = context.getSharedPreferences("profiles-test", Context.MODE_PRIVATE)
    private val safTools = SafTools(context)
    private val resource = PreferencesProfileResource(prefs)
    private val fileSource = ProfileFileSource(context, resource, safTools)
    private val importScanner = ImportScanner(fileSource)
    private val units = UnitTranslationProvider(context)
    private val registry = UiDataRegistry(units)
    /**
     * registerModule returns a plain ObjectMapper, so the cast restores the YAMLMapper type before
     * the Kotlin module is added.
     */
    private val yamlMapper = (YAMLMapper().registerModule(GuavaModule()) as YAMLMapper).apply { registerKotlinModule() }
    /**
     * Two classes share the name ProfileValidator: the imported one is the validation service, and
     * the fully qualified one is passed into it as its first argument.
     */
    private val validator = ProfileValidator(ch.evvarix.nfcapp.profile.ProfileValidator(),
        Validation.buildDefaultValidatorFactory(), context, JavascriptMetadata(), registry, fileSource)

    /**
     * The same fileSource, importScanner and resource go to every collaborator, so lookup, UI
     * loading and validation read the same files. The tracker keeps its own preference file and is
     * given the version string "1.0".
     */
    private val factory = DeviceProfileFactory(context, UiProfileReader(yamlMapper, fileSource, importScanner, registry),
        validator, DeviceProfileReader(DeviceProfileParser(ProfileLoader())), resource,
        ProfileModificationTracker(context.getSharedPreferences("validated-profiles", Context.MODE_PRIVATE), "1.0", safTools, resource), BuiltInProfileDescriptorSource(), safTools,
        UiProfileRegistry(), fileSource, importScanner)

    @Test
    fun findsTheBuiltInProfileByVersionWithItsUiProfile() {
        // Version 4 with code 0xFFFF72 maps to the name PROFILE_DDV_04_FFFF72.xml: two decimal
        // digits, then six hex digits.
        val deviceProfile = factory.findDeviceProfileByVersion(4, 0xFFFF72)

        assertEquals("PROFILE_DDV_04_FFFF72.xml", deviceProfile.name)
        // Looking up through a DeviceVersion carrying the same two numbers gives an equal profile.
        assertEquals(deviceProfile, factory.findDeviceProfile(DeviceVersion(1, 4, 0xFFFF72)))
        val uiProfile = factory.uiProfileFor(deviceProfile)
        assertEquals("RoomTemperature", uiProfile.displayAppConfiguration.roomTemperatureCelsiusParameter.name)
        // With external profiles off, only the one built-in descriptor is listed.
        assertEquals(listOf("PROFILE_DDV_04_FFFF72.xml"), factory.sortedProfileDescriptors().map { it.deviceProfileName })
    }

    @Test
    fun convertsATemperatureToThePreferredUnitAndBack() {
        // commit writes synchronously, so the resolver built next already sees Fahrenheit as the
        // preferred temperature unit.
        prefs.edit().putString("unit.TEMPERATURE", Unit.DEGREE_FAHRENHEIT.name).commit()
        val converter = UnitConverterImpl(PreferencesUnitResolver(prefs), units)
        val setpoint = factory.uiProfileFor(factory.findDeviceProfileByVersion(4, 0xFFFF72))
            .getParameter("TemperatureSetpoint")

        // 22.0 °C × 1.8 + 32 = 71.6 °F. compareTo is used because BigDecimal.equals also compares
        // scale.
        assertEquals(0, BigDecimal("71.6").compareTo(converter.toDisplayValue(setpoint, BigDecimal("22.0"))))
        assertEquals(0, BigDecimal("22.0").compareTo(converter.toSourceValue(setpoint, BigDecimal("71.6"))))
    }

    @Test
    fun namesTheDemoModeProfiles() {
        // single() also asserts that there is exactly one demo-mode descriptor.
        val demo = BuiltInProfileDescriptorSource().demoModeProfileDescriptors.single()
        assertEquals(context.getString(ch.evvarix.nfcapp.evvarix_devices.R.string.demo_profile_room_display), demo.getName(context))
    }

    /**
     * Reads a fixture from /profiles/ on the test classpath, and fails at once if it is missing.
     */
    private fun testFile(name: String) = javaClass.getResource("/profiles/$name")!!.readText()

    /** Turns external profiles on, in a SAF tree holding the given files under profiles/. */
    private fun externalProfiles(vararg files: Pair<String, String>) {
        // The tree Uri points at the temporary root, so the profiles folder created below appears
        // in it as a subfolder.
        val treeUri = TempFolderDocumentsProvider.treeUri("test.documents", temp.root)
        val folder = temp.newFolder("profiles")
        files.forEach { (name, text) -> File(folder, name).writeText(text) }
        // Both keys must be set: the flag turns external lookup on, and the tree Uri tells the
        // file source where to look.
        prefs.edit().putBoolean(PreferencesProfileResource.KEY_EXTERNAL_PROFILES, true)
            .putString(PreferencesProfileResource.KEY_TREE_URI, treeUri.toString()).commit()
    }

    /**
     * Runs everything queued on the main looper, so work posted there during profile loading
     * finishes before the assertions.
     */
    private fun idleToasts() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun findsAnExternalProfileNextToTheBuiltInOne() {
        externalProfiles("PROFILE_DDV_05_000001.xml" to testFile("PROFILE_DDV_05_000001.xml"),
            "PROFILE_DDV_05_000001.yaml" to testFile("PROFILE_DDV_05_000001.yaml"))

        val deviceProfile = factory.findDeviceProfileByName("PROFILE_DDV_05_000001.xml")
        idleToasts()

        assertEquals(DeviceProfile.Source.EXTERNAL_STORAGE, deviceProfile.source)
        // Version 5 with code 1 maps to the name of the external file, so the lookup by version
        // finds it too.
        assertEquals(deviceProfile, factory.findDeviceProfileByVersion(5, 1))
        assertEquals("Room temperature", factory.uiProfileFor(deviceProfile).getParameter("RoomTemperature").displayTitle.getTranslation("en"))
        // One built-in descriptor plus the one external descriptor.
        assertEquals(2, factory.sortedProfileDescriptors().size)
    }

    @Test
    fun anExternalUiProfileWithALintErrorIsRejected() {
        val yaml = testFile("PROFILE_DDV_05_000001.yaml")
            .replace("inputDeviceProperties: [RoomTemperature]", "inputDeviceProperties: [RoomTemperature], isVisible: 'return Undeclared > 0'")
        externalProfiles("PROFILE_DDV_05_000001.xml" to testFile("PROFILE_DDV_05_000001.xml"), "PROFILE_DDV_05_000001.yaml" to yaml)
        // Both profiles are loaded without being validated, so validateUiProfile can be called
        // directly and its error inspected.
        val deviceProfile = factory.loadDeviceProfile("PROFILE_DDV_05_000001.xml", DeviceProfile.Source.EXTERNAL_STORAGE)
        val uiProfile = factory.loadUiProfile(deviceProfile, DeviceProfile.Source.EXTERNAL_STORAGE).uiProfile

        val error = assertThrows(ProfileLoadException::class.java) {
            validator.validateUiProfile("PROFILE_DDV_05_000001.yaml", uiProfile, deviceProfile, factory)
        }
        assertTrue(error.message, error.message!!.contains("'Undeclared' is not defined"))

        // After reindexing, the external profile that fails validation is no longer found by its
        // version.
        factory.indexProfiles(true)
        idleToasts()
        assertThrows(FormattedArgumentException::class.java) { factory.findDeviceProfileByVersion(5, 1) }
    }

    @Test
    fun aMissingExternalFileFallsBackToTheBuiltInOneWithAWarning() {
        // External storage is on, but the tree holds no files.
        externalProfiles()
        val warnings = mutableListOf<ProfileWarning>()

        // LENIENT mode falls back to the built-in YAML and records a
        // UsedInternalFileInsteadWarning in the passed list.
        val yaml = fileSource.load("PROFILE_DDV_04_FFFF72.yaml", DeviceProfile.Source.EXTERNAL_STORAGE, ProfileFileLoader.LoadMode.LENIENT, warnings)

        assertTrue(yaml.asCharSource(Charsets.UTF_8).read().startsWith("formatVersion"))
        assertEquals(listOf(UsedInternalFileInsteadWarning("PROFILE_DDV_04_FFFF72.yaml")), warnings)
        assertThrows(ProfileLoadException::class.java) {
            // STRICT mode throws instead of falling back.
            fileSource.load("PROFILE_DDV_04_FFFF72.yaml", DeviceProfile.Source.EXTERNAL_STORAGE, ProfileFileLoader.LoadMode.STRICT)
        }
    }

    @Test
    fun lintsAJavaScriptFunction() {
        // The linter knows the properties declared in the device profile, so RoomTemperature
        // counts as a defined name.
        val linter = ScriptLinter(context.resources, JavascriptMetadata(), createDeviceProfile(testFile("PROFILE_DDV_05_000001.xml")))

        // A null result means the script produced no findings.
        assertEquals(null, linter.lint(JavaScriptFunction("return RoomTemperature * 2")))
        assertTrue(linter.lint(JavaScriptFunction("var unusedValue = RoomTemperature"))!!.contains("'unusedValue' is defined but never used"))
    }

    @Test
    fun fileNameVersionsMustMatchTheContent() {
        // The file name says code 000002, but the XML inside carries the 000001 version, so
        // loading reports a mismatch.
        externalProfiles("PROFILE_DDV_05_000002.xml" to testFile("PROFILE_DDV_05_000001.xml"))

        val error = assertThrows(ProfileLoadException::class.java) {
            factory.loadDeviceProfile("PROFILE_DDV_05_000002.xml", DeviceProfile.Source.EXTERNAL_STORAGE)
        }
        assertTrue(error.message, error.message!!.contains("does not match"))
    }

    @Test
    fun anUnknownElementFails() {
        // Inserts an element the parser has no field for; the parse error surfaces as the cause of
        // a ProfileLoadException.
        val xml = testFile("PROFILE_DDV_05_000001.xml").replace("<properties>", "<comment/><properties>")

        val error = assertThrows(ProfileLoadException::class.java) { createDeviceProfile(xml) }
        assertTrue(error.cause!!.message, error.cause!!.message!!.startsWith("Unrecognized field \"comment\""))
    }
}
