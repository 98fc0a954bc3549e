/*
 * Draws the eco and boost buttons of a drawer in the display activity and handles their clicks.
 * bind must run first: it stores the controller and its model for the lateinit fields and installs
 * click listeners. Each click changes the operation mode in the model, then asks the controller to
 * reset ventilation and refresh the UI. render reads the model to show or hide the drawer and each
 * button, and picks each button's colors, icon and background through updateAppearance.
 */
package ch.evvarix.display.ui.activities

import android.view.View
import android.widget.TextView
import ch.evvarix.display.R
import ch.evvarix.display.ui.activities.DisplayUiModel.OperationMode
import ch.evvarix.display.ui.activities.DisplayUiModel.OperationMode.BOOST
import ch.evvarix.display.ui.activities.DisplayUiModel.OperationMode.ECO

class EcoBoostDrawer(private val activity: DisplayActivity) {
    /**
     * Set only by bind; render, reset-free reads or a click before bind throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var uiModel: DisplayUiModel
    private lateinit var uiController: DisplayUiController

    /**
     * Drawable resource ids of one icon in its four color variants.
     */
    private data class EcoBoostIcons(val black: Int, val orange: Int, val gray: Int, val white: Int)
    private data class EcoBoostButton(val view: View, val text: Int, val icons: EcoBoostIcons) {
        fun reset() {
            updateAppearance(false, false, false)
        }

        /**
         * Locked takes precedence over active: a locked button is gray-filled if selected,
         * otherwise gray on white. Unlocked example: selected and active gives white text and icon
         * on an orange-filled box, while unselected but active gives orange text and icon on an
         * orange-edged white box.
         */
        fun updateAppearance(isSelected: Boolean, isActive: Boolean, isLocked: Boolean) {
            val (textColor, icon, backgroundDrawable) = if (isLocked) {
                when (isSelected) {
                    true -> Triple(R.color.evvarixWhite, icons.white, R.drawable.round_edged_gray_box_filled_gray)
                    false -> Triple(R.color.evvarixGray, icons.gray, R.drawable.round_edged_gray_box_filled_white)
                }
            } else {
                when (isSelected) {
                    true -> when (isActive) {
                        true -> Triple(
                            R.color.evvarixWhite,
                            icons.white,
                            R.drawable.round_edged_orange_box_filled_orange
                        )

                        false -> Triple(
                            R.color.evvarixWhite,
                            icons.white,
                            R.drawable.round_edged_black_box_filled_black
                        )
                    }

                    false -> when (isActive) {
                        true -> Triple(
                            R.color.evvarixOrange,
                            icons.orange,
                            R.drawable.round_edged_orange_box_filled_white
                        )

                        false -> Triple(
                            R.color.evvarixBlack,
                            icons.black,
                            R.drawable.round_edged_black_box_filled_white
                        )
                    }
                }
            }

            view.setBackgroundResource(backgroundDrawable)

            view.findViewById<TextView>(R.id.eco_boost_button_content).also {
                it.setText(text)
                // The icon goes at the start of the text; zeros leave the other three sides
                // without a drawable.
                it.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                // setTextColor takes a color value, so the resource id is resolved through the
                // view's context first.
                it.setTextColor(it.context.getColor(textColor))
            }
        }
    }

