/*
 * Hosts a dial control by building one DialController from paints, bitmaps and string resources,
 * then handing it every size change, touch event, draw call and setting. Most public setters
 * change the controller's state and then call resetAndRedraw. That restarts a bounded burst of
 * self-invalidating onDraw passes, so the controller can animate without its own timer. The three
 * colour fields must be filled before createRenderer runs, because several paint getters read
 * them.
 */
package ch.evvarix.display.view.dial

import drawing.DimensionUtil
import drawing.TypefaceProvider
import range.ValueRange
import app.display2.DotLabel
import app.display2.DotsLayer
import app.display2.HighlightedLine
import app.display2.MainCircle
import app.display2.ValueDisplay
import ch.evvarix.display.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ch.evvarix.nfcapp.model.ui.Brand
import dial.DialController

/**
 * A custom View that also acts as its own touch listener, so all touch input reaches the
 * controller through onTouch.
 */
class DialView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * Read by dotLabelPaintOrange and highlightedLinePaint and passed to the controller, so it
     * must be set before createRenderer is called.
     */
    private val orangeColor: Int
    private val dotUnselectedColor: Int
    private val dotSelectedColor: Int
    private val dialRenderer: DialController
    /**
     * Counts the follow-up frames already requested since the last change; onDraw stops requesting
     * new frames once it reaches 19.
     */
    private var redrawCount: Int

    init {
        orangeColor = context.resources.getColor(R.color.orange)
        dotUnselectedColor = context.resources.getColor(R.color.dot_unselected)
        dotSelectedColor = context.resources.getColor(R.color.dot_selected)
        // Must come after the three colour assignments: the paint getters used inside
        // createRenderer read those fields and would otherwise see 0.
        dialRenderer = createRenderer(context)
        redrawCount = 0
        // The dial is drawn into a software layer instead of through hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setWillNotDraw(false)
        // Registering itself means touches are handled in onTouch and never go through
        // onTouchEvent of this class.
        setOnTouchListener(this)
    }

    /**
     * Loads every bitmap and label string once and wires them into the sub-renderers. Each paint
     * getter creates a new Paint, so every component gets its own instance.
     */
    private fun createRenderer(context: Context): DialController {
        val temperatureBitmap: Bitmap =
            DimensionUtil.loadBitmap(context, R.drawable.ic_temperature_celsius)
        val temperatureDeselectedBitmap: Bitmap =
            DimensionUtil.loadBitmap(context, R.drawable.ic_temperature_celsius_deactivated)
        val temperatureInFahrenheitBitmap: Bitmap =
            DimensionUtil.loadBitmap(context, R.drawable.ic_temperature_fahrenheit)
        val temperatureInFahrenheitDeselectedBitmap: Bitmap =
            DimensionUtil.loadBitmap(context, R.drawable.ic_temperature_fahrenheit_deactivated)
        val ventilationSelectedBitmap: Bitmap =
            DimensionUtil.loadBitmap(context, R.drawable.ic_ventilation_zoneease)
        val ventilationDeselectedBitmap: Bitmap =
            DimensionUtil.loadBitmap(context, R.drawable.ic_ventilation_zoneease_deactivated)

        val ventilationBitmap: Bitmap =
            DimensionUtil.loadBitmap(context, R.drawable.ic_ventilation_evvarix)

        // The same Bitmap object is passed twice below, once as zoneEaseCircleBitmap and once as
        // ventilationBitmap.
        val zoneEaseCircleBitmap: Bitmap = ventilationBitmap

        return DialController(
            context,
            MainCircle(mainCirclePaint, context),
            DotsLayer(
                dotsPaint,
                dotSelectedColor,
                dotUnselectedColor,
                DimensionUtil.dpToPx(context, 8.7f),
                DimensionUtil.dpToPx(context, 4.3f)
            ),
            ValueDisplay(
                controlTextPaint, controlTextPaintDeactivated,
                controlTextSmallPaint, controlTextSmallPaintDeactivated,
                temperatureBitmap, temperatureDeselectedBitmap,
                temperatureInFahrenheitBitmap, temperatureInFahrenheitDeselectedBitmap,
                ventilationSelectedBitmap,
                ventilationDeselectedBitmap,
                zoneEaseCircleBitmap,
                ventilationBitmap,
                context.getString(R.string.temperature_control_temperature_desired_label),
                context.getString(R.string.temperature_control_temperature_relative_label),
                context.getString(R.string.setpoint_control_ventilation_zoneease_label),
                context.getString(R.string.setpoint_control_ventilation_evvarix_label),
                controlLabelPaint,
                context.getString(R.string.temperature_control_read_only_label),
                controlLabelPaintDeactivated,
                context.getString(R.string.temperature_control_CO2_mode_label)
            ),
            HighlightedLine(highlightedLinePaint),
            DotLabel(dotLabelPaint, dotLabelPaintOrange),
            orangeColor
        )
    }

    /**
     * This and the following paint properties have no backing field, so every read builds a new
     * Paint. The "Deactivated" variants differ from their partners only in colour.
     */
    private val controlLabelPaint: Paint
        get() {
            val paint = Paint()
            paint.color = Color.BLACK
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.textSize = DimensionUtil.dpToPx(context, 15f)
            paint.typeface = TypefaceProvider.labelTypeface(context)
            paint.textAlign = Paint.Align.CENTER
            paint.isAntiAlias = true
            return paint
        }

    private val controlLabelPaintDeactivated: Paint
        get() {
            val paint = Paint()
            paint.color = Color.parseColor("#787878")
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.textSize = DimensionUtil.dpToPx(context, 15f)
            paint.typeface = TypefaceProvider.labelTypeface(context)
            paint.textAlign = Paint.Align.CENTER
            paint.isAntiAlias = true
            return paint
        }

    /**
     * Right-aligned at 60 dp and paired with the 30 dp left-aligned small paint below, so the two
     * pieces of text meet at a shared x position.
     */
    private val controlTextPaint: Paint
        get() {
            val paint = Paint()
            paint.color = Color.BLACK
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.textSize = DimensionUtil.dpToPx(context, 60f)
            paint.typeface = TypefaceProvider.numberTypeface(context)
            paint.textAlign = Paint.Align.RIGHT
            paint.isAntiAlias = true
            return paint
        }

    private val controlTextPaintDeactivated: Paint
        get() {
            val paint = Paint()
            paint.color = Color.parseColor("#787878")
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.textSize = DimensionUtil.dpToPx(context, 60f)
            paint.typeface = TypefaceProvider.numberTypeface(context)
            paint.textAlign = Paint.Align.RIGHT
            paint.isAntiAlias = true
            return paint
        }

    private val controlTextSmallPaint: Paint
        get() {
            val paint = Paint()
            paint.color = Color.BLACK
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.textSize = DimensionUtil.dpToPx(context, 30f)
            paint.typeface = TypefaceProvider.numberTypeface(context)
            paint.textAlign = Paint.Align.LEFT
            paint.isAntiAlias = true
            return paint
        }

    private val controlTextSmallPaintDeactivated: Paint
        get() {
            val paint = Paint()
            paint.color = Color.parseColor("#787878")
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.textSize = DimensionUtil.dpToPx(context, 30f)
            paint.typeface = TypefaceProvider.numberTypeface(context)
            paint.textAlign = Paint.Align.LEFT
            paint.isAntiAlias = true
            return paint
        }

    /**
     * Has the same settings as controlLabelPaint; DotLabel gets this one together with an orange
     * twin.
     */
    private val dotLabelPaint: Paint
        get() {
            val paint = Paint()
            paint.color = Color.BLACK
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.textSize = DimensionUtil.dpToPx(context, 15f)
            paint.typeface = TypefaceProvider.labelTypeface(context)
            paint.textAlign = Paint.Align.CENTER
            paint.isAntiAlias = true
            return paint
        }

    private val dotLabelPaintOrange: Paint
        get() {
            val paint = Paint()
            paint.color = orangeColor
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.textSize = DimensionUtil.dpToPx(context, 15f)
            paint.typeface = TypefaceProvider.labelTypeface(context)
            paint.textAlign = Paint.Align.CENTER
            paint.isAntiAlias = true
            return paint
        }

    /**
     * Not anti-aliased. Its colour is the unselected one, and DotsLayer also gets both dot colours
     * separately.
     */
    private val dotsPaint: Paint
        get() {
            val paint = Paint()
            paint.color = dotUnselectedColor
            paint.style = Paint.Style.FILL
            return paint
        }

    /**
     * The round cap makes both ends of the 13 dp stroke rounded.
     */
    private val highlightedLinePaint: Paint
        get() {
            val paint = Paint()
            paint.color = orangeColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = DimensionUtil.dpToPx(context, 13f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.isAntiAlias = true
            return paint
        }

    /**
     * The stroke width and cap are set but have no effect while the style is FILL.
     */
    private val mainCirclePaint: Paint
        get() {
            val paint = Paint()
            paint.color = Color.DKGRAY
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 1.0f
            paint.strokeCap = Paint.Cap.SQUARE
            return paint
        }

    /**
     * Invalidates first and then zeroes the counter. As a result, the onDraw pass that follows
     * runs the full 19 extra frames again, even if a burst was already running.
     */
    private fun resetAndRedraw() {
        invalidate()
        redrawCount = 0
    }

    fun reset() {
        dialRenderer.showText()
        resetAndRedraw()
    }

    fun resetSelection() {
        dialRenderer.hideText()
        resetAndRedraw()
    }

    fun hide() {
        dialRenderer.enableVibration()
    }

    fun disableInteraction() {
        dialRenderer.disableInteraction()
        resetAndRedraw()
    }

    /**
     * Runs the controller reset, then resetRelativeMode, and then redraws once more. This means
     * the text colour is reset after the controller's own reset.
     */
    fun setAbsoluteMode() {
        dialRenderer.reset()
        resetRelativeMode()
        resetAndRedraw()
    }

    fun resetRelativeMode() {
        dialRenderer.resetTextColor()
        resetAndRedraw()
    }

    /**
     * Holds no local state: the getter reads the unit from the controller, and the setter writes
     * it there and restarts the redraw burst.
     */
    var celsius: Boolean
        get() = dialRenderer.isCelsiusUnit()
        set(celsius) {
            dialRenderer.setCelsiusUnit(celsius)
            resetAndRedraw()
        }

    /**
     * The animated flag goes to the controller unchanged. The redraw burst that follows is what
     * lets the animation show on screen.
     */
    fun setValue(value: Float, animated: Boolean) {
        dialRenderer.setValue(value, animated)
        resetAndRedraw()
    }

    /**
     * The enabled flag and the brand are forwarded together in one call.
     */
    fun setApplicationEnabled(
        enabled: Boolean,
        applicationType: Brand
    ) {
        dialRenderer.setApplication(enabled, applicationType)
        resetAndRedraw()
    }

    fun enableInteraction() {
        dialRenderer.enableInteraction()
        resetAndRedraw()
    }

    /**
     * The controller paints on every pass. While fewer than 19 follow-up frames have been
     * requested, each pass invalidates again. Starting from 0, passes at counts 0 to 18 each
     * request one more frame, so one change gives 20 draws in total, counting the first.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        dialRenderer.draw(canvas)
        // Keep redrawing for a limited number of frames after each change
        if (redrawCount < 19) {
            invalidate()
            redrawCount++
        }
    }

    /**
     * The controller receives the new size before the superclass call and before the redraw. The
     * first draw at a new size therefore uses the updated geometry.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        dialRenderer.onSizeChanged(w, h)
        super.onSizeChanged(w, h, oldw, oldh)
        resetAndRedraw()
    }

    /**
     * Returning true consumes every event, including ACTION_DOWN, so the view keeps receiving the
     * move and up events of a gesture. Each event also restarts the redraw burst.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        dialRenderer.onTouchEvent(event)
        resetAndRedraw()
        return true
    }

    /**
     * Forwards the flag to the controller's enabled state and redraws.
     */
    fun setAutoMode(enabled: Boolean) {
        dialRenderer.setEnabledState(enabled)
        resetAndRedraw()
    }

    /**
     * Unlike the other setters, this does not call resetAndRedraw. The new mode appears only when
     * some other call or the system triggers a draw.
     */
    fun setRelativeMode(relativeMode: Boolean) {
        dialRenderer.setRelativeMode(relativeMode)
    }

    /**
     * Stored directly on the controller. A null listener is accepted.
     */
    fun setValueChangeListener(listener: ValueChangeListener?) {
        dialRenderer.dialListener = listener
    }

    /**
     * Assigned straight to the controller, with no redraw here.
     */
    fun setValueRange(discreteValueRange: ValueRange) {
        dialRenderer.valueRange = discreteValueRange
    }

    /**
     * Declared as a fun interface, so callers can pass a Kotlin lambda. The controller invokes it
     * with the value, the scale factor and the wheel-pressed flag.
     */
    fun interface ValueChangeListener {
        fun onValueChanged(value: Int, scaleFactor: Int, onWheelPressed: Boolean)
    }

    companion object
}
