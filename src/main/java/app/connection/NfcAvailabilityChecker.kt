/*
 * Shows an Android dialog when NFC can't be used: one when the device has no NFC adapter, another
 * when the adapter is off, which offers to open the NFC settings screen. Cancelling either dialog
 * or pressing its negative button finishes the activity, and opening the settings does not. The
 * openConnectionSettingsInfo argument is not stored.
 */
package app.connection

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import ch.evvarix.nfcapp.evvarix_devices.R
import ch.ergon.android.util.EnvironmentUtils

class NfcAvailabilityChecker(
    private val activity: Activity,
    openConnectionSettingsInfo: OpenConnectionSettingsInfo? = null
) {

    /**
     * Does nothing when an adapter is present and enabled.
     */
    fun checkNfcAvailability(isBluetoothEnabled : Boolean = false) {
        // Returns at once, without any dialog, when the environment check says to skip.
        if (EnvironmentUtils.shouldSkipNfcCheck()) return
        val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)

        if (nfcAdapter == null) {
            // nfc hardware not available
            AlertDialog.Builder(activity)
                .setTitle(R.string.nfccheck_nfc_not_supported_title)
                .let {
                    // With Bluetooth enabled, the message is left out, so only the title and the
                    // cancel button are shown.
                    if (!isBluetoothEnabled) {
                        it.setMessage(R.string.nfccheck_nfc_not_supported_message)
                    } else
                        it
                }
                .setNegativeButton(R.string.nfccheck_nfc_disabled_cancel_buttontext) { _, _ -> activity.finish() }
                .setOnCancelListener {
                    activity.finish()
                }
                .show()

        } else if (!nfcAdapter.isEnabled) {
            // nfc hardware not enabled
            AlertDialog.Builder(activity)
                .setTitle(R.string.nfccheck_nfc_disabled_title)
                .setMessage(R.string.nfccheck_nfc_disabled_message)
                .setPositiveButton(R.string.nfccheck_nfc_disabled_enable_buttontext) { _, _ -> activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
                .setNegativeButton(R.string.nfccheck_nfc_disabled_cancel_buttontext) { _, _ -> activity.finish() }
                .setOnCancelListener {
                    activity.finish()
                }
                .show()
        }
    }

    class OpenConnectionSettingsInfo
}
