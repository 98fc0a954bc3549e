/*
 * Builds the body of the dropdown menu, with one clickable row for each entry of options.items, in
 * list order. Each row gets a DropdownItemText label and a DropdownItemClick handler. All rows
 * share the same selected reference and dropDownOpen value, so a click on any row updates the
 * state that every label reads. A settingsDivider follows every row except the last, so n items
 * give n-1 dividers. An empty list produces no rows and no dividers.
 */
package ch.evvarix.display.ui.activities

import J.a_2
import M.m_2
import M.p_2
import M.r0_2
import U.c_2
import display.DropdownOptions
import java.util.concurrent.atomic.AtomicReference

internal class DropdownMenuContent(
    private val options: DropdownOptions,
    private val selected: AtomicReference<Int?>,
    private val dropDownOpen: r0_2<Boolean>
) : (y.i_2, m_2, Int) -> Unit {
    override fun invoke(p1: y.i_2, p2: m_2, p3: Int) {
        // Nothing changed and the composer may skip: leave this group as it is
        if ((p3 and 81) == 16 && p2.s()) {
            p2.x()
        } else {
            if (p_2.I()) {
                p_2.Q(-564137554,p3,-1,"ch.evvarix.display.ui.activities.DropDownMenu.<anonymous>.<anonymous> (Settings.kt:342)")
            }

            // withIndex pairs each option with its position. DropdownItemClick stores that
            // position in selected, and DropdownItemText compares it against selected.
            options.items.withIndex().forEach { (index, option) ->
                val items = options.items

                a_2.a(
                    c_2.d(
                        -2101085319,
                        true,
                        DropdownItemText(
                            option = option,
                            index = index,
                            selected = selected
                        ),
                        p2,
                        54
                    ),
                    DropdownItemClick(
                        selected = selected,
                        index = index,
                        options = options,
                        dropDownOpen = dropDownOpen
                    ),
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    p2,
                    6,
                    508
                )
                app.config.Q(-540977722)
                // Divider between items, none after the last one
                if (index < items.size - 1) {
                    // Example: with three items, the last index is 2. Indices 0 and 1 pass index <
                    // 2 and get a divider, and index 2 does not.
                    settingsDivider(p2, 0)
                }
                app.config.G()
            }
            if (p_2.I()) {
                p_2.P()
            }
        }
    }
}
