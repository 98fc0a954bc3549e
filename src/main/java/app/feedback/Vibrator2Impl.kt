/*
 * Haptic feedback on the platform Vibrator: a short tick for normal input and a double pulse for
 * errors. The second error pulse is timed on the shared scheduler.
 */
package app.feedback

import android.annotation.SuppressLint
import android.os.VibrationEffect
import android.os.Vibrator
import haptics.Vibrator2
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class Vibrator2Impl(
    private val vibrator: Vibrator,
    private val scheduler: ScheduledExecutorService
) : Vibrator2 {

    /**
     * Suppresses lint's missing-permission check. At runtime the app still needs the VIBRATE
     * permission for these calls.
     */
    @SuppressLint("MissingPermission")
    override fun vibrate() {
        // A single 30 ms pulse at the device's default strength.
        vibrator.vibrate(VibrationEffect.createOneShot(TICK_MS, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    @SuppressLint("MissingPermission")
    override fun vibrateError() {
        vibrator.vibrate(VibrationEffect.createOneShot(ERROR_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        // The second pulse starts 150 + 100 = 250 ms after the first. The result is 150 ms on, 100
        // ms off, 150 ms on.
        scheduler.schedule({
            vibrator.vibrate(VibrationEffect.createOneShot(ERROR_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        }, ERROR_MS + ERROR_PAUSE_MS, TimeUnit.MILLISECONDS)
    }

    private companion object {
        const val TICK_MS = 30L
        const val ERROR_MS = 150L
        const val ERROR_PAUSE_MS = 100L
    }
}
