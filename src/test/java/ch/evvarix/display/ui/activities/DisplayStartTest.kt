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
import fielddevice.PanasonicFieldDevice
import ch.ergon.android.util.saf.TempFolderDocumentsProvider
import ch.evvarix.nfcapp.profile.PreferencesProfileResource
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import java.io.File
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

    /** The built-in room-display profile, added by the user as an external profile of data version 0x00FF72. */
    private fun externalRoomDisplayProfile() {
        val folder = temp.newFolder("profiles")
        for (ext in listOf(".xml", ".yaml")) {
            val text = app.assets.open("profiles/PROFILE_DDV_04_FFFF72$ext").reader().readText()
            File(folder, "PROFILE_DDV_04_00FF72$ext").writeText(text.replace("0xFFFF72", "0x00FF72"))
        }
        (app as DisplayApplication).component.provideDisplayAppPreferences().preferences.edit()
            .putBoolean(PreferencesProfileResource.KEY_EXTERNAL_PROFILES, true)
            .putString(PreferencesProfileResource.KEY_TREE_URI, TempFolderDocumentsProvider.treeUri("test.documents", temp.root).toString())
            .commit()
    }

    @Test
    fun aPoweredDeviceTappedShowsItsRoomValues() {
        externalRoomDisplayProfile()
        val activity = tapped(PanasonicFieldDevice(byteArrayOf(0x11, 0x22, 0x33, 0x44), 1, 4, 0xFF72, ByteArray(7), ByteArray(5))
            .eeprom(12, 0x08, 0xCA.toByte(), 0x11, 0x94.toByte(), 0x02, 0x58).nfcIntent())

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.control_view_container).visibility)
        assertEquals("22.5", activity.text(R.id.txt_temperature))
        assertEquals("45", activity.text(R.id.txt_humidity))
        assertEquals("600", activity.text(R.id.txt_co2))
        assertEquals(activity.getString(R.string.room_climate_state_good), activity.text(R.id.status_text))
    }

    @Test
    fun aDeviceWithAnUninitializedEepromShowsTheUnsupportedDeviceProblem() {
        val activity = tapped(PanasonicFieldDevice(byteArrayOf(0x11, 0x22, 0x33, 0x45), 1, 0, 0, ByteArray(7), ByteArray(5))
            .nfcIntent())

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.status_text_scan).visibility)
        assertEquals(activity.getString(R.string.room_unit_problem_unsupported_device), activity.text(R.id.status_text_scan))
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
