/*
 * Composable showing a button driven by the model's ventilation-mode flag. A click toggles the
 * setpoint mode, then calls updateUi on the controller.
 */
package ch.evvarix.display.ui.activities

import androidx.compose.runtime.Composable
import composables.showButton

internal class UpdateUiComposable(private val controller: DisplayUiController) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        showButton(controller.displayUiModelImpl.isVentilationMode) {
            controller.displayUiModelImpl.toggleSetpointMode()
            controller.updateUi()
        }
    }
}
