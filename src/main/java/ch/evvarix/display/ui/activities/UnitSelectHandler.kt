/*
 * Handles choosing a temperature unit by position. It first reports the unit of settings.values at
 * that index to onUnitSelected, then records the position in temperatureIndex.
 */
package ch.evvarix.display.ui.activities

import M.o0_2

internal class UnitSelectHandler(
    private val onUnitSelected: (ch.evvarix.nfcapp.profile.Unit) -> Unit,
    private val settings: TemperatureSettings,
    private val temperatureIndex: o0_2
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        onUnitSelected(settings.values[p1].unit)
        setTemperatureIndex(temperatureIndex, p1)
    }
}
