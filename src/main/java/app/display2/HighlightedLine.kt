package app.display2

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF

/** The arc from the device's value to the dialled value; its start follows a new value over a few frames. */
class HighlightedLine(private val paint: Paint) {
    private var center = PointF()
    private var bounds = RectF()
    private var sweepAngle = 0f
    private val startAngle = AnimatedAngle()

    fun setCenter(center: PointF) {
        this.center = center
    }

    fun setBounds(bounds: RectF) {
        this.bounds = bounds
    }

    fun getSweepAngle(): Float = sweepAngle

    fun setSweepAngle(sweepAngle: Float) {
        this.sweepAngle = sweepAngle
    }

    fun getStartAngle(): Float = startAngle.value

    fun setStartAngle(startAngle: Float) {
        this.startAngle.value = startAngle
    }

    fun setDisplayedStartAngle(angle: Float) {
        startAngle.displayed = angle
    }

    fun setAnimationStartAngle(angle: Float) {
        startAngle.startAngle = angle
    }

    fun draw(canvas: Canvas) {
        startAngle.advance()
        if (sweepAngle == 0f) return
        // dial angles count clockwise from the top, the canvas' from three o'clock
        canvas.drawArc(bounds, startAngle.displayed - 90f, sweepAngle, false, paint)
    }
}
