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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import script.lint.JavascriptMetadata
import java.math.BigDecimal
import javax.validation.Validation

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("profiles-test", Context.MODE_PRIVATE)
    private val safTools = SafTools(context)
    private val resource = PreferencesProfileResource(prefs)
    private val fileSource = ProfileFileSource(context, resource, safTools)
    private val importScanner = ImportScanner(fileSource)
    private val units = UnitTranslationProvider(context)
    private val registry = UiDataRegistry(units)
    private val yamlMapper = (YAMLMapper().registerModule(GuavaModule()) as YAMLMapper).apply { registerKotlinModule() }
    private val validator = ProfileValidator(ch.evvarix.nfcapp.profile.ProfileValidator(),
        Validation.buildDefaultValidatorFactory(), context, JavascriptMetadata(), registry, fileSource)

    private val factory = DeviceProfileFactory(context, UiProfileReader(yamlMapper, fileSource, importScanner, registry),
        validator, DeviceProfileReader(DeviceProfileParser(ProfileLoader())), resource,
        ProfileModificationTracker(prefs, "1.0", safTools, resource), BuiltInProfileDescriptorSource(), safTools,
        UiProfileRegistry(), fileSource, importScanner)

    @Test
    fun findsTheBuiltInProfileByVersionWithItsUiProfile() {
        val deviceProfile = factory.findDeviceProfileByVersion(4, 0xFFFF72)

        assertEquals("PROFILE_DDV_04_FFFF72.xml", deviceProfile.name)
        assertEquals(deviceProfile, factory.findDeviceProfile(DeviceVersion(1, 4, 0xFFFF72)))
        val uiProfile = factory.uiProfileFor(deviceProfile)
        assertEquals("RoomTemperature", uiProfile.displayAppConfiguration.roomTemperatureCelsiusParameter.name)
        assertEquals(listOf("PROFILE_DDV_04_FFFF72.xml"), factory.sortedProfileDescriptors().map { it.deviceProfileName })
    }

    @Test
    fun convertsATemperatureToThePreferredUnitAndBack() {
        prefs.edit().putString("unit.TEMPERATURE", Unit.DEGREE_FAHRENHEIT.name).commit()
        val converter = UnitConverterImpl(PreferencesUnitResolver(prefs), units)
        val setpoint = factory.uiProfileFor(factory.findDeviceProfileByVersion(4, 0xFFFF72))
            .getParameter("TemperatureSetpoint")

        assertEquals(0, BigDecimal("71.6").compareTo(converter.toDisplayValue(setpoint, BigDecimal("22.0"))))
        assertEquals(0, BigDecimal("22.0").compareTo(converter.toSourceValue(setpoint, BigDecimal("71.6"))))
    }

    @Test
    fun namesTheDemoModeProfiles() {
        val demo = BuiltInProfileDescriptorSource().demoModeProfileDescriptors.single()
        assertEquals(context.getString(ch.evvarix.nfcapp.evvarix_devices.R.string.demo_profile_room_display), demo.getName(context))
    }
}
