package app.display

import android.os.Handler
import android.view.View
import android.widget.TextView
import ch.evvarix.display.R
import ch.evvarix.display.ui.activities.DisplayActivity
import ch.evvarix.display.ui.activities.DisplayUiModel
import ch.ergon.android.util.AppLog
import app.settings.PreferenceStore
import haptics.Vibrator2
import animations.AnimationDirection
import animations.ViewAnimations
import java.util.concurrent.TimeUnit

/**
 * Controller responsible for managing the PIN entry drawer UI.
 */
class PinEntryController(
        private val activity: DisplayActivity, private val prefs: PreferenceStore, private val handler: Handler, private val vibrator: Vibrator2
) {
	companion object {
		private val LOG = AppLog.TagLogger(PinEntryController::class.java)
		/**
		 * This is 30000 ms, restarted on each key press, so it measures inactivity.
		 */
		private val TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30)
	}

	private val wrongPinBubble: View by lazy {
		activity.findViewById(R.id.layout_wrong_pin_bubble)
	}
	private val pinInputDrawer: View by lazy {
		activity.findViewById(R.id.layout_pin_input_drawer)
	}
	/**
	 * The height is read once, on first use, so the drawer must be laid out by then; later size
	 * changes are ignored.
	 */
	private val drawerHeight: Float by lazy {
		pinInputDrawer.height.toFloat()
	}
	/**
	 * List order defines PIN positions; the entered length indexes this list.
	 */
	private val pinDigits: List<TextView> by lazy {
		listOf(
				R.id.pin_digit_1, R.id.pin_digit_2, R.id.pin_digit_3, R.id.pin_digit_4
		).map { pinInputDrawer.findViewById(it) }
	}
	private val pinDigitBottomLines: List<View> by lazy {
		listOf(
				R.id.pin_digit_1_bottom_line,
				R.id.pin_digit_2_bottom_line,
				R.id.pin_digit_3_bottom_line,
				R.id.pin_digit_4_bottom_line
		).map { pinInputDrawer.findViewById(it) }
	}
	private val errorColor: Int by lazy {
		activity.resources.getColor(R.color.tintRed, activity.theme)
	}
	private val normalColor: Int by lazy {
		activity.resources.getColor(R.color.evvarixBlack, activity.theme)
	}
	private val accentColor: Int by lazy {
		activity.resources.getColor(R.color.evvarixOrange, activity.theme)
	}
	/**
	 * A single instance, so removeCallbacks can find what postDelayed queued.
	 */
	private val timeoutRunnable: Runnable = Runnable {
		cancel()
	}

	// Set in the show() method
	private lateinit var uiModel: DisplayUiModel
	private lateinit var onCorrectPinEntered: () -> Unit
	private lateinit var onPinEntryCancelled: () -> Unit

	/**
	 * Binds the PIN pad to the given model and callbacks and clears the entered digits.
	 */
	fun show(
			uiModel: DisplayUiModel,
			onCorrectPinEntered: () -> Unit,
			onPinEntryCancelled: () -> Unit
	) {
		this.uiModel = uiModel
		this.onCorrectPinEntered = onCorrectPinEntered
		this.onPinEntryCancelled = onPinEntryCancelled

		// Clears previous digits before binding, so a re-shown pad starts empty.
		pinDigits.forEach { it.text = "" }

		pinInputDrawer.apply {
			findViewById<View>(R.id.button_0).setOnClickListener { handleDigit('0') }
			findViewById<View>(R.id.button_1).setOnClickListener { handleDigit('1') }
			findViewById<View>(R.id.button_2).setOnClickListener { handleDigit('2') }
			findViewById<View>(R.id.button_3).setOnClickListener { handleDigit('3') }
			findViewById<View>(R.id.button_4).setOnClickListener { handleDigit('4') }
			findViewById<View>(R.id.button_5).setOnClickListener { handleDigit('5') }
			findViewById<View>(R.id.button_6).setOnClickListener { handleDigit('6') }
			findViewById<View>(R.id.button_7).setOnClickListener { handleDigit('7') }
			findViewById<View>(R.id.button_8).setOnClickListener { handleDigit('8') }
			findViewById<View>(R.id.button_9).setOnClickListener { handleDigit('9') }
			findViewById<View>(R.id.button_backspace).setOnClickListener {
				resetTimeout()
				clearInput()
			}
			// If the layout has no cancel_button, nothing is bound.
			findViewById<View>(R.id.cancel_button)?.setOnClickListener {
				LOG.debug("Cancel button pressed")
				cancel()
			}
		}

		updateColors()
	}

	/**
	 * Returns whether the PIN entry drawer is currently visible.
	 */
	fun isShowing(): Boolean {
		return pinInputDrawer.visibility == View.VISIBLE
	}

	/**
	 * Animates the PIN entry drawer in.
	 */
	fun animateIn() {
		scheduleTimeout()
		clearInput()
		updateWrongPinBubble()
		ViewAnimations.slide(pinInputDrawer, AnimationDirection.IN, 0f, drawerHeight, 200)
	}

	/**
	 * Animates the PIN entry drawer out.
	 */
	fun animateOut() {
		// Stops the pending timeout so cancel() cannot fire after the drawer is gone.
		cancelTimeout()
		clearInput()
		updateWrongPinBubble()
		ViewAnimations.slide(pinInputDrawer, AnimationDirection.OUT, 0f, drawerHeight, 200)
	}

	/**
	 * Digits fill left to right, so the joined length is the next free slot; for example, "12"
	 * gives position 2.
	 */
	private val pinText get() = pinDigits.joinToString("") { it.text }

	/**
	 * Returns the current position in the PIN entry.
	 */
	private val currentPosition get() = pinText.length

	/**
	 * Returns true if the PIN entry is complete.
	 */
	private val isComplete get() = pinText.length == pinDigits.size

	/**
	 * Returns true if the entered PIN is correct.
	 */
	private val isPinCorrect get() = pinText == uiModel.unlockPin

	/**
	 * Handles a digit input from the PIN pad.
	 */
	private fun handleDigit(digit: Char) {
		LOG.debug("Handling click on digit button for PIN position %s", currentPosition)
		resetTimeout()

		// A full PIN ignores further digits; backspace must clear it first.
		if (isComplete) return

		pinDigits[currentPosition].text = digit.toString()

		updateColors()
		updateWrongPinBubble()

		// The PIN is checked only after the fourth digit is written.
		if (!isComplete) return

		if (isPinCorrect) {
			LOG.debug("PIN is correct")
			// The PIN is stored per tag only when the model has a tagUuid.
			uiModel.tagUuid?.let { prefs.setUnlockPin(it, pinText) }

			onCorrectPinEntered()
		} else {
			vibrator.vibrate()
			LOG.debug("PIN is not correct")
		}
	}

	/**
	 * Updates the colors of the PIN entry digits based on the current state.
	 */
	private fun updateColors() {
		val complete = isComplete

		// A wrong complete PIN turns every slot red.
		val desiredColor = if (complete && !isPinCorrect) {
			errorColor
		} else {
			normalColor
		}

		pinDigits.forEach { it.setTextColor(desiredColor) }
		pinDigitBottomLines.forEach { it.setBackgroundColor(desiredColor) }

		// While incomplete, the next free slot gets the accent color as a cursor.
		if (!complete) {
			pinDigits[currentPosition].setTextColor(accentColor)
			pinDigitBottomLines[currentPosition].setBackgroundColor(accentColor)
		}
	}

	/**
	 * Updates the visibility of the wrong PIN bubble based on the current state.
	 */
	private fun updateWrongPinBubble() {
		if (isComplete && !isPinCorrect) {
			LOG.debug("Showing wrong pin message bubble")
			ViewAnimations.show(wrongPinBubble)
		} else {
			LOG.debug("Hiding wrong pin message bubble")
			ViewAnimations.hide(wrongPinBubble)
		}
	}

	private fun scheduleTimeout() = handler.postDelayed(timeoutRunnable, TIMEOUT_MS)
	private fun cancelTimeout() = handler.removeCallbacks(timeoutRunnable)

	/** Resets the one-shot timeout that invokes cancel() after [TIMEOUT_MS] ms. */
	private fun resetTimeout() {
		cancelTimeout()
		scheduleTimeout()
	}

	/**
	 * Clears the PIN entry input.
	 */
	private fun clearInput() {
		LOG.debug("Clearing input")
		// A complete PIN is wiped entirely, so a wrong PIN is retyped from the start; otherwise
		// only the last digit is removed.
		if (isComplete) {
			pinDigits.forEach { it.text = "" }
		} else if (currentPosition > 0) {
			pinDigits[currentPosition - 1].text = ""
		}

		updateColors()
	}

	/**
	 * Cancels the PIN entry.
	 */
	fun cancel() {
		ViewAnimations.hide(wrongPinBubble)
		onPinEntryCancelled()
	}
}
