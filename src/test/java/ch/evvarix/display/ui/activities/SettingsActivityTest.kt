package ch.evvarix.display.ui.activities

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.settings.AppHelper
import app.settings.PreferenceStore
import ch.ergon.android.util.LogConfigurator
import ch.evvarix.display.R
import ch.evvarix.nfcapp.model.ui.PoweredMode
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.ProfileDescriptor
import ch.evvarix.nfcapp.profile.ProfileDescriptorSource
import ch.evvarix.nfcapp.profile.Unit
import dagger.android.AndroidInjector
import dagger.android.HasAndroidInjector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Injects SettingsActivity the way the app's component does, with the members SettingsMembers sets. */
class SettingsTestApplication : Application(), HasAndroidInjector {
    val store by lazy { PreferenceStore(getSharedPreferences("settings-test", Context.MODE_PRIVATE), profiles) }
    val appHelper by lazy { AppHelper(store, LogConfigurator(this)) }
    private val profiles = object : ProfileDescriptorSource {
        override val profileDescriptors = listOf(
            ProfileDescriptor("dhv4_ddvffff72", DeviceProfile.Source.BUILT_IN, "Room display", 4, 0xFFFF72,
                emptyList(), PoweredMode.POWERED, R.string.demo_profile_room_display),
            ProfileDescriptor("dhv4_ddvffff80", DeviceProfile.Source.BUILT_IN, "Actuator", 4, 0xFFFF80,
                emptyList(), PoweredMode.NO, null)
        )
    }

    override fun androidInjector() = AndroidInjector<Any> {
        (it as SettingsActivity).also { activity ->
            activity.preferences = store
            activity.debugPermissionChecker = appHelper
            activity.profileLoader = profiles
            activity.unitTranslationProvider = UnitTranslationProvider(this)
        }
    }
}

@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(application = SettingsTestApplication::class)
class SettingsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as SettingsTestApplication

    // frames on the looper clock: an open dropdown polls its position every frame
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun launch(sensor: SettingsActivity.SensorVersionInformation? = null): ActivityController<SettingsActivity> {
        val intent = Intent(app, SettingsActivity::class.java)
        sensor?.let { intent.putExtra("sensorVersion", it) }
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, intent)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        controller.setup()
        idle()
        return controller
    }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    // every Compose root on screen, popups (dropdown menus) included
    private fun nodes(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        views.filterIsInstance<View>().forEach { walk(it) }
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.texts() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun clickable(text: String) = nodes().last { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { it == text }
    }

    private fun click(text: String) {
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun shows(text: String) = nodes().any { n -> n.texts().any { it.contains(text) } }

    private fun chooseInDropdown(current: String, choice: String) {
        click(current)
        click(choice)
    }

    @Test
    fun fahrenheitChoiceIsStoredAndShownAgain() {
        val units = UnitTranslationProvider(app)
        launch()
        chooseInDropdown(units.getTranslation(Unit.DEGREE_CELSIUS), units.getTranslation(Unit.DEGREE_FAHRENHEIT))
        assertEquals(Unit.DEGREE_FAHRENHEIT, app.store.getUnit(Unit.Category.TEMPERATURE))

        launch()
        assertNotNull(clickable(units.getTranslation(Unit.DEGREE_FAHRENHEIT)))
    }

    @Test
    fun demoModeSwitchAndProfileChoiceAreStored() {
        launch()
        assertFalse(shows("Simulated profile"))
        click("Settings_off")
        assertTrue(app.store.isDemoModeEnabled)

        // only the profiles simulated in demo mode are offered, after "no device"
        click("No device")
        assertFalse(shows("Actuator"))
        click("Room display")
        assertEquals("dhv4_ddvffff72", app.store.getCurrentProfile()?.id)
        assertEquals(0xFFFF72, app.store.pendingProfile?.dataVersion)

        click("Settings_on")
        assertFalse(app.store.isDemoModeEnabled)
        assertNull(app.store.pendingProfile)
    }

    @Test
    fun fiveTapsOnVersionToggleDeveloperMode() {
        val activity = launch(SettingsActivity.SensorVersionInformation("FFFF72", DeviceProfile.Source.EXTERNAL_STORAGE)).get()
        assertTrue(shows("FFFF72"))
        assertFalse(shows("(external)"))
        repeat(4) { click("App version") }
        assertFalse(app.store.isDeveloperModeEnabled)
        click("App version")
        assertTrue(app.store.isDeveloperModeEnabled)
        // the debug-permission check asks for the log folder developer mode writes to
        assertEquals(RequestDebugPermissionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // developer mode shows the build flag and where the sensor's profile comes from
        assertTrue(shows("DEBUG"))
        assertTrue(shows("FFFF72 (external)"))

        repeat(5) { click("App version") }
        assertFalse(app.store.isDeveloperModeEnabled)
        assertFalse(shows("DEBUG"))
    }

    @Test
    fun licenceRowShowsLicenceAndBackReturns() {
        val activity = launch().get()
        fun licenceShown() = nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "LicenseView" }
        click("License agreement")
        assertTrue(licenceShown())
        assertFalse(shows("App version"))

        // the header (now titled with the licence) closes the licence view first
        click("License agreement")
        assertFalse(licenceShown())
        assertFalse(activity.isFinishing)

        click("License agreement")
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        assertTrue(shows("App version"))
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.logo_start)!!.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun contactSupportSendsMail() {
        val activity = launch().get()
        nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "ContactSupportTag" }
            .config[SemanticsActions.OnClick].action!!.invoke()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:" + activity.getString(R.string.settings_screen_contact_support_url), intent.dataString)
    }
}
