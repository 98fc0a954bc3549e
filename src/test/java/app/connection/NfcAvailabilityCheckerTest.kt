/*
 * Starts an activity that runs NfcAvailabilityChecker in onCreate, then inspects the AppCompat
 * alert dialog it shows. Without the NFC feature, the dialog explains this and its negative button
 * finishes the activity. With the feature present but the adapter switched off, its positive
 * button starts the NFC settings screen.
 */
package app.connection

import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NfcAvailabilityCheckerTest {

    /** The launcher activity's part: an AppCompat theme, then the check. */
    class CheckingActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // AppCompat's AlertDialog needs an AppCompat theme; it is set before super.onCreate so
            // the activity has it from the start.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
            super.onCreate(savedInstanceState)
            NfcAvailabilityChecker(this).checkNfcAvailability()
        }
    }

    private fun shownDialog(): AlertDialog {
        // Idling the main looper first lets a dialog that was posted rather than shown directly
        // appear before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The !! makes the test fail at once if the dialog has no view with that id.
     */
    private fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun withoutNfcTheAppExplainsItAndCloses() {
        val activity = Robolectric.buildActivity(CheckingActivity::class.java).setup().get()
        val dialog = shownDialog()

        assertEquals("NFC not supported", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("This device has no NFC. Field devices cannot be read.", dialog.text(android.R.id.message))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withNfcSwitchedOffTheAppOffersTheNfcSettings() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The first test sets nothing and gets the no-NFC dialog; here the feature is reported and
        // the adapter is switched off, which selects the other dialog.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false)
        val activity = Robolectric.buildActivity(CheckingActivity::class.java).setup().get()
        val dialog = shownDialog()

        assertEquals("NFC disabled", dialog.text(androidx.appcompat.R.id.alertTitle))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records started activities instead of launching them; the recorded intent's
        // action shows the settings screen was requested.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
