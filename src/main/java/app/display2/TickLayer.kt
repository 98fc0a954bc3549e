package app.display2

import android.graphics.PointF
import dial.DialController
import range.ValueRange
import kotlin.math.abs

/** What the dots and their labels share: the range's ticks around the center, the selected tick and the dialled one. */
abstract class TickLayer {
    protected var valueRange: ValueRange? = null
        private set
    private var center = PointF()
    private var radius = 0f
    protected var selectedAngle = 0
        private set
    private var direction = DialController.Direction.UNDEFINED
    private var dragAngle = -1
    protected var applicationEnabled = false
        private set

    fun setValueRange(valueRange: ValueRange?) {
        this.valueRange = valueRange
    }

    fun setCenter(center: PointF) {
        this.center = center
    }

    fun getCenter(): PointF = center

    fun getRadius(): Float = radius

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun setSelectedAngle(angle: Int) {
        selectedAngle = angle
    }

    fun setDirection(direction: DialController.Direction) {
        this.direction = direction
    }

    fun setDragAngle(angle: Int) {
        dragAngle = angle
    }

    fun setApplicationEnabled(enabled: Boolean) {
        applicationEnabled = enabled
    }

    /** The tick being dialled to, or null while the dial is not turned. */
    protected fun targetTick(ticks: List<Int>): Int? =
        if (direction != DialController.Direction.UNDEFINED && dragAngle != -1) nearestTick(ticks, selectedAngle + dragAngle)
        else null

    protected fun pointAt(tick: Int): PointF = DialController.pointOnCircle(center, radius, tick)

    protected companion object {
        /** The ticks' angles on the dial (0 is the range's center, at the top). */
        fun tickAngles(range: ValueRange): List<Int> {
            val offset = range.getOffset()
            val angles = sortedSetOf<Int>()
            for (angle in 0..2 * offset) range.snapAngle(angle) { tick, _, _ -> angles.add(tick - offset) }
            return angles.toList()
        }

        fun nearestTick(ticks: List<Int>, angle: Int): Int = ticks.minByOrNull { abs(it - angle) } ?: angle
    }
}
