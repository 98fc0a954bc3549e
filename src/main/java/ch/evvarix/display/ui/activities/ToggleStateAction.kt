/*
 * Inverts the boolean held in state, then reads it back and passes it to onChange, so the callback
 * receives the new value.
 */
package ch.evvarix.display.ui.activities

import M.r0_2

internal class ToggleStateAction(
    private val onChange: (Boolean) -> Unit,
    private val state: r0_2<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDemoModeEnabled(state, !isDemoModeEnabled(state))
        onChange(isDemoModeEnabled(state))
    }
}
