package app.display2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import dial.AngleListener
import dial.DialController
import drawing.DimensionUtil
import kotlin.math.min

/**
 * The dial's circle with its handle. The handle follows the set angle over a few frames;
 * the [AngleListener] hears each angle the handle is drawn at.
 */
class MainCircle(private val paint: Paint, private val context: Context) {
    private var center = PointF()
    private var radius = 0f
    private val angle = AnimatedAngle()
    private var interactive = true
    private var angleListener: AngleListener? = null

    private val circlePaint get() = Paint(paint).apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    fun setCenter(center: PointF) {
        this.center = center
    }

    /** Fits the circle into a view of [width] x [height], leaving room for the dots and labels around it. */
    fun setSize(width: Int, height: Int) {
        radius = (min(width / 2f, height * 6f / 14f) - DimensionUtil.dpToPx(context, MARGIN_DP)).coerceAtLeast(0f)
    }

    fun getRadius(): Float = radius

    fun getAngle(): Float = angle.value

    fun setAngle(angle: Float) {
        this.angle.value = angle
    }

    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
    }

    fun setAnimationStartAngle(angle: Float) {
        this.angle.startAngle = angle
    }

    fun setDisplayedAngle(angle: Float) {
        this.angle.displayed = angle
    }

    fun setAngleListener(listener: AngleListener) {
        angleListener = listener
    }

    fun draw(canvas: Canvas) {
        if (angle.advance()) angleListener?.onAngleChanged(angle.displayed)
        canvas.drawCircle(center.x, center.y, radius, circlePaint)
        if (interactive) {
            val handle = DialController.pointOnCircle(center, radius, angle.displayed.toInt())
            canvas.drawCircle(handle.x, handle.y, DimensionUtil.dpToPx(context, HANDLE_DP), paint)
        }
    }

    private companion object {
        const val MARGIN_DP = 40f
        const val HANDLE_DP = 6f
    }
}
