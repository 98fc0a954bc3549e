package ch.evvarix.display.ui.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.config.ConfigurationImpl
import ch.evvarix.display.R
import ch.evvarix.display.application.DisplayApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import fielddevice.DesfireFieldDevice
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DisplayStartTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The display started by Android on a phone with NFC on, the tag of [device] in reach, its first reads through. */
    private fun tapped(device: Intent): DisplayActivity {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val activity = Robolectric.buildActivity(DisplayActivity::class.java).setup().newIntent(device).get()
        for (i in 0 until 20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    private fun DisplayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aDeviceOfAPoweredProfileReadWithoutPowerShowsTheNoPowerProblem() {
        val activity = tapped(DesfireFieldDevice(byteArrayOf(0x04, 0x51, 0x62, 0x73, 0x04, 0x15, 0x26), 4, 0xFFFF72, true)
            .nfcIntent())

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.status_text_scan).visibility)
        assertEquals(activity.getString(R.string.room_unit_problem_no_power), activity.text(R.id.status_text_scan))
    }

    @Test
    fun withoutNfcTheDisplaySaysSo() {
        Robolectric.buildActivity(DisplayActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
    }

    @Test
    fun theAppStartsToItsScanScreen() {
        Robolectric.buildActivity(DisplayActivity::class.java).setup().use { controller ->
            shadowOf(Looper.getMainLooper()).idle()
            val activity = controller.get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scan_view_container).visibility)
            assertEquals(activity.getString(R.string.display_scan_hint),
                activity.findViewById<TextView>(R.id.txt_scan_hint).text.toString())
            assertEquals(false, activity.reportGenerator.isRunning)
        }
    }

    @Test
    fun aConfigurationGetsItsDependenciesThroughTheApplication() {
        val app = RuntimeEnvironment.getApplication() as DisplayApplication
        val profile = app.component.provideDeviceProfileFactory().findDeviceProfileByVersion(4, 0xFFFF72)

        val configuration = app.component.provideConfigFactory().createConfiguration(profile) as ConfigurationImpl

        assertSame(app, configuration.context)
        assertSame(app.component.provideDeviceProfileFactory(), configuration.deviceProfileFactory)
    }
}
