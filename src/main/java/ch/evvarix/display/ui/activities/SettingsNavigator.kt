/*
 * Starts the settings screen for a result through the caller's launcher, passing the sensor
 * version information under the "sensorVersion" extra.
 */
package ch.evvarix.display.ui.activities

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

object SettingsNavigator {
    fun open(
        activity: Activity,
        sensorVersion: SettingsActivity.SensorVersionInformation,
        launcher: ActivityResultLauncher<Intent>
    ) {
        // The launcher's registered callback receives whatever settings returns.
        launcher.launch(Intent(activity, SettingsActivity::class.java).putExtra("sensorVersion", sensorVersion))
    }
}
