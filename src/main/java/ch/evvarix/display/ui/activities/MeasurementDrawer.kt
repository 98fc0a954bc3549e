package ch.evvarix.display.ui.activities

import android.view.View
import ch.evvarix.display.R

/**
 * The bottom banner with the room's measurements (CO2, humidity): shown while there is a measurement and the
 * device is not switched off; the control view keeps its height free below the dials.
 */
class MeasurementDrawer(private val activity: DisplayActivity) {

    private lateinit var controller: DisplayUiController
    private lateinit var drawer: View
    private var operationMode = DisplayUiModel.OperationMode.UNDEFINED

    fun bind(controller: DisplayUiController) {
        this.controller = controller
        drawer = activity.findViewById(R.id.layout_measurement_drawer)
    }

    fun updateOperationMode(mode: DisplayUiModel.OperationMode) {
        operationMode = mode
    }

    fun refresh() {
        setVisible(!controller.displayUiModelImpl.isBottomBannerHidden() &&
                operationMode != DisplayUiModel.OperationMode.OFF, true)
    }

    fun setVisible(visible: Boolean, animate: Boolean) {
        val target = if (visible) View.VISIBLE else View.GONE
        if (drawer.visibility == target) return
        if (animate && visible) {
            drawer.alpha = 0f
            drawer.visibility = target
            drawer.animate().alpha(1f).setDuration(ANIMATION_MS)
        } else {
            drawer.visibility = target
        }
    }

    fun getBottomMargin(): Int = if (drawer.visibility == View.VISIBLE) drawer.height else 0

    companion object {
        private const val ANIMATION_MS = 200L
    }
}
