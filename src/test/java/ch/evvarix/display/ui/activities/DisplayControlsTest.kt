/*
 * Starts DisplayActivity as the app does, with demo mode enabled in the preference store, then
 * drives it by clicks and by feeding configurations into onConfigurationUpdated as the cyclic
 * updates would. Every test calls start first, since close uses the lateinit controller. idle runs
 * one second of the main looper so delayed UI work completes. The tests cover the logo taps, the
 * settings round trip with a pending profile, PIN entry on a locked display and the PIN entry's
 * timeout.
 */
package ch.evvarix.display.ui.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.os.Vibrator
import app.config.ConfigUpdateMode
import app.display.DisplayConfigLoader
import app.settings.PreferenceStore
import ch.evvarix.nfcapp.model.config.MetaData
import java.math.BigDecimal
import java.time.Duration
import ch.evvarix.display.R
import ch.evvarix.display.application.DisplayApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The main screen's controls, through DisplayActivity as the app starts it, on the built-in demo device. */
@RunWith(RobolectricTestRunner::class)
class DisplayControlsTest {

    private val app = RuntimeEnvironment.getApplication() as DisplayApplication
    /**
     * The same preference store the activity reads, taken from the app's component.
     */
    private val prefs: PreferenceStore = app.component.provideDisplayAppPreferences()
    /**
     * Set only by start; close after a test that never called start would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<DisplayActivity>
    private val activity get() = controller.get()
    private val model get() = activity.displayUiModelImpl

    private fun start() {
        // Set before the activity is built, so it already sees demo mode while starting.
        prefs.setDemoModeEnabled(true)
        controller = Robolectric.buildActivity(DisplayActivity::class.java).setup()
        idle()
    }

    // closing queues Compose work on its static main dispatcher; run it before the looper is reset, or the
    // dispatcher stays marked "scheduled" and never recomposes again in later tests of this JVM
    @After
    fun close() {
        controller.close()
        idle()
    }

    /**
     * Runs every task due within one second of simulated time, not only those due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    private fun tapLogo(times: Int) {
        // All clicks come before a single idle.
        repeat(times) { activity.findViewById<View>(R.id.logo_start).performClick() }
        idle()
    }

    @Test
    fun fiveTapsOnTheLogoShowTheDemoDevice() {
        start()
        tapLogo(4)
        // Through the elvis operator this is null only when both the tag UUID and the room
        // temperature are null, so four taps show no device yet.
        assertEquals(null, model.tagUuid ?: model.roomTemperature)
        tapLogo(1)

        assertEquals(true, model.isDemoModeEnabled())
        assertEquals(View.VISIBLE, visibility(R.id.demo_mode_banner))
        assertEquals(View.VISIBLE, visibility(R.id.control_view_container))
    }

    @Test
    fun theSettingsButtonOpensSettingsAndAPendingProfileIsAppliedOnReturn() {
        start()
        activity.findViewById<View>(R.id.settings_button).performClick()
        // The settings button starts SettingsActivity for a result, and its intent carries a
        // sensorVersion extra.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.hasExtra("sensorVersion"))

        // single() holds only with exactly one stored profile; it becomes the pending profile
        // before settings returns.
        prefs.setProfile(prefs.profiles.single())
        // Delivers RESULT_OK with no data, as if settings were closed.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        idle()

        assertEquals(true, model.isDemoModeEnabled())
        // The pending profile is cleared once it has been applied.
        assertEquals(null, prefs.pendingProfile)
        assertEquals(View.VISIBLE, visibility(R.id.control_view_container))
    }

    /** The demo device's configuration with [values], as a tag of [tag] read by the cyclic updates. */
    private fun deliver(tag: String, vararg values: Pair<String, Int>) {
        val config = DisplayConfigLoader(app.component.provideDeviceProfileFactory()).buildDisplayConfig(4, 0xFFFF72)
        config.metaData = MetaData.Builder().setPowered(true).setTagUUID(tag).build()
        // Each value is set as a whole-number BigDecimal with SET_DIRTY_FLAG_IF_CHANGED, e.g.
        // RoomTemperature 2150.
        values.forEach { (name, value) -> config.setPropertyValue(name, BigDecimal(value), ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED) }
        // Handed straight to the activity, as a cyclic read would.
        activity.onConfigurationUpdated(config)
        idle()
    }

    private fun press(vararg ids: Int) {
        ids.forEach { activity.findViewById<View>(it).performClick() }
        idle()
    }

    @Test
    fun aLockedDisplayTakesItsPinAndRemembersItForTheTag() {
        start()
        deliver("tag-2", "RoomTemperature" to 2150, "UnlockPin" to 1234)
        assertTrue(model.isPinRequired)
        assertEquals(View.VISIBLE, visibility(R.id.layout_pin_input_drawer))
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))

        press(R.id.button_9, R.id.button_9, R.id.button_9)
        // The fourth 9 is clicked alone and the vibrator is checked before idling, so the check
        // sees the state right after the wrong PIN 9999 against 1234.
        activity.findViewById<View>(R.id.button_9).performClick()
        assertTrue(vibrator.isVibrating)
        idle()
        assertEquals(View.VISIBLE, visibility(R.id.layout_wrong_pin_bubble))

        // Backspace first, then the right PIN; it is then stored for tag-2, and the PIN is no
        // longer required.
        press(R.id.button_backspace, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4)
        assertEquals("1234", prefs.getUnlockPin("tag-2"))
        assertEquals(false, model.isPinRequired)
        assertNotEquals(View.VISIBLE, visibility(R.id.layout_wrong_pin_bubble))
    }

    @Test
    fun thePinEntryClosesAfterThirtySecondsWithoutInput() {
        start()
        deliver("tag-3", "RoomTemperature" to 2150, "UnlockPin" to 1234)
        assertEquals(View.VISIBLE, visibility(R.id.layout_pin_input_drawer))
        press(R.id.button_1)

        // 25 seconds after the last key the entry is still open; after 10 more, 35 in all, it has
        // closed and the tag UUID is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(View.VISIBLE, visibility(R.id.layout_pin_input_drawer))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        assertNotEquals(View.VISIBLE, visibility(R.id.layout_pin_input_drawer))
        assertEquals(null, model.tagUuid)
    }
}
