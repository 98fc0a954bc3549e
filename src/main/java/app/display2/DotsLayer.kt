package app.display2

import android.graphics.Canvas
import android.graphics.Paint

/**
 * One dot per tick of the value range around the dial. The device's value and the dialled value
 * are large dots in the selected colour; in ventilation (application) mode every stage up to the value is.
 */
class DotsLayer(
    private val paint: Paint,
    private val selectedColor: Int,
    private val unselectedColor: Int,
    private val selectedSize: Float,
    private val unselectedSize: Float
) : TickLayer() {

    fun draw(canvas: Canvas) {
        val range = valueRange ?: return
        val ticks = tickAngles(range)
        val selected = nearestTick(ticks, selectedAngle)
        val target = targetTick(ticks)

        ticks.forEach { tick ->
            val isSelected = tick == selected || tick == target ||
                    (applicationEnabled && tick <= (target ?: selected))
            paint.color = if (isSelected) selectedColor else unselectedColor
            val point = pointAt(tick)
            canvas.drawCircle(point.x, point.y, (if (isSelected) selectedSize else unselectedSize) / 2, paint)
        }
    }
}
