package ch.evvarix.display.ui.activities

import java.util.concurrent.atomic.AtomicReference

// The first call only arms the flag; later calls run the action
internal class RunOnceAction(
    private val flag: AtomicReference<Boolean?>,
    private val dialogCancelledAction: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // A null flag counts as unarmed, and nothing here clears the flag.
        if (flag.get() == true) dialogCancelledAction?.invoke()
        else flag.set(true)
    }
}
