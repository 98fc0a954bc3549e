package app.display2

import kotlin.math.abs

/** An angle that is drawn moving to its set value over a few frames. */
class AnimatedAngle {
    var value = 0f
        set(value) {
            startAngle = displayed
            field = value
        }
    var displayed = 0f
    var startAngle = 0f

    /** Moves the drawn angle one frame towards the value; returns whether it moved. */
    fun advance(): Boolean {
        if (displayed == value) return false
        val frameStep = abs(value - startAngle).coerceAtLeast(abs(value - displayed)) / FRAMES
        displayed = if (abs(value - displayed) <= frameStep) value
        else displayed + if (value > displayed) frameStep else -frameStep
        return true
    }

    private companion object {
        const val FRAMES = 8
    }
}
