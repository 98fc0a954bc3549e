/*
 * Draws the label of one dropdown row from the option's toString, in the header font size and the
 * shared content text style. The shared selected reference is read each time the label is drawn,
 * and the row compares its own index with it to choose the font weight. All rows of one menu share
 * that reference and have distinct indices, so at most one row is drawn heavier.
 */
package ch.evvarix.display.ui.activities

import J.N_2
import J0.D_2
import M.m_2
import M.p_2
import app.display.Dimens
import java.util.concurrent.atomic.AtomicReference

internal class DropdownItemText(
    private val option: Any?,
    private val index: Int,
    private val selected: AtomicReference<Int?>
) : (m_2, Int) -> Unit {
    override fun invoke(p1: m_2, p2: Int) {
        // Nothing changed and the composer may skip: leave this group as it is
        if ((p2 and 11) == 2 && p1.s()) {
            p1.x()
        } else {
            if (p_2.I()) {
                p_2.Q(-2101085319,p2,-1, "ch.evvarix.display.ui.activities.DropDownMenu.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Settings.kt:345)")
            }

            // The option may be null. Kotlin's toString on a null Any? gives the text "null", so a
            // null option shows that word and does not throw.
            val text = option.toString()
            val headerFontSize = Dimens.headerFontSize
            val textStyle = contentTextStyle

            // The selected item is shown with a heavier font weight
            N_2.b(
                text,
                null,
                0L,
                headerFontSize,
                null,
                if (index == selected.get()) D_2.b.a() else null,
                textStyle,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                p1,
                1575936,
                0,
                130966
            )

            if (p_2.I()) {
                p_2.P()
            }
        }
    }
}
