/*
 * Returns the label for a position: the toString of the entry in settings.values at that index.
 */
package ch.evvarix.display.ui.activities

internal class UnitLabelMapper(
    private val settings: TemperatureSettings
) : (Int) -> String {
    override fun invoke(p1: Int): String {
        return settings.values[p1].toString()
    }
}