    private companion object {
        private val boostIcons = EcoBoostIcons(
            R.drawable.ic_boost_black,
            R.drawable.ic_boost_orange,
            R.drawable.ic_boost_gray,
            R.drawable.ic_boost_white
        )
        private val ecoIcons = EcoBoostIcons(
            R.drawable.ic_eco_black,
            R.drawable.ic_eco_orange,
            R.drawable.ic_eco_gray,
            R.drawable.ic_eco_white
        )

        /**
         * Cycles the mode: active eco goes to UNDEFINED, eco set but not active goes to ON,
         * anything else becomes ECO. While locked, the return leaves the whole function, so the
         * controller is not called either.
         */
        private fun onEcoClick(drawer: EcoBoostDrawer, view: View) {
            drawer.uiModel.also {
                if (it.isZoneEaseDisplayLocked) {
                    return
                }
                if (it.isEcoActive) {
                    it.setOperationMode(DisplayUiModel.OperationMode.UNDEFINED)
                } else if (it.operationModeFromValue == ECO) {
                    it.setOperationMode(DisplayUiModel.OperationMode.ON)
                } else {
                    it.setOperationMode(ECO)
                }
            }
            drawer.uiController.also {
                it.resetVentilation()
                it.updateUi()
            }
        }

        /**
         * Same cycle as onEcoClick, applied to BOOST and isBoostActive.
         */
        private fun onBoostClick(drawer: EcoBoostDrawer, view: View) {
            drawer.uiModel.also {
                if (it.isZoneEaseDisplayLocked) {
                    return
                }
                if (it.isBoostActive) {
                    it.setOperationMode(DisplayUiModel.OperationMode.UNDEFINED)
                } else if (it.operationModeFromValue == BOOST) {
                    it.setOperationMode(DisplayUiModel.OperationMode.ON)
                } else {
                    it.setOperationMode(BOOST)
                }
            }
            drawer.uiController.also {
                it.resetVentilation()
                it.updateUi()
            }
        }
    }

    /**
     * Lazy so findViewById runs on first use, after the activity's layout exists; the same view is
     * reused afterwards.
     */
    private val boostButton: EcoBoostButton by lazy {
        EcoBoostButton(
            activity.findViewById(R.id.boost_button),
            R.string.eco_boost_overlay_boost_label,
            boostIcons
        )
    }
    private val ecoButton: EcoBoostButton  by lazy {
        EcoBoostButton(activity.findViewById(R.id.eco_button), R.string.eco_boost_overlay_eco_label, ecoIcons)
    }
    private val drawer: View by lazy {
        activity.findViewById(R.id.layout_eco_boost_drawer)
    }

    private fun ecoButtonVisibility() =
        if (uiModel.isEcoVisible) View.VISIBLE else View.INVISIBLE

    private fun boostButtonVisibility() =
        if (uiModel.isBoostVisible) View.VISIBLE else View.INVISIBLE

    // While boost or eco is active, only that active mode counts as selected
    private fun isModeSelected(mode: OperationMode, currentOperationMode: OperationMode): Boolean {
        // When boost or eco is active, the passed mode is ignored and the model's
        // currentOperationMode is compared instead. Example: neither active and operationMode ECO
        // gives true for ECO, false for BOOST.
        return when (uiModel.isOffSelected()) {
            true -> false
            else -> {
                if (uiModel.isBoostActive) {
                    mode == BOOST && uiModel.currentOperationMode == mode
                } else if (uiModel.isEcoActive) {
                    mode == ECO && uiModel.currentOperationMode == mode
                } else currentOperationMode == mode
            }
        }
    }


    fun bind(displayUiController: DisplayUiController) {
        this.uiController = displayUiController
        this.uiModel = displayUiController.displayUiModelImpl

            // Listeners capture this drawer so the companion handlers can reach its model and
            // controller.
            ecoButton.view.setOnClickListener { view ->
                onEcoClick(this, view)
            }
            boostButton.view.setOnClickListener { view ->
                onBoostClick(this, view)
            }
    }

    fun reset() {
        ecoButton.reset()
        boostButton.reset()
    }

    fun render(operationMode: OperationMode) {
        // In standby the drawer is hidden and no button is updated.
        if (uiModel.isStandby) {
            drawer.visibility = View.GONE
            return
        }
        drawer.visibility = View.VISIBLE

        boostButton.view.visibility = boostButtonVisibility()
        ecoButton.view.visibility = ecoButtonVisibility()

        when (operationMode) {
            // Visibility was just set to VISIBLE, so UNDEFINED or OFF hides the drawer again; the
            // buttons below are still restyled.
            OperationMode.UNDEFINED, OperationMode.OFF -> drawer.visibility = View.GONE
            else -> {}
        }

        // The lock flag is passed through so the locked look replaces any active colors.
        boostButton.also {
            it.updateAppearance(
                isModeSelected(BOOST, operationMode),
                uiModel.isBoostActive,
                uiModel.isZoneEaseDisplayLocked
            )
        }
        ecoButton.also {
            it.updateAppearance(
                isModeSelected(ECO, operationMode),
                uiModel.isEcoActive,
                uiModel.isZoneEaseDisplayLocked
            )
        }
    }
}
