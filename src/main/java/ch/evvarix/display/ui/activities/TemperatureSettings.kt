/*
 * Pairs the list of temperature unit options with the unit option currently chosen.
 */
package ch.evvarix.display.ui.activities

data class TemperatureSettings(
    val values: List<SettingsActivity.UnitOption>,
    val currentUnit: SettingsActivity.UnitOption
)
