/*
 * Groups the observable debug-mode flag, whose value may itself be null, with the sensor version
 * details, which may be absent.
 */
package ch.evvarix.display.ui.activities

import androidx.lifecycle.MutableLiveData

data class VersionSettings(
    val debugModeEnabled: MutableLiveData<Boolean?>,
    val sensorVersionInformation: SettingsActivity.SensorVersionInformation?
)
