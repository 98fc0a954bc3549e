/*
 * Handles a click on one dropdown row: stores the row's index in the shared selection, closes the
 * menu through dropDownOpen, and then reports the index to options.onSelect.
 */
package ch.evvarix.display.ui.activities

import M.r0_2
import display.DropdownOptions
import java.util.concurrent.atomic.AtomicReference

internal class DropdownItemClick(
    private val selected: AtomicReference<Int?>,
    private val index: Int,
    private val options: DropdownOptions,
    private val dropDownOpen: r0_2<Boolean>
) : () -> Unit {
    override fun invoke() {
        selected.set(index)
        setDropDownOpen(dropDownOpen, false)
        options.onSelect(index)
    }
}
