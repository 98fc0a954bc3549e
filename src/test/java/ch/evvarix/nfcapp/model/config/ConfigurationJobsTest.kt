/*
 * Robolectric tests that run the built-in PROFILE_DDV_04_FFFF72 profile through the configuration
 * and display-value code without any UI. configuration() builds a ConfigurationImpl from an
 * 80-byte EEPROM image that eeprom() fills with temperature, setpoint and stage bytes. The
 * converter turns the configuration's raw device values into display values in the unit stored in
 * the test's own preferences, and back again. The other tests cover dirty tracking and EEPROM
 * write-back, a round trip through a Bundle, release-code editability in ConfigurationUiModelImpl,
 * and the result types the JavaScript executor accepts.
 */
package ch.evvarix.nfcapp.model.config

import android.content.Context
import app.bytes.ByteWrapperFactory
import app.config.ConfigUpdateMode
import app.config.ConfigurationImpl
import ch.ergon.android.util.saf.SafTools
import app.codes.CodeRegistry
import app.config.HealthStatusCalculator
import app.config.VisibilityCalculator
import ch.evvarix.nfcapp.model.config.impl.ConfigurationUiModelImpl
import ch.evvarix.nfcapp.model.config.impl.DisplayValueConverter
import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import ch.evvarix.nfcapp.profile.BuiltInProfileDescriptorSource
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.DeviceProfileParser
import ch.evvarix.nfcapp.profile.DeviceProfileReaderProvider
import ch.evvarix.nfcapp.profile.ProfileLoader
import ch.evvarix.nfcapp.profile.ProfileModificationTracker
import ch.evvarix.nfcapp.profile.UiProfileReader
import ch.evvarix.nfcapp.profile.UiProfileRegistry
import ch.evvarix.nfcapp.profile.validation.ProfileValidator as ValidationService
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import javax.validation.Validation
import ch.evvarix.nfcapp.model.ui.JavaScriptFunction
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider
import ch.evvarix.nfcapp.profile.ImportScanner
import ch.evvarix.nfcapp.profile.PreferencesProfileResource
import ch.evvarix.nfcapp.profile.PreferencesUnitResolver
import ch.evvarix.nfcapp.profile.ProfileFileSource
import ch.evvarix.nfcapp.profile.ProfileValidator
import ch.evvarix.nfcapp.profile.Unit
import ch.evvarix.nfcapp.profile.UnitConverterImpl
import ch.evvarix.nfcapp.profile.createDeviceProfile
import ch.evvarix.nfcapp.profile.createUiProfile
import ch.evvarix.display.application.DisplayApplication
import eeprom.EepromData
import mp.tunnel.LockState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import script.lint.JavaScriptException
import script.lint.JavaScriptExecutor
import script.lint.JavaScriptInputMapPreparation
import script.lint.JavascriptMetadata
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class ConfigurationJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A preferences file of its own, so unit choices made here are kept under a separate name from
     * the app's.
     */
    private val prefs = context.getSharedPreferences("configuration-test", Context.MODE_PRIVATE)
    private val units = UnitTranslationProvider(context)
    private val fileSource = ProfileFileSource(context, PreferencesProfileResource(prefs), SafTools(context))
    /**
     * Parsed once for each test instance from the app's assets and shared by configurations and UI
     * profiles.
     */
    private val deviceProfile = createDeviceProfile(asset("PROFILE_DDV_04_FFFF72.xml"))
    /**
     * The unit is resolved from prefs on each conversion, which is why the test below can switch
     * to Fahrenheit after building the converter.
     */
    private val converter = DisplayValueConverter(JavaScriptExecutor(),
        UnitConverterImpl(PreferencesUnitResolver(prefs), units), JavaScriptInputMapPreparation(JavascriptMetadata()))

    /**
     * Reads assets/profiles/<name> as text.
     */
    private fun asset(name: String) = context.assets.open("profiles/$name").bufferedReader().readText()

    private fun uiProfile(yaml: String = asset("PROFILE_DDV_04_FFFF72.yaml")) =
        createUiProfile(yaml, deviceProfile, fileSource, ImportScanner(fileSource), units)

    /** A configuration of the built-in profile, its dependencies set as the app's ConfigurationMembers set them */
    private fun configuration(eeprom: ByteArray) = ConfigurationImpl(deviceProfile).apply {
        // The dependencies are set before loadEepromData, so the load runs with them in place.
        context = this@ConfigurationJobsTest.context
        byteWrapperFactory = ByteWrapperFactory()
        specialPurposeProperties = ProfileValidator()
        loadEepromData(EepromData(eeprom))
    }

    /**
     * Every byte not set below stays zero.
     */
    private fun eeprom() = ByteArray(80).also {
        it[64] = 0x08; it[65] = 0x98.toByte() // room temperature 2200 (22.00 °C)
        it[70] = 0x08; it[71] = 0x34 // setpoint 2100 (21.00 °C)
        it[72] = 2 // ventilation stage
    }

    @Test
    fun eepromBytesBecomePropertyValuesAndDirtyValuesAreWrittenBack() {
        val config = configuration(eeprom())
        val setpoint = deviceProfile.getPropertyByName("TemperatureSetpoint")!!
        // Device values stay raw: 2200, not 22.00.
        assertEquals(BigDecimal(2200), config.getPropertyValueByName("RoomTemperature"))
        assertEquals(BigDecimal(2), config.getPropertyValueByName("VentilationStageSetpoint"))
        assertFalse(config.hasDirtyEepromValues())

        // The setpoint is marked dirty because 2350 differs from the loaded 2100.
        config.setValue(setpoint, BigDecimal(2350), ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED)

        assertTrue(config.hasDirtyEepromValues())
        val written = config.toEepromData()!!.data
        // 2350 is 0x092E (9·256 + 46), written high byte first at offsets 70 and 71.
        assertArrayEquals(byteArrayOf(0x09, 0x2E), written.copyOfRange(70, 72))
        // The write-back leaves every byte before the setpoint unchanged.
        assertEquals(eeprom().toList().subList(0, 70), written.toList().subList(0, 70))
    }

    @Test
    fun aConfigurationFromTheAppsFactoryKeepsValuesAndDirtyFlagsThroughABundle() {
        val app = context as DisplayApplication
        val factory = app.component.provideConfigFactory()
        val profile = app.component.provideDeviceProfileFactory().findDeviceProfileByVersion(4, 0xFFFF72)
        // Built on the app's own path, so the configuration gets the component's dependencies.
        val config = factory.createConfiguration(profile) as ConfigurationImpl
        config.loadEepromData(EepromData(eeprom()))
        // Metadata with the lock state and tag UUID must survive the bundle as well.
        factory.applyMetaData(config, LockState.OPEN, "04A1B2C3", null)
        val setpoint = profile.getPropertyByName("TemperatureSetpoint")!!
        config.setValue(setpoint, BigDecimal(2350), ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED)

        // Rebuilt from the bundle with the application as context.
        val restored = BundleData.createFromBundle<ConfigurationImpl>(config.toBundle(), app)

        assertEquals(BigDecimal(2200), restored.getPropertyValueByName("RoomTemperature"))
        assertEquals(BigDecimal(2350), restored.getPropertyValue(setpoint))
        assertTrue(restored.isDirty(setpoint))
        // Dirty flags are kept per property: the untouched room temperature stays clean.
        assertFalse(restored.isDirty(profile.getPropertyByName("RoomTemperature")!!))
        assertEquals("04A1B2C3", restored.metaData?.tagUUID)
        assertArrayEquals(config.toEepromData()!!.data, restored.toEepromData()!!.data)
    }

    @Test
    fun deviceValuesBecomeDisplayValuesInTheChosenUnitAndBack() {
        val config = configuration(eeprom())
        val ui = uiProfile()
        // The raw 2200 becomes 22.0 °C.
        assertEquals(BigDecimal("22.0"), converter.getDisplayValue(ui.getParameter("RoomTemperature")!!, config))

        // commit() writes synchronously, so the next conversion already sees Fahrenheit.
        prefs.edit().putString("unit.TEMPERATURE", Unit.DEGREE_FAHRENHEIT.name).commit()
        // 22.0 °C × 1.8 + 32 = 71.6 °F.
        assertEquals(BigDecimal("71.6"), converter.getDisplayValue(ui.getParameter("RoomTemperature")!!, config))

        // Back again: (74.3 − 32) / 1.8 = 23.5 °C, stored as 2350; the result lists the device
        // properties to change.
        val changes = converter.setDisplayValue(ui.getParameter("TemperatureSetpoint")!!, BigDecimal("74.3"), ui, config)
        assertEquals(mapOf(deviceProfile.getPropertyByName("TemperatureSetpoint") to BigDecimal(2350)), changes.deviceProperties)
    }

    @Test
    fun aProfileFunctionComputesTheDisplayValue() {
        // Inserts a String parameter whose function compares the raw RoomTemperature with 2100.
        val ui = uiProfile(asset("PROFILE_DDV_04_FFFF72.yaml").replace("parameters:\n", "parameters:\n" +
            "  - {name: RoomWarm, displayType: String, inputDeviceProperties: [RoomTemperature], getDisplayValue: 'return RoomTemperature > 2100 ? \"warm\" : \"cool\"'}\n"))

        // 2200 > 2100, so the result is "warm".
        assertEquals("warm", converter.getDisplayValue(ui.getParameter("RoomWarm")!!, configuration(eeprom())))
    }

    @Test
    fun aParameterThatNeedsAReleaseCodeIsNotEditableWithoutOne() {
        val executor = JavaScriptExecutor()
        val inputs = JavaScriptInputMapPreparation(JavascriptMetadata())
        val resource = PreferencesProfileResource(prefs)
        val safTools = SafTools(context)
        val registry = UiDataRegistry(units)
        // Assembled by hand from this test's preferences, file source and registry.
        val profiles = DeviceProfileFactory(context, UiProfileReader(YAMLMapper(), fileSource, ImportScanner(fileSource), registry),
            ValidationService(ProfileValidator(), Validation.buildDefaultValidatorFactory(), context, JavascriptMetadata(), registry, fileSource),
            DeviceProfileReaderProvider.createDeviceProfileReader(DeviceProfileParser(ProfileLoader())), resource, ProfileModificationTracker(prefs, "1", safTools, resource),
            BuiltInProfileDescriptorSource(), safTools, UiProfileRegistry(), fileSource, ImportScanner(fileSource))
        val model = ConfigurationUiModelImpl(context, profiles, converter, CodeRegistry(), VisibilityCalculator(executor, inputs),
            HealthStatusCalculator(converter, executor, inputs), executor, inputs)
        // Only the UnlockPin parameter is switched to need a release code.
        val ui = uiProfile(asset("PROFILE_DDV_04_FFFF72.yaml").replace("outputDeviceProperties: [UnlockPin], editable: yes",
            "outputDeviceProperties: [UnlockPin], editable: withReleaseCode"))
        model.uiProfile = ui
        model.deviceProfile = deviceProfile
        model.initialConfiguration = configuration(eeprom())
        // Initial and edited configuration are the same object.
        model.editedConfiguration = model.initialConfiguration

        // No code is entered into the CodeRegistry here, so the withReleaseCode parameter is
        // refused while the plainly editable one is allowed.
        assertTrue(model.isEditable(ui.getParameter("TemperatureSetpoint")!!))
        assertFalse(model.isEditable(ui.getParameter("UnlockPin")!!))
    }

    @Test
    fun aFunctionMustReturnTheExpectedKind() {
        val executor = JavaScriptExecutor()
        // With A = 1 the return is skipped, and a function that returns nothing gives null.
        assertNull(executor.execute(mapOf("A" to BigDecimal.ONE), JavaScriptFunction("if (A > 1) return 'x'"), String::class.java))
        // A string result where a BigDecimal is expected throws.
        assertThrows(JavaScriptException::class.java) {
            executor.execute(mapOf("A" to BigDecimal.ONE), JavaScriptFunction("return 'x' + A"), BigDecimal::class.java)
        }
        // Reading an undeclared name throws.
        assertThrows(JavaScriptException::class.java) {
            executor.execute(emptyMap(), JavaScriptFunction("return Undeclared"), String::class.java)
        }
        // executeForMap returns the inputs together with every assigned output; removing "In"
        // leaves Out = 3 × 4 = 12.
        assertEquals(mapOf("Out" to BigDecimal(12)),
            executor.executeForMap(mapOf("In" to BigDecimal(3)), JavaScriptFunction("Out = In * 4")) - "In")
    }
}
