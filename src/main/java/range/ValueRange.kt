package range

import kotlin.math.roundToInt

/**
 * A dial's scale: [ticks] steps of [step] on each side of [center], [degreesPerTick] apart.
 * Values are integers in 1/[scale] of the displayed unit (215 / 10 = 21.5).
 * Angles are in degrees from the lowest value (0 .. 2 * offset).
 */
class ValueRange(
    private val center: Int,
    private val scale: Int,
    private val ticks: Int,
    private val step: Int,
    private val degreesPerTick: Int,
    private val celsius: Boolean
) {
    private val minimum get() = center - ticks * step

    /** Half the span of the scale in degrees: the angle of the center value. */
    fun getOffset(): Int = ticks * degreesPerTick

    /** Calls [block] with the nearest tick's angle and its value (numerator, denominator). */
    fun snapAngle(angle: Int, block: (angle: Int, selected: Int, total: Int) -> Unit) {
        val tick = (angle.toFloat() / degreesPerTick).roundToInt().coerceIn(0, 2 * ticks)
        block(tick * degreesPerTick, minimum + tick * step, scale)
    }

    /** Calls [block] with the number of whole steps (of [ticksPerStep] ticks) that [angle] degrees span. */
    fun countSteps(angle: Int, ticksPerStep: Int, block: (steps: Int) -> Unit) {
        block(angle / (degreesPerTick * ticksPerStep))
    }

    /**
     * Calls [block] with the angle of [value] on the scale, that angle relative to the center,
     * and the value as numerator and denominator. Fahrenheit values are shown in whole degrees.
     */
    fun angleForValue(value: Float, block: (angle: Int, baseAngle: Int, numerator: Int, denominator: Int) -> Unit) {
        val scaled = if (celsius) (value * scale).roundToInt() else value.roundToInt() * scale
        val angle = ((scaled - minimum).toFloat() * degreesPerTick / step).roundToInt().coerceIn(0, 2 * getOffset())
        block(angle, angle - getOffset(), scaled, scale)
    }
}
