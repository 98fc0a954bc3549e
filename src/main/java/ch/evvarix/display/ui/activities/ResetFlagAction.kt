/*
 * Closes the dropdown by setting dropDownOpen to false. Calling it again leaves the dropdown
 * closed.
 */
package ch.evvarix.display.ui.activities

import M.r0_2

internal class ResetFlagAction(
    private val dropDownOpen: r0_2<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownOpen(dropDownOpen, false)
    }
}
