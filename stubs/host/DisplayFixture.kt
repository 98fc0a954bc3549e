/*
 * Stand-in setup (test classpath only), not app code: the app on a phone with NFC on, a powered room unit
 * (fielddevice.PanasonicFieldDevice) and its profile added by the user as an external profile in a SAF folder
 * (TempFolderDocumentsProvider). Shared by the display tests (its package is theirs) and the start command (StartDisplay).
 */
package ch.evvarix.display.ui.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import ch.ergon.android.util.saf.TempFolderDocumentsProvider
import ch.evvarix.display.application.DisplayApplication
import ch.evvarix.nfcapp.profile.PreferencesProfileResource
import fielddevice.PanasonicFieldDevice
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

object DisplayFixture {

    private val app get() = RuntimeEnvironment.getApplication() as DisplayApplication

    fun start(): ActivityController<DisplayActivity> {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        return Robolectric.buildActivity(DisplayActivity::class.java).setup()
    }

    /** The tag of a device in reach, its reads through (they run on the app's own thread). */
    fun ActivityController<DisplayActivity>.tap(device: Intent): DisplayActivity {
        newIntent(device)
        settle()
        return get()
    }

    fun settle() = repeat(20) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The built-in room-display profile, added by the user as an external profile of data version 0x00FF72. */
    @JvmStatic
    fun addRoomDisplayProfile(root: File) {
        val folder = File(root, PreferencesProfileResource.DEFAULT_FOLDER).apply { mkdirs() }
        for (ext in listOf(".xml", ".yaml")) {
            val text = app.assets.open("profiles/PROFILE_DDV_04_FFFF72$ext").reader().readText()
            File(folder, "PROFILE_DDV_04_00FF72$ext").writeText(text.replace("0xFFFF72", "0x00FF72"))
        }
        app.component.provideDisplayAppPreferences().preferences.edit()
            .putBoolean(PreferencesProfileResource.KEY_EXTERNAL_PROFILES, true)
            .putString(PreferencesProfileResource.KEY_TREE_URI, TempFolderDocumentsProvider.treeUri("test.documents", root).toString())
            .commit()
    }

    /**
     * A powered room unit of that profile (EEPROM from 12 on): 22.5 °C, 45 %, 600 ppm, set-point 23.0 °C, ventilation
     * stage 0, operation mode on, temperature set-point mode, 10 set-point ticks, PIN [pin], air quality ok.
     */
    @JvmStatic
    @JvmOverloads
    fun roomUnit(pin: Int = 0) = PanasonicFieldDevice(byteArrayOf(0x11, 0x22, 0x33, 0x44), 1, 4, 0xFF72, ByteArray(7), ByteArray(5))
        .eeprom(12, 0x08, 0xCA.toByte(), 0x11, 0x94.toByte(), 0x02, 0x58, 0x08, 0xFC.toByte(), 0, 1, 0, 10, (pin shr 8).toByte(), pin.toByte())
}
