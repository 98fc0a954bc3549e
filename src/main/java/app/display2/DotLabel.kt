package app.display2

import android.graphics.Canvas
import android.graphics.Paint
import range.ValueRange

/**
 * The value labels outside the dots: the lowest and highest value of the range (every stage in
 * ventilation mode), the device's value, and while dialling the dialled value in orange.
 */
class DotLabel(private val paint: Paint, private val paintSelected: Paint) : TickLayer() {
    private var valueAngle = 0

    /** The distance from the center that the labels reach. */
    fun getOuterRadius(): Float = getRadius() + paint.textSize

    /** The device value's angle from the range's lowest value. */
    fun setValueAngle(angle: Int) {
        valueAngle = angle
    }

    fun draw(canvas: Canvas) {
        val range = valueRange ?: return
        val ticks = tickAngles(range)
        if (ticks.isEmpty()) return
        val target = targetTick(ticks)
        val labelled = (if (applicationEnabled) ticks else listOf(ticks.first(), ticks.last())) +
                nearestTick(ticks, valueAngle - range.getOffset())

        labelled.filter { it != target }.distinct().forEach { drawLabel(canvas, range, it, paint) }
        target?.let { drawLabel(canvas, range, it, paintSelected) }
    }

    private fun drawLabel(canvas: Canvas, range: ValueRange, tick: Int, labelPaint: Paint) {
        range.snapAngle(tick + range.getOffset()) { _, selected, total ->
            val text = if (applicationEnabled || selected % total == 0) (selected / total).toString()
            else (selected.toFloat() / total).toString()
            val point = pointAt(tick)
            canvas.drawText(text, point.x, point.y + labelPaint.textSize / 3, labelPaint)
        }
    }
}
