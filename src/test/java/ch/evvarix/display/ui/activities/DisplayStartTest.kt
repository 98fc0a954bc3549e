/*
 * Robolectric tests of the display's start and scan flow. Most tests tap a simulated field device
 * through DisplayFixture and then read views of the DisplayActivity it returns; two build the
 * activity without a tag and check its idle state. Reading problems from the tests here show in
 * the scan screen's status_text_scan line. A device that reads properly switches the screen to
 * control_view_container, whose status_text later reports a lost connection. Tests needing the
 * room display profile add it to the temporary folder before tapping, and the last test checks the
 * application component's wiring rather than the UI.
 */
package ch.evvarix.display.ui.activities

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.config.ConfigurationImpl
import ch.evvarix.display.R
import ch.evvarix.display.application.DisplayApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import fielddevice.DesfireFieldDevice
import fielddevice.PanasonicFieldDevice
import ch.evvarix.display.ui.activities.DisplayFixture.tap
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DisplayStartTest {

    private val app = RuntimeEnvironment.getApplication()

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Returns the activity DisplayFixture gives back after start() and tap() with the device's
     * intent.
     */
    private fun tapped(device: Intent) = DisplayFixture.start().tap(device)

    /**
     * A TextView's text as a String, so it compares directly with literals and getString results.
     */
    private fun DisplayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aDeviceOfAPoweredProfileReadWithoutPowerShowsTheNoPowerProblem() {
        val activity = tapped(DesfireFieldDevice(byteArrayOf(0x04, 0x51, 0x62, 0x73, 0x04, 0x15, 0x26), 4, 0xFFFF72, true)
            .nfcIntent())

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.status_text_scan).visibility)
        // The expected text comes from the localized resource rather than a literal, so the test
        // holds in any locale.
        assertEquals(activity.getString(R.string.room_unit_problem_no_power), activity.text(R.id.status_text_scan))
    }

    @Test
    fun aPoweredDeviceTappedShowsItsRoomValues() {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        val activity = tapped(DisplayFixture.roomUnit().nfcIntent())

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.control_view_container).visibility)
        // The values are compared as the exact rendered strings, so their formatting (one decimal
        // for temperature, none for humidity and CO2) is part of the check.
        assertEquals("22.5", activity.text(R.id.txt_temperature))
        assertEquals("45", activity.text(R.id.txt_humidity))
        assertEquals("600", activity.text(R.id.txt_co2))
        assertEquals(activity.getString(R.string.room_climate_state_good), activity.text(R.id.status_text))
    }

    @Test
    fun aPoweredDeviceShownShowsHumidityAndCo2ClearOfTheEcoBoostButtons() {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        val activity = tapped(DisplayFixture.roomUnit().nfcIntent())
        val drawer = activity.findViewById<View>(R.id.layout_eco_boost_drawer)
        assertTrue(drawer.isShown)

        for (id in listOf(R.id.txt_co2, R.id.txt_humidity)) {
            val value = activity.findViewById<View>(id)
            assertTrue(value.isShown)
            // Both values must be on screen and must not overlap the eco/boost drawer at all.
            assertFalse(Rect.intersects(value.shownRect(), drawer.shownRect()))
        }
    }

    /**
     * Fills a new Rect with the view's visible area in window coordinates; the Boolean that
     * getGlobalVisibleRect returns is ignored.
     */
    private fun View.shownRect() = Rect().also { getGlobalVisibleRect(it) }

    @Test
    fun aShownDeviceThatStopsAnsweringShowsTheCommunicationProblem() {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        val device = DisplayFixture.roomUnit()
        val activity = tapped(device.nfcIntent())

        // From here on, the simulated device fails up to Int.MAX_VALUE requests with the given
        // status, and settle() lets pending work run so the failure reaches the UI.
        device.failNext(Int.MAX_VALUE, 0x6F00)
        DisplayFixture.settle()

        assertEquals(activity.getString(R.string.room_unit_problem_communication_failed), activity.text(R.id.status_text))
    }

    @Test
    fun aDeviceWithAnUninitializedEepromShowsTheUnsupportedDeviceProblem() {
        // Like the unpowered case, the problem must show on the scan screen rather than the
        // control view.
        val activity = tapped(PanasonicFieldDevice(byteArrayOf(0x11, 0x22, 0x33, 0x45), 1, 0, 0, ByteArray(7), ByteArray(5))
            .nfcIntent())

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.status_text_scan).visibility)
        assertEquals(activity.getString(R.string.room_unit_problem_unsupported_device), activity.text(R.id.status_text_scan))
    }

    @Test
    fun aPoweredDeviceOfAnUnknownDataVersionShowsTheUnsupportedDeviceProblem() {
        val activity = tapped(PanasonicFieldDevice(byteArrayOf(0x11, 0x22, 0x33, 0x46), 1, 4, 0x1357, ByteArray(7), ByteArray(5))
            .nfcIntent())

        assertEquals(activity.getString(R.string.room_unit_problem_unsupported_device), activity.text(R.id.status_text_scan))
    }

    @Test
    fun withoutNfcTheDisplaySaysSo() {
        Robolectric.buildActivity(DisplayActivity::class.java).setup()
        // Idling the main looper runs anything setup() left queued before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        // Compared with true, so a missing dialog (null) fails the test just as a hidden one does.
        assertEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
    }

    @Test
    fun theAppStartsToItsScanScreen() {
        // use closes the controller when the block ends.
        Robolectric.buildActivity(DisplayActivity::class.java).setup().use { controller ->
            shadowOf(Looper.getMainLooper()).idle()
            val activity = controller.get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scan_view_container).visibility)
            assertEquals(activity.getString(R.string.display_scan_hint),
                activity.findViewById<TextView>(R.id.txt_scan_hint).text.toString())
            // The report generator must not be running on the scan screen.
            assertEquals(false, activity.reportGenerator.isRunning)
        }
    }

    @Test
    fun aConfigurationGetsItsDependenciesThroughTheApplication() {
        val app = RuntimeEnvironment.getApplication() as DisplayApplication
        // Looks up the built-in profile by version 4 and data version 0xFFFF72 through the factory
        // that the component hands out.
        val profile = app.component.provideDeviceProfileFactory().findDeviceProfileByVersion(4, 0xFFFF72)

        val configuration = app.component.provideConfigFactory().createConfiguration(profile) as ConfigurationImpl

        // assertSame checks identity: the configuration must hold the application itself and the
        // very factory instance the component provides, so provideDeviceProfileFactory has to
        // return one shared instance.
        assertSame(app, configuration.context)
        assertSame(app.component.provideDeviceProfileFactory(), configuration.deviceProfileFactory)
    }
}
