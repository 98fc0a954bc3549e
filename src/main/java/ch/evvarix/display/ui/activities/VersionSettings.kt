package ch.evvarix.display.ui.activities

import androidx.lifecycle.s_2

data class VersionSettings(
    val debugModeEnabled: s_2<Boolean?>,
    val sensorVersionInformation: SettingsActivity.SensorVersionInformation?
)
