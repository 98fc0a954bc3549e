/*
 * Robolectric tests of the Compose settings screen, driven through its semantics tree instead of
 * Android views. launch() starts SettingsActivity, optionally with a sensor version extra, and
 * idle() pumps snapshot notifications and the paused frame clock. nodes() gathers semantics from
 * every window, dropdown popups included, and click() finds a node by its exact text and invokes
 * its click action. Several tests open the settings from DisplayActivity's button and hand
 * RESULT_OK back, checking that stored choices reach the display; stored values are read back from
 * the application's preferences store.
 */
package ch.evvarix.display.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import ch.ergon.android.util.AppLog
import ch.evvarix.display.R
import ch.evvarix.display.application.DisplayApplication
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.PreferencesProfileResource
import ch.evvarix.nfcapp.profile.Unit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

@RunWith(org.robolectric.RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Getters, so each access reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as DisplayApplication
    private val store get() = app.preferences

    /**
     * Root folder for the external profile files that tests write.
     */
    @get:Rule
    val temp = TemporaryFolder()

    // frames on the looper clock: an open dropdown polls its position every frame
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        // Each frame takes 16 ms of looper time, so one idleFor(50 ms) in idle() advances about
        // three frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun launch(sensor: SettingsActivity.SensorVersionInformation? = null,
                       intent: Intent = Intent(app, SettingsActivity::class.java)): ActivityController<SettingsActivity> {
        // This changes the intent that was passed in, so an intent taken from DisplayActivity
        // carries the extra as well.
        sensor?.let { intent.putExtra("sensorVersion", it) }
        // setup() drives the activity through create, start and resume; idle() then lets the first
        // composition settle.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        idle()
        return controller
    }

    // state written by a click reaches the composition as Compose's own test idling does it, whichever test started
    // Compose's global snapshot manager before
    private fun idle() = repeat(3) {
        // Apply notifications go out before each of three 50 ms rounds, which is 150 ms of looper
        // time in all.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    // every Compose root on screen, popups (dropdown menus) included
    private fun nodes(): List<SemanticsNode> {
        // WindowManagerGlobal is a hidden framework class, reached by reflection to read mViews,
        // which holds the root view of each added window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            // The walk descends through every ViewGroup, so Compose hosts nested inside ordinary
            // views are found as well.
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        views.filterIsInstance<View>().forEach { walk(it) }
        // Merged semantics, so a clickable row reports its children's texts as its own.
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    /**
     * Every string a node exposes: its text pieces, any editable text and its content
     * descriptions; both click() and shows() match against this list.
     */
    private fun SemanticsNode.texts() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    // a dropdown's popup may take a few more frames to show its items
    private fun clickable(text: String): SemanticsNode {
        // Up to ten tries with an idle() after each miss, so at most 1.5 s of looper time passes
        // before the search gives up.
        repeat(10) {
            // Needs an exact text match; lastOrNull picks the last match in window and tree order.
            nodes().lastOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { it == text } }
                ?.let { return it }
            idle()
        }
        throw NoSuchElementException("nothing clickable shows \"$text\"")
    }

    private fun click(text: String) {
        // Calls the node's click lambda directly instead of dispatching a touch; !! fails if the
        // action carries no lambda.
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Matches substrings, unlike click(), so labels with text before or after the searched words
     * still count.
     */
    private fun shows(text: String) = nodes().any { n -> n.texts().any { it.contains(text) } }

    // a profile-event line, looked for in the log files of the app's files folder
    private fun profileEventLogged(text: String): Boolean {
        // The line is first written through AppLog, so the check passes only if the logger is
        // writing its file into the folder below at that moment.
        AppLog.TagLogger(SettingsActivityTest::class).warnWithPePrefix(text)
        // listFiles() gives null for a missing folder, and orEmpty() turns that into false instead
        // of a crash.
        return File(app.filesDir, "logs/com.example.displayapp").listFiles().orEmpty().any { f ->
            f.readLines().any { it.endsWith(" PE: $text") } }
    }

    private fun chooseInDropdown(current: String, choice: String) {
        // Clicking the current value opens the dropdown; the choice is then searched for in its
        // popup.
        click(current)
        click(choice)
    }

    @Test
    fun fahrenheitChosenFromTheDisplayIsStoredAndShownOnTheDisplay() {
        val units = UnitTranslationProvider(app)
        val display = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        display.findViewById<View>(R.id.settings_button).performClick()
        // The intent DisplayActivity started for a result, reused so the settings run as if they
        // had been opened from the display.
        val settings = shadowOf(display).nextStartedActivityForResult
        launch(intent = settings.intent)
        chooseInDropdown(units.getTranslation(Unit.DEGREE_CELSIUS), units.getTranslation(Unit.DEGREE_FAHRENHEIT))
        // The unit is stored as soon as the dropdown item is clicked, before the settings screen
        // returns.
        assertEquals(Unit.DEGREE_FAHRENHEIT, store.getUnit(Unit.Category.TEMPERATURE))

        // Hands RESULT_OK back to the display, which must then pick up the new unit.
        shadowOf(display).receiveResult(settings.intent, Activity.RESULT_OK, null)
        idle()
        assertFalse(display.displayUiModelImpl.isCelsius)
        assertEquals(R.drawable.ic_temperature_fahrenheit,
            shadowOf(display.findViewById<ImageView>(R.id.img_temperature).drawable).createdFromResId)
        launch()
        // A fresh settings screen must offer Fahrenheit as the dropdown's current value.
        assertNotNull(clickable(units.getTranslation(Unit.DEGREE_FAHRENHEIT)))
    }

    @Test
    fun demoModeSwitchAndProfileChoiceAreStored() {
        launch()
        // The profile choice stays hidden while demo mode is off.
        assertFalse(shows("Simulated profile"))
        // The switch is found by the text it exposes, Settings_off while off and Settings_on while
        // on, and each click flips it.
        click("Settings_off")
        assertTrue(store.isDemoModeEnabled)

        // the built-in demo profiles are offered after "no device"
        click("No device")
        click("Room display")
        // Choosing the room display stores the built-in profile file as current and its data
        // version in the pending profile.
        assertEquals("PROFILE_DDV_04_FFFF72.xml", store.getCurrentProfile()?.id)
        assertEquals(0xFFFF72, store.pendingProfile?.dataVersion)

        click("Settings_on")
        assertFalse(store.isDemoModeEnabled)
        // Turning demo mode off also clears the pending profile.
        assertNull(store.pendingProfile)
    }

    @Test
    fun anExternalProfileIsOfferedAndShownOnTheDisplayAsTheDemoDevice() {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        // and one marked not to be simulated
        val folder = File(temp.root, PreferencesProfileResource.DEFAULT_FOLDER)
        // Copies the fixture's external profile under a new data version.
        File(folder, "PROFILE_DDV_04_00FF73.xml").writeText(File(folder, "PROFILE_DDV_04_00FF72.xml").readText().replace("0x00FF72", "0x00FF73"))
        // The copy's UI profile has powered replaced by a quoted no, and the list below must leave
        // it out.
        File(folder, "PROFILE_DDV_04_00FF73.yaml").writeText(File(folder, "PROFILE_DDV_04_00FF72.yaml").readText().replace("powered", "\"no\""))
        // developer mode labels each profile with its versions and source
        store.setDeveloperModeEnabled(true)
        val display = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        display.findViewById<View>(R.id.settings_button).performClick()
        val settings = shadowOf(display).nextStartedActivityForResult
        launch(intent = settings.intent)
        click("Settings_off")

        click("No device")
        // In developer mode, labels read version and data version, then " - " and the profile
        // name; profiles from the folder carry "(external)".
        assertTrue(shows("04xFFFF72 - Room display"))
        assertFalse(shows("04x00FF73"))
        click("04x00FF72 (external) - Room display")
        shadowOf(display).receiveResult(settings.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(display.displayUiModelImpl.isDemoModeEnabled())
        // The display receives the chosen profile's version as "FF72" together with its
        // external-storage source.
        assertEquals(SettingsActivity.SensorVersionInformation("FF72", DeviceProfile.Source.EXTERNAL_STORAGE),
            display.displayUiModelImpl.sensorVersionInfo)
    }

    @Test
    fun fiveTapsOnVersionToggleDeveloperMode() {
        // Starts with a sensor whose profile comes from external storage; outside developer mode
        // its source label stays hidden.
        val activity = launch(SettingsActivity.SensorVersionInformation("FFFF72", DeviceProfile.Source.EXTERNAL_STORAGE)).get()
        assertTrue(shows("FFFF72"))
        assertFalse(shows("(external)"))
        repeat(4) { click("App version") }
        // Four taps are not enough; the fifth one turns developer mode on.
        assertFalse(store.isDeveloperModeEnabled)
        click("App version")
        assertTrue(store.isDeveloperModeEnabled)
        // the debug-permission check asks for the log folder developer mode writes to
        assertEquals(RequestDebugPermissionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // and turns on the rolling log file in the app's files folder
        assertTrue(profileEventLogged("developer mode on"))
        // developer mode shows the build flag and where the sensor's profile comes from
        assertTrue(shows("DEBUG"))
        assertTrue(shows("FFFF72 (external)"))

        // Five more taps turn it off again.
        repeat(5) { click("App version") }
        assertFalse(store.isDeveloperModeEnabled)
        assertFalse(shows("DEBUG"))

        // on again: the log file is again in the app's files folder
        repeat(5) { click("App version") }
        assertTrue(profileEventLogged("developer mode on again"))
        repeat(5) { click("App version") }
        assertFalse(store.isDeveloperModeEnabled)
    }

    @Test
    fun licenceRowShowsLicenceAndBackReturns() {
        val activity = launch().get()
        // The licence view is recognised by its test tag, not by its text.
        fun licenceShown() = nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "LicenseView" }
        click("License agreement")
        assertTrue(licenceShown())
        // The settings rows are replaced while the licence is shown.
        assertFalse(shows("App version"))

        // the header (now titled with the licence) closes the licence view first
        click("License agreement")
        assertFalse(licenceShown())
        assertFalse(activity.isFinishing)

        click("License agreement")
        // Back closes the open licence rather than the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        assertTrue(shows("App version"))
        assertFalse(activity.isFinishing)

        // The start logo finishes the settings and sets RESULT_OK.
        activity.findViewById<View>(R.id.logo_start)!!.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /**
     * The qualifiers run this test in the zh-CN locale, and the row's label is read from
     * resources, so it matches that locale.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    fun theIcpRowShowsInTheChineseLocaleAndOpensTheRegistrationWebsite() {
        val activity = launch().get()
        click(activity.getString(R.string.settings_icp_number))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://beian.miit.gov.cn/", intent.dataString)
    }

    @Test
    fun contactSupportSendsMail() {
        val activity = launch().get()
        // Found by test tag; first() throws if no such node exists.
        nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "ContactSupportTag" }
            .config[SemanticsActions.OnClick].action!!.invoke()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // The mail address comes from a string resource, prefixed with mailto: to form the
        // intent's data.
        assertEquals("mailto:" + activity.getString(R.string.settings_screen_contact_support_url), intent.dataString)
    }
}
