/*
 * Function object whose invocation calls resetScan on the controller.
 */
package ch.evvarix.display.ui.activities

internal class PinEntryCancelledAction(private val receiver: DisplayUiController) : () -> Unit {
    override fun invoke() {
        receiver.resetScan()
    }
}
