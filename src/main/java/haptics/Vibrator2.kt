package haptics

/** Haptic feedback: a short tick, and a double buzz for errors. */
interface Vibrator2 {
    fun vibrate()

    fun vibrateError()
}
