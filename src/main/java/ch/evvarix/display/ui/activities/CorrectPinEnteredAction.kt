/*
 * Function object that, on invoke, calls hideGifViewAndSwitchToControlView on the controller.
 */
package ch.evvarix.display.ui.activities

internal class CorrectPinEnteredAction(private val receiver: DisplayUiController) : () -> Unit {
    override fun invoke() {
        receiver.hideGifViewAndSwitchToControlView()
    }
}
