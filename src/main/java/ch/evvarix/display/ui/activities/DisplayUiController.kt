/*
 * Runs the display activity's two screens, a scan view and a control view, from the shared
 * DisplayUiModel. init wires the model, the dial controllers, the views, the drawers and the PIN
 * entry, and it must run before any other method because it assigns every lateinit field. Profile
 * loads and errors end in refreshAfterUpdate, and so do configuration updates unless the tag
 * changed; refreshAfterUpdate calls updateUi, which copies readings, status icons, banner and dial
 * values into the views. The inScanMode flag guards which screen switch may run. Depending on
 * model completion and failures, the class starts or stops cyclic updates, vibration and the
 * progress animator.
 */
package ch.evvarix.display.ui.activities

import android.animation.ObjectAnimator
import android.graphics.drawable.AnimatedVectorDrawable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import animations.AnimationDirection
import animations.ViewAnimations
import app.display.DisplayConfigLoader
import app.display.PinEntryController
import ch.evvarix.display.R
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.FormattedArgumentException
import app.config.DeviceConfiguration
import haptics.Vibrator2
import app.settings.PreferenceStore
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicReference

class DisplayUiController(
    internal val activity: DisplayActivity,
    private val prefs: PreferenceStore,
    private val pinInput: PinEntryController,
    private val measurementDrawer: MeasurementDrawer,
    private val ecoBoostDrawer: EcoBoostDrawer,
    private val simulatedRoomUnit: DisplayConfigLoader,
    private val vibrator: Vibrator2,
    private val profileFactory: DeviceProfileFactory
) {

    /**
     * All lateinit views below are assigned in bindViews, and the two dial controllers in init;
     * touching any of them before init throws UninitializedPropertyAccessException.
     */
    private lateinit var scanViewContainer: ConstraintLayout
    private lateinit var controlViewContainer: RelativeLayout
    private lateinit var controlViewContainerBottomAlignment: View
    private lateinit var temperatureDialUiController: DialController
    private lateinit var ventilationDialUiController: DialController
    private lateinit var tempValueTextView: TextView
    private lateinit var temperatureIconView: ImageView
    private lateinit var humidityLayout: View
    private lateinit var humidityTextView: TextView
    private lateinit var co2Layout: View
    private lateinit var co2TextView: TextView
    private lateinit var co2ImageView: ImageView
    private lateinit var statusOkViewControl: View
    private lateinit var statusDangerViewControl: View
    private lateinit var statusCO2ErrorViewControl: View
    private lateinit var statusCO2WarningViewControl: View
    private lateinit var statusTextViewControl: TextView
    private lateinit var statusImageViewScan: ImageView
    private lateinit var statusTextViewScan: TextView
    private lateinit var gifView: android.view.View

    /**
     * Set by loadScanAnimation only when the gif view's drawable is an AnimatedVectorDrawable,
     * otherwise it stays null and the start and stop calls are skipped.
     */
    internal var scanAnimation: AnimatedVectorDrawable? = null

    private var progressAnimator: ObjectAnimator? = null

    /**
     * Readable from outside but assigned only in init, from the activity's own model instance, so
     * controller and activity share one model.
     */
    lateinit var displayUiModelImpl: DisplayUiModel
        private set

    private lateinit var tempVentSwitch: ComposeView
    private lateinit var applyChangesBubble: android.view.View

    /**
     * Starts true, so the switchToScanView call at the end of init passes its guard. enterScanMode
     * sets it to false and switchToControlView sets it back to true; isInScanMode and
     * isInControlMode both read it.
     */
    private var inScanMode = true

    /**
     * Runs when the ventilation dial starts a pending approval: an unsent operation mode change is
     * dropped back to UNDEFINED, the eco/boost drawer is reset, and the UI is redrawn so it no
     * longer shows the old mode.
     */
    private fun discardDirtyState() {
        if (displayUiModelImpl.isOperationModeChanged()) {
            displayUiModelImpl.setOperationMode(DisplayUiModel.OperationMode.UNDEFINED)
            ecoBoostDrawer.reset()
            updateUi()
        }
    }

    /**
     * Runs as the finish action of the slide back to the scan view. It clears the model and both
     * dials, then sets inScanMode to false. Because restorePendingProfile only acts when
     * isInControlMode is true, the flag must change before that call.
     */
    internal fun enterScanMode() {
        displayUiModelImpl.reset()
        temperatureDialUiController.reset()
        ventilationDialUiController.reset()

        inScanMode = false
        scanAnimation?.start()

        restorePendingProfile()
    }

    /**
     * Exactly one of the four control status icons stays visible when statusIcon matches one of
     * them; passing null or any other view hides all four.
     */
    private fun showOnlyStatusIcon(statusIcon: View?) {
        listOf(statusOkViewControl,
            statusDangerViewControl,
            statusCO2ErrorViewControl,
            statusCO2WarningViewControl)
            .forEach {
                if (it == statusIcon) {
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }
    }

    private fun setupLogoClick() {
        // Local to this method but captured by the listener, so the count survives between taps.
        // It only increases when the earlier conditions of its branch are true, because &&
        // short-circuits.
        var clickCount = 0
        activity.findViewById<ImageView>(R.id.logo_start)?.setOnClickListener {
            // Branches are tried in order: an open PIN entry is cancelled first and the tap does
            // nothing else; the counting branch comes next, and the scan view switch runs only if
            // neither applies.
            when {
                pinInput.isShowing() ->
                    pinInput.cancel()
                // five taps on the logo load a simulated profile
                prefs.isUnlocked &&
                isInControlMode &&
                ++clickCount == 5 -> {
                    // The count restarts after the fifth counted tap, so ten counted taps load the
                    // profile twice.
                    clickCount = 0
                    applyProfile(4, 0xFFFF72)
                }
                inScanMode ->
                    switchToScanView(true, true)
            }
        }
    }

    private fun showCo2Status(
        co2Icon: Int,
        statusIcon: View?,
        statusText: Int,
    ) {
        co2ImageView.setImageResource(co2Icon)
        showOnlyStatusIcon(statusIcon)
        statusTextViewControl.setText(statusText)
    }

    /**
     * The compose switch is visible only while the model reports showsSetpointChange; GONE also
     * removes its space from the layout.
     */
    private fun updateTempVentSwitch() {
        if (displayUiModelImpl.showsSetpointChange) {
            tempVentSwitch.visibility = View.VISIBLE
        } else {
            tempVentSwitch.visibility = View.GONE
        }
    }

    /**
     * The bubble slides in when any of three conditions holds: a setpoint change, an operation
     * mode change, or a locked display. Otherwise it slides out.
     */
    private fun updateApplyChangesBubble() {
        if (displayUiModelImpl.hasSetpointChanges ||
            displayUiModelImpl.isOperationModeChanged() ||
            displayUiModelImpl.isZoneEaseDisplayLocked) {
            showApplyChangesBubble()
        } else {
            hideApplyChangesBubble()
        }
    }

    /**
     * Builds a configuration from the given versions and loads it into a freshly reset model. If
     * FormattedArgumentException is thrown, the model records the error. refreshAfterUpdate runs
     * in both cases, so the screen reflects either result.
     */
    private fun applyProfile(headerVersion: Int, dataVersion: Int) {
        try {
            val config = simulatedRoomUnit.buildDisplayConfig(headerVersion, dataVersion)
            displayUiModelImpl.reset()
            displayUiModelImpl.onConfigurationUpdated(config)
        } catch (e: FormattedArgumentException) {
            displayUiModelImpl.onError(e)
        }
        refreshAfterUpdate()
    }

    private fun showApplyChangesBubble() {
        // Both bubble slides use the same offsets 0 and -300 and a duration of 100; only the
        // direction differs.
        ViewAnimations.slide(applyChangesBubble, AnimationDirection.IN, 0f, -300f, 100)
    }

    private fun hideApplyChangesBubble() {
        ViewAnimations.slide(applyChangesBubble, AnimationDirection.OUT, 0f, -300f, 100)
    }

    private fun animateViewSwitch(
        toControlView: Boolean,
        animate: Boolean,
        onAnimationFinished: (()->Unit)? = null
    ) {
        // One RunOnceAction, built on a flag that starts false, is handed to both slides below, so
        // both animations share the same finish callback state.
        val hasRun = AtomicReference<Boolean?>(false)
        val finishAction = RunOnceAction(hasRun, onAnimationFinished)
        // A container that has not been laid out yet reports width 0. In that case the duration
        // falls to 0 even when animate is true. Example: widths 1080 and 1080 with animate true
        // give 300 ms; width 0 gives an instant switch.
        val measured = scanViewContainer.width > 0 && controlViewContainer.width > 0
        val duration = if (animate && measured) 300L else 0L
        // The scan container moves between -width and 0. For a width of 1080 it slides out to the
        // left toward -1080 when going to the control view, and back in from there otherwise.
        ViewAnimations.slide(scanViewContainer,
            if (toControlView) AnimationDirection.OUT else AnimationDirection.IN,
            -1f * scanViewContainer.width,
            0f, duration, finishAction)
        // The control container uses +width, so it enters from the right; for example, 1080 for a
        // 1080 px wide container.
        ViewAnimations.slide(controlViewContainer,
            if (toControlView) AnimationDirection.IN else AnimationDirection.OUT,
            controlViewContainer.width.toFloat(), 0f, duration, finishAction)
    }

    /**
     * Returns true only when the mode was dirty before the configuration update and the model no
     * longer reports it changed afterwards. In that case the mode is reset to UNDEFINED. The
     * caller uses the result to decide whether to vibrate.
     */
    private fun resetSystemModeIfDirty(systemModeWasDirtyBeforeUpdate: Boolean): Boolean {
        val systemModeChanged = systemModeWasDirtyBeforeUpdate &&
                !displayUiModelImpl.isOperationModeChanged()

        if (systemModeChanged) {
            displayUiModelImpl.setOperationMode(DisplayUiModel.OperationMode.UNDEFINED)
        }

        return systemModeChanged
    }

    /**
     * Same before/after rule as for the operation mode: a temperature change that was pending but
     * is gone after the update gets its setpoint cleared, and the method reports true.
     */
    private fun applySetpointIfDirty(setpointWasDirtyBeforeUpdate: Boolean): Boolean {
        val setpointChanged = setpointWasDirtyBeforeUpdate &&
                !displayUiModelImpl.hasTemperatureChange()

        if (setpointChanged) {
            displayUiModelImpl.clearTemperatureSetpoint()
        }

        return setpointChanged
    }

    /**
     * Ventilation counterpart of applySetpointIfDirty, fed with the ventilation flag that was
     * captured before the update.
     */
    private fun applyVentilationIfDirty(setpointWasDirtyBeforeUpdate: Boolean): Boolean {
        val ventilationChanged = setpointWasDirtyBeforeUpdate &&
                !displayUiModelImpl.hasVentilationChange()

        if (ventilationChanged) {
            displayUiModelImpl.clearVentilationSetpoint()
        }

        return ventilationChanged
    }

    private fun updateBottomMargin() {
        val layoutParams = controlViewContainerBottomAlignment.layoutParams
        if (layoutParams is RelativeLayout.LayoutParams) {
            // The margin is 0 when the bottom banner is hidden, otherwise the drawer's value.
            // Other layout param types are left untouched.
            layoutParams.bottomMargin = if (displayUiModelImpl.isBottomBannerHidden()) { 0 } else {
                measurementDrawer.getBottomMargin()
            }
        }
    }

    private fun updateDialValues() {
        ventilationDialUiController.updateUi()
        // Both dials get the same current setpoint mode, and each controller decides its own
        // visibility from it.
        ventilationDialUiController.setVisibilityForMode(displayUiModelImpl.currentSetpointMode())
        temperatureDialUiController.updateUi()
        temperatureDialUiController.setVisibilityForMode(displayUiModelImpl.currentSetpointMode())
    }

    private fun updateStatusViews() {
        // A changed device is shown like an error: danger icon, scan status icon and text. Each
        // error message text is set only when the model has one, so a null message leaves the
        // previous text in place.
        if (displayUiModelImpl.hasErrorFlag() || displayUiModelImpl.isDeviceChanged()) {
            showOnlyStatusIcon(statusDangerViewControl)
            statusImageViewScan.visibility = View.VISIBLE
            displayUiModelImpl.currentErrorMessage()?.let {
                statusTextViewControl.setText(it)
            }
            displayUiModelImpl.currentErrorMessage()?.let {
                statusTextViewScan.setText(it)
            }
            statusTextViewScan.visibility = View.VISIBLE
            // Measurements are hidden only while inScanMode is true.
            if (inScanMode) {
                measurementDrawer.setVisible(false, true)
            }
        } else {
            statusImageViewScan.visibility = View.INVISIBLE
            statusTextViewScan.visibility = View.INVISIBLE
            // With the operation mode OFF, the CO2 status is cleared whatever airQualityStatus
            // holds.
            if (displayUiModelImpl.operationModeFromValue == DisplayUiModel.OperationMode.OFF) {
                resetCo2Status()
            } else {
                // The match uses the status name as a string. A null status, or any name other
                // than alarm, warn or ok, falls to resetCo2Status.
                when (displayUiModelImpl.airQualityStatus?.name) {
                    "alarm" -> showCo2Status(R.drawable.ic_co2_max,
                        statusCO2ErrorViewControl,
                        R.string.room_climate_state_co2_warning_red
                    )
                    "warn" -> showCo2Status(R.drawable.ic_co2_med,
                        statusCO2WarningViewControl,
                        R.string.room_climate_state_co2_warning_yellow
                    )
                    "ok" -> showCo2Status(R.drawable.ic_co2_ok,
                        statusOkViewControl,
                        R.string.room_climate_state_good
                    )
                    else -> resetCo2Status()
                }
            }
        }
    }

    /**
     * Restores the neutral CO2 icon, hides all four status icons and empties the status text.
     */
    private fun resetCo2Status() {
        co2ImageView.setImageResource(R.drawable.ic_co2)
        showOnlyStatusIcon(null)
        statusTextViewControl.setText("")
    }

    /**
     * After redrawing, nothing more happens until the model is complete. A required PIN wins:
     * updates stop, the progress bar resets and the PIN view is shown. Otherwise the view switches
     * only while inScanMode is false, which is the state switchToControlView requires.
     */
    private fun refreshAfterUpdate() {
        updateUi()
        if (displayUiModelImpl.isComplete()) {
            if (displayUiModelImpl.isPinRequired) {
                activity.stopCyclicUpdates()
                vibrator.vibrate()
                cancelProgressAnimation()
                showGifView()
            } else if (!inScanMode) {
                vibrator.vibrate()
                switchToControlView()
            }
        }
    }

    private fun updateBanner() {
        val imgRes: Int
        val textTitleRes: Int
        val textSubtitleRes: Int

        // A locked display replaces the apply changes banner content. The bubble is then
        // re-evaluated, and a locked display alone is enough to keep it in.
        if (displayUiModelImpl.isZoneEaseDisplayLocked) {
            imgRes = R.drawable.ic_bubble_locked
            textTitleRes = R.string.banner_title_locked
            textSubtitleRes = R.string.banner_subtitle_locked
        } else {
            imgRes = R.drawable.nfc_icon
            textTitleRes = R.string.banner_title_apply_changes
            textSubtitleRes = R.string.banner_subtitle_make_device_contact
        }

        activity.findViewById<ImageView>(R.id.img_small).setImageResource(imgRes)
        activity.findViewById<TextView>(R.id.txt_top_layout_title).setText(textTitleRes)
        activity.findViewById<TextView>(R.id.txt_top_layout_text).setText(textSubtitleRes)

        updateApplyChangesBubble()
    }

    private fun onSettingsClicked() {
        SettingsNavigator.open(activity, displayUiModelImpl.sensorVersionInfo, activity.activityResultLauncher)
    }

    private fun bindViews() {
        temperatureDialUiController.bindDial { new, max, pendingApprovalStarted ->
            val newTemperatureScaledUp = (new.toFloat() / max).toString()
            displayUiModelImpl.setTemperatureSetpoint(BigDecimal(newTemperatureScaledUp))

            if (pendingApprovalStarted) {
                updateApplyChangesBubble()
            }
        }

        ventilationDialUiController.bindDial { new, max, pendingApprovalStarted ->
            val newVentilationScaledUp = (new.toFloat() / max).toString()
            displayUiModelImpl.setVentilationSetpoint(BigDecimal(newVentilationScaledUp))

            // Unlike the temperature dial, starting a pending ventilation approval also drops any
            // unsent operation mode change.
            if (pendingApprovalStarted) {
                updateApplyChangesBubble()
                discardDirtyState()
            }
        }

        // These lookups run after the two bindDial calls above. The dial controllers already exist
        // because init creates them before calling bindViews.
        scanViewContainer = activity.findViewById(R.id.scan_view_container)
        controlViewContainer = activity.findViewById(R.id.control_view_container)
        controlViewContainerBottomAlignment = activity.findViewById(R.id.device_config_ru_bottom_alignment)
        co2ImageView = activity.findViewById(R.id.img_co2)
        statusOkViewControl = activity.findViewById(R.id.control_ok)
        statusDangerViewControl = activity.findViewById(R.id.control_danger)
        statusCO2ErrorViewControl = activity.findViewById(R.id.control_co2error)
        statusCO2WarningViewControl = activity.findViewById(R.id.control_co2warn)
        statusTextViewControl = activity.findViewById(R.id.status_text)
        statusImageViewScan = activity.findViewById(R.id.status_icon_scan)
        statusTextViewScan = activity.findViewById(R.id.status_text_scan)
        gifView = activity.findViewById(R.id.gif_view)
        co2Layout = activity.findViewById(R.id.layout_co2)
        co2TextView = activity.findViewById(R.id.txt_co2)
        tempValueTextView = activity.findViewById(R.id.txt_temperature)
        humidityLayout = activity.findViewById(R.id.layout_humidity)
        humidityTextView = activity.findViewById(R.id.txt_humidity)
        temperatureIconView = activity.findViewById(R.id.img_temperature)
        applyChangesBubble = activity.findViewById(R.id.layout_apply_changes_bubble)
        tempVentSwitch = activity.findViewById(R.id.temp_vent_switch)
    }

    private fun setupProgressAnimator() {
        // The progress property runs from 1 to 100, linearly.
        progressAnimator = ObjectAnimator
            .ofInt(activity.findViewById<ProgressBar>(R.id.progress_bar),
                "progress",
                1,
                100)
            ?.apply {
                // A repeatCount of 2 means three runs in total, so a full run takes about 9000 ms
                // at 3000 ms each.
                repeatCount = 2
                duration = 3000
                interpolator = LinearInterpolator()
            }
    }

    private fun loadScanAnimation() {
        // The same gif_view that bindViews stores is loaded with the scan animation here. The
        // restart callback receives both the view and this controller.
        activity.findViewById<ImageView>(R.id.gif_view)?.let {
            it.setImageResource(R.drawable.scan_animation_animator)
            it.drawable?.let { animatedDrawable ->
                val animatedVectorDrawable = animatedDrawable as? AnimatedVectorDrawable
                scanAnimation = animatedVectorDrawable
                animatedVectorDrawable?.registerAnimationCallback(
                    AnimationRestartCallback(it, this))
            }
        }
    }

    /**
     * The PIN view and gif fade out first, then the usual control view switch runs under its
     * inScanMode guard.
     */
    internal fun hideGifViewAndSwitchToControlView() {
        hideGifView()
        switchToControlView()
    }

    fun init() {
        // Must come first: the dial controllers, the listener and bindViews all use the model.
        displayUiModelImpl = activity.displayUiModelImpl

        temperatureDialUiController = DialController(
                activity, displayUiModelImpl, DisplayUiModel.SetpointMode.TEMPERATURE)

        ventilationDialUiController = DialController(
                activity, displayUiModelImpl, DisplayUiModel.SetpointMode.VENTILATION)

        // Each model notification re-reads demo mode and shows or hides the banner to match;
        // INVISIBLE keeps the banner's space in the layout.
        displayUiModelImpl.addListener {
            val visibility = if (displayUiModelImpl.isDemoModeEnabled()) View.VISIBLE else View.INVISIBLE
            activity.findViewById<View>(R.id.demo_mode_banner).visibility = visibility
        }

        activity.findViewById<View>(R.id.settings_button)?.setOnClickListener { onSettingsClicked() }
        bindViews()
        setupProgressAnimator()
        loadScanAnimation()

        pinInput.show(
            displayUiModelImpl,
            CorrectPinEnteredAction(this),
            PinEntryCancelledAction(this)
        )

        measurementDrawer.bind(this)
        ecoBoostDrawer.bind(this)

        // Instant and without stopping cyclic updates. Since inScanMode starts true, this passes
        // the guard and hands enterScanMode to the slide as its finish action.
        switchToScanView(false, false)
        setupLogoClick()
    }

    val isInScanMode: Boolean get() = inScanMode
    val isInControlMode: Boolean get() = !inScanMode

    /**
     * The two branches are complements, so exactly one of onError and onFirstError runs. Cyclic
     * updates always stop, and the UI is refreshed afterwards.
     */
    fun onError(e: Exception) {
        if (isInControlMode)
            displayUiModelImpl.onError(e)
        if (inScanMode)
            displayUiModelImpl.onFirstError(e)

        // The error vibration runs when isInControlMode is true, or otherwise only when a PIN is
        // required.
        if (isInControlMode || displayUiModelImpl.isPinRequired) {
            vibrator.vibrateError()
        }

        activity.stopCyclicUpdates()

        refreshAfterUpdate()
    }

    fun onConfigurationUpdated(updateConfiguration: DeviceConfiguration) {
        // When the tag differs, the update is not applied to the model: the status shows the
        // device change, the error vibration runs and updates stop. No refreshAfterUpdate follows.
        val configChanged = displayUiModelImpl.isTagChanged(updateConfiguration)
        displayUiModelImpl.setDeviceChanged(configChanged)

        updateStatusViews()

        if (configChanged) {
            vibrator.vibrateError()
            activity.stopCyclicUpdates()
        } else {
            // The dirty flags must be read before the model takes the new configuration;
            // afterwards they describe the new state, and the before/after comparison needs both.
            val setpointWasDirtyBeforeUpdate = displayUiModelImpl.hasTemperatureChange()
            val ventilationWasDirtyBeforeUpdate = displayUiModelImpl.hasVentilationChange()
            val systemModeWasDirtyBeforeUpdate = displayUiModelImpl.isOperationModeChanged()

            displayUiModelImpl.onConfigurationUpdated(updateConfiguration)

            // Kotlin's infix or evaluates both sides, unlike ||, so all three helpers run and each
            // clears its own stale value even when an earlier one already returned true.
            val changed = applySetpointIfDirty(setpointWasDirtyBeforeUpdate) or
                    applyVentilationIfDirty(ventilationWasDirtyBeforeUpdate) or
                    resetSystemModeIfDirty(systemModeWasDirtyBeforeUpdate)

            if (changed) {
                vibrator.vibrate()
            }

            refreshAfterUpdate()
        }
    }

    fun resetScan() {
        hideGifView()
        displayUiModelImpl.reset()
    }

    fun resetVentilation() {
        ventilationDialUiController.reset()
    }

    /**
     * The profile index is rebuilt and the model reset only when isInControlMode is true; cyclic
     * updates restart in both cases.
     */
    fun resetDevice() {
        if (isInControlMode) {
            profileFactory.indexProfiles(true)
            displayUiModelImpl.reset()
        }
        activity.startCyclicUpdates()
    }

    fun restorePendingProfile() {
        // The pending profile is consumed only when isInControlMode is true, and it is cleared
        // before it is applied, so it is applied at most once even if loading it fails.
        prefs.pendingProfile?.let {
            if (isInControlMode) {
                prefs.pendingProfile = null
                applyProfile(it.headerVersion, it.dataVersion)
            }
        }
    }

    fun hasTemperatureUnitChanged(): Boolean =
        displayUiModelImpl.isCelsius != temperatureDialUiController.isCelsius

    fun showGifView() {
        ViewAnimations.fadeIn(gifView)
        pinInput.animateIn()
    }

    fun hideGifView() {
        pinInput.animateOut()
        ViewAnimations.fadeOut(gifView)
    }

    fun updateUi() {
        // apply displayed temperature unit, if changed
        if (displayUiModelImpl.isCelsius != temperatureDialUiController.isCelsius) {
            displayUiModelImpl.applyTemperatureUnit()
        }
        updateDialValues()

        measurementDrawer.updateOperationMode(displayUiModelImpl.operationModeFromValue)
        ecoBoostDrawer.render(displayUiModelImpl.operationModeFromValue)
        measurementDrawer.refresh()
        updateBottomMargin()

        // A missing reading shows "-", and its whole layout is hidden below; temperature has no
        // layout toggle, so it only shows "-".
        co2TextView.text = displayUiModelImpl.co2Ppm?.toString() ?: "-"
        humidityTextView.text = displayUiModelImpl.relativeHumidity?.toString() ?: "-"
        tempValueTextView.text = displayUiModelImpl.roomTemperature?.toString() ?: "-"

        temperatureIconView.setImageResource(if (displayUiModelImpl.isCelsius)
            R.drawable.ic_temperature_celsius else R.drawable.ic_temperature_fahrenheit)

        co2Layout.visibility = if (displayUiModelImpl.co2Ppm != null) View.VISIBLE else View.GONE
        humidityLayout.visibility = if (displayUiModelImpl.relativeHumidity != null) View.VISIBLE else View.GONE

        updateStatusViews()
        updateBanner()

        // The compose content is set again on every updateUi call, so the switch always renders
        // with this controller's current state.
        tempVentSwitch.setContent {
            MaterialTheme { UpdateUiComposable(this).invoke() }
        }
        updateTempVentSwitch()
    }

    /**
     * Acts only when isInControlMode is true. After cancel the fraction goes back to 0, which puts
     * the bar back at the start value of 1. switchToControlView calls this before flipping
     * inScanMode, so the guard still passes there.
     */
    fun cancelProgressAnimation() {
        if (isInControlMode) {
            progressAnimator?.cancel()
            progressAnimator?.setCurrentFraction(0f)
        }
    }

    /**
     * Like cancelProgressAnimation, this does nothing unless isInControlMode is true.
     */
    fun startProgressAnimation() {
        if (isInControlMode) {
            progressAnimator?.start()
        }
    }

    /**
     * Runs only while inScanMode is false. Tag data is saved and the screen redrawn before the
     * slide. inScanMode is set afterwards, so calling this again does nothing until enterScanMode
     * clears the flag.
     */
    fun switchToControlView(animateViewSwitch: Boolean = true) {
        if (!inScanMode) {
            displayUiModelImpl.persistTagData()
            updateUi()
            animateViewSwitch(true, animateViewSwitch)
            cancelProgressAnimation()
            inScanMode = true
            scanAnimation?.stop()
        }
    }

    /**
     * Runs only while inScanMode is true. The bubble is hidden before the slide, and enterScanMode
     * is handed to the slide as its finish action instead of being called directly.
     */
    fun switchToScanView(animateViewSwitch: Boolean = true, stopSampling: Boolean = false) {
        if (inScanMode) {
            if (stopSampling) {
                activity.stopCyclicUpdates()
            }
            hideApplyChangesBubble()
            animateViewSwitch(false, animateViewSwitch) {
                enterScanMode()
            }
        }
    }

    companion object

}
