/*
 * Declares lookup of a display parameter's preferred unit and conversion of its values to display
 * form and back.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.DisplayParameter

interface UnitConverter {

    fun getUnit(displayParameter: DisplayParameter): Unit?

    fun <T> toSourceValue(displayParameter: DisplayParameter, convertedDisplayValue: T): T

    fun <T> toDisplayValue(displayParameter: DisplayParameter, unconvertedDisplayValue: T): T
}
