/*
 * Mirrors the model's state onto one DialView, chosen by this controller's setpoint mode. updateUi
 * takes a DialState snapshot of the model and compares it field by field with the previous
 * snapshot. It then makes only the dial calls that the changes require, and stores the snapshot. A
 * null previous snapshot, after construction or reset, counts as a change in every check, so the
 * first updateUi configures the dial fully. bindDial must run before reset, updateUi or
 * setVisibilityForMode, because dial is lateinit.
 */
package ch.evvarix.display.ui.activities

import android.app.Activity
import android.view.View
import ch.evvarix.display.R
import ch.evvarix.display.view.dial.DialView
import ch.ergon.android.util.AppLog
import range.ValueRange
import java.math.BigDecimal
import java.math.RoundingMode

class DialController(
    private val activity: Activity,
    private val displayUiModelImpl: DisplayUiModel,
    private val setpointMode: DisplayUiModel.SetpointMode
) {
    /**
     * Snapshot of the model fields the dial depends on. Data class equality here compares
     * BigDecimal with equals, so 2.0 and 2.00 count as different.
     */
    data class DialState(
        val ventilationStageActive: Boolean,
        val co2ModeActive: Boolean,
        val enabled: Boolean,
        val locked: Boolean,
        val celsius: Boolean,
        val relative: Boolean,
        val center: BigDecimal?,
        val setpoint: BigDecimal?,
        val setpointTicks: BigDecimal?,
        val setpointTickIncrementCelsius: BigDecimal?,
        val setpointTickIncrementFahrenheit: BigDecimal?
    )

    companion object {
        private val LOG = AppLog.TagLogger(DialController::class.java)
    }

    /**
     * Assigned only in bindDial; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dial: DialView
    private var valueRange: ValueRange? = null
    /**
     * Previous snapshot; null means nothing has been applied yet, so every changed-check below
     * returns true.
     */
    private var dialState: DialState? = null

    private fun co2ModeChanged(newDialState: DialState) = dialState?.co2ModeActive != newDialState.co2ModeActive

    private fun enabledChanged(newDialState: DialState) = dialState?.enabled != newDialState.enabled

    private fun celsiusChanged(newDialState: DialState) = dialState?.celsius != newDialState.celsius

    private fun ventilationStageChanged(newDialState: DialState) =
        dialState?.ventilationStageActive != newDialState.ventilationStageActive

    /**
     * A missing previous snapshot counts as disabled, so a first enabled snapshot triggers
     * dial.reset().
     */
    private fun becameEnabled(newDialState: DialState) = dialState.let {
        (it == null || !it.enabled) && newDialState.enabled
    }

    private fun becameDisabled(newDialState: DialState) = dialState.let {
        (it == null || it.enabled) && !newDialState.enabled
    }

    private fun becameLocked(newDialState: DialState) = dialState.let {
        (it == null || !it.locked) && newDialState.locked
    }

    private fun becameUnlocked(newDialState: DialState) = dialState.let {
        (it == null || it.locked) && !newDialState.locked
    }

    /**
     * A new setpoint value also counts as a scale change, so each setpoint change rebuilds the
     * range and sets the value again.
     */
    private fun scaleChanged(newDialState: DialState) = dialState.let {
        it == null
                || it.relative != newDialState.relative
                || it.setpoint != newDialState.setpoint
                || it.center != newDialState.center
                || it.setpointTicks != newDialState.setpointTicks
                || it.setpointTickIncrementCelsius != newDialState.setpointTickIncrementCelsius
                || it.setpointTickIncrementFahrenheit != newDialState.setpointTickIncrementFahrenheit
    }

    /**
     * Defaults to Celsius until the first updateUi.
     */
    val isCelsius
        get() = dialState?.celsius?: true

    /**
     * The enabled flag comes from isReadyToApply and the locked flag from isPinRequired. In
     * Fahrenheit, room temperature is rounded HALF_UP to whole degrees, e.g. 71.5 becomes 72.
     */
    private val currentDialState
        get() = DialState(
            displayUiModelImpl.isVentilationMode,
            displayUiModelImpl.isCo2ModeActive(),
            displayUiModelImpl.isReadyToApply,
            displayUiModelImpl.isPinRequired,
            displayUiModelImpl.isCelsius,
            displayUiModelImpl.isSetpointRelative,
            if (displayUiModelImpl.isCelsius) displayUiModelImpl.roomTemperature else displayUiModelImpl.roomTemperature?.setScale(0, RoundingMode.HALF_UP),
            if (setpointMode == DisplayUiModel.SetpointMode.VENTILATION) displayUiModelImpl.ventilationStageValue else displayUiModelImpl.setpointValue,
            displayUiModelImpl.setpointTicks,
            displayUiModelImpl.tickIncrementCelsius,
            displayUiModelImpl.tickIncrementFahrenheit
        )

    /**
     * Picks the increment for the current unit, falling back to 0.5 when it is missing; 0.5 scales
     * to 5.
     */
    private val DialState.scaledTickStep: Int
        get() = ((if (celsius) setpointTickIncrementCelsius?.toFloat() else setpointTickIncrementFahrenheit?.toFloat()) ?: 0.5f).scaled10Int()

    /**
     * Relative mode always centres at 0. Otherwise a center of 21.5 becomes 215, and a null center
     * becomes 0.
     */
    private val DialState.scaledCenter: Int
        get() = (if (relative) 0f else (center?.toFloat() ?: 0f)).scaled10Int()


    // Dial values are handled in tenths of the displayed unit
    private fun Float.scaled10Int(): Int {
        // toInt truncates toward zero, so 21.57f becomes 215.
        return (this * 10).toInt()
    }

    private fun createValueRange(centerUnscaled: Int, ticks: Int, tickStepUnscaled: Int, celsius: Boolean) =
        ValueRange(centerUnscaled, 10, ticks, tickStepUnscaled, 15, celsius)

    private fun enabledValueRange(newDialState: DialState) = createValueRange(
        newDialState.scaledCenter,
        newDialState.setpointTicks?.toInt() ?: 0,
        newDialState.scaledTickStep,
        newDialState.celsius)

    private fun ventilationValueRange() = ValueRange(30, 10, 3, 10, 30, false)

    /**
     * Without ticks this falls back to 10 ticks of step 1, one tenth of a unit. With ticks it uses
     * the state's own step.
     */
    private fun disabledValueRange(newDialState: DialState): ValueRange {
        val center = newDialState.scaledCenter
        val ticks = newDialState.setpointTicks?.toInt()
        val tickStep = if (ticks != null) newDialState.scaledTickStep else 1
        return createValueRange(center, ticks ?: 10, tickStep, newDialState.celsius)
    }

    private fun updateState(newDialState: DialState) {
        // Ventilation mode always gets the fixed range, whether or not the state is enabled.
        valueRange = when {
            setpointMode == DisplayUiModel.SetpointMode.VENTILATION -> ventilationValueRange()
            !newDialState.enabled -> disabledValueRange(newDialState)
            else -> enabledValueRange(newDialState)
        }.also(dial::setValueRange)

        dial.setRelativeMode(newDialState.relative)
    }

    /**
     * Clearing dialState makes the next updateUi treat every field as changed.
     */
    fun reset() {
        valueRange = null
        dialState = null

        dial.resetRelativeMode()
        dial.setAbsoluteMode()
    }

    /**
     * The dial starts hidden; setVisibilityForMode shows it later.
     */
    fun bindDial(valueChangeListener: DialView.ValueChangeListener) {
        activity.findViewById<DialView>(
            if (setpointMode == DisplayUiModel.SetpointMode.TEMPERATURE) R.id.temperature_control
            else R.id.ventilation_control
        ).apply {
            setValueChangeListener(valueChangeListener)
            hide()
            dial = this
        }
    }

    fun updateUi() {
        val newDialState = currentDialState

        LOG.debug(
            if (dialState == newDialState) "Dial state unchanged"
            else "Dial state changed from $dialState to $newDialState"
        )

        // Gaining the enabled flag fully resets the dial, while losing it only clears the
        // selection.
        when {
            becameEnabled(newDialState) -> dial.reset()
            becameDisabled(newDialState) -> dial.resetSelection()
        }

        if (co2ModeChanged(newDialState)) dial.setAutoMode(newDialState.co2ModeActive)

        when {
            becameLocked(newDialState) -> dial.disableInteraction()
            becameUnlocked(newDialState) -> dial.enableInteraction()
        }

        // The call always passes true; outside ventilation mode nothing happens.
        if (ventilationStageChanged(newDialState) && setpointMode == DisplayUiModel.SetpointMode.VENTILATION)
            dial.setApplicationEnabled(true, displayUiModelImpl.brand)

        // The unit is pushed before updateState rebuilds the range below.
        if (enabledChanged(newDialState) || celsiusChanged(newDialState)) dial.celsius = newDialState.celsius

        if (enabledChanged(newDialState) || celsiusChanged(newDialState) || scaleChanged(newDialState))
            updateState(newDialState)

        val newSetpoint = newDialState.setpoint
        // In Fahrenheit the setpoint is rounded HALF_UP, so 70.5 becomes 71. The second argument
        // is false exactly when the enabled flag flipped, which includes the first update.
        if ((enabledChanged(newDialState) || celsiusChanged(newDialState) || scaleChanged(newDialState)) && newSetpoint != null) {
            val newSetpointUnit =
                (if (newDialState.celsius) newSetpoint else newSetpoint.setScale(0, RoundingMode.HALF_UP)).toFloat()

            dial.setValue(newSetpointUnit, !enabledChanged(newDialState))
        } else if (newSetpoint == null) {
            dial.setValue(0f, false)
            dial.resetRelativeMode()
        }

        // Stored last, so every check above compares against the previous snapshot.
        dialState = newDialState
    }

    fun setVisibilityForMode(activeSetpointMode: DisplayUiModel.SetpointMode) {
        // Only the dial matching this controller's mode is visible; GONE also removes it from the
        // layout.
        if (activeSetpointMode == setpointMode) dial.visibility = View.VISIBLE
        else dial.visibility = View.GONE
    }
}
