/*
 * Drives a circular dial: it lays out and draws five layers (circle, dots, highlighted arc,
 * labels, centre text), turns touch gestures into dial angles, and maps angles to values through a
 * ValueRange. The host calls onSizeChanged before touches arrive, and must set valueRange before
 * setValue. setValue positions every layer and installs an AngleListener on the main circle.
 * Touches flow through onTouchEvent to onActionDown, which records the start angle and quadrant.
 * onDrag then adds the offset from that start angle to dialAngle, and onActionUp jumps on a tap,
 * snaps to the nearest step and stores the new dialAngle.
 */
package dial

import range.ValueRange
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import app.display2.DotLabel
import app.display2.DotsLayer
import app.display2.HighlightedLine
import app.display2.MainCircle
import app.display2.ValueDisplay
import ch.evvarix.display.view.dial.DialView.ValueChangeListener
import ch.evvarix.nfcapp.model.ui.Brand
import drawing.DimensionUtil
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * orangeColor marks the text whenever the dial is away from the last set value; black marks it on
 * that value.
 */
class DialController(
    private val context: Context,
    private val mainCircle: MainCircle,
    private val dots: DotsLayer,
    private val text: ValueDisplay,
    private val highlightedLine: HighlightedLine,
    private val dotLabel: DotLabel,
    private val orangeColor: Int
) {

    companion object {
        /**
         * Returns the point at radius from center for alpha degrees measured clockwise from twelve
         * o'clock. Subtracting 90 moves the zero from east to the top, and screen y grows
         * downward, so alpha 0 gives (cx, cy - radius) and alpha 90 gives (cx + radius, cy).
         */
        fun pointOnCircle(center: PointF, radius: Float, alpha: Int): PointF {
            val result = PointF()
            result.x = (center.x + radius * cos(Math.toRadians(alpha.toDouble() - 90))).toFloat()
            result.y = (center.y + radius * sin(Math.toRadians(alpha.toDouble() - 90))).toFloat()
            return result
        }
    }

    /**
     * Quarters of the dial around center in clockwise screen order: FIRST upper right, SECOND
     * lower right, THIRD lower left, FOURTH upper left; UNDEFINED between gestures.
     */
    private enum class Quadrant {
        UNDEFINED, FIRST, SECOND, THIRD, FOURTH
    }

    /**
     * Drag direction, decided anew on each move and pushed to the dots and labels; setValue and
     * ACTION_DOWN return it to UNDEFINED.
     */
    enum class Direction {
        UNDEFINED, CLOCKWISE, COUNTER_CLOCKWISE
    }

    /**
     * Receives (selected, total, flag): the flag is true from touch-driven paths (the snap and the
     * angle listener) and false from setValue.
     */
    var dialListener: ValueChangeListener? = null

    /**
     * Replacing the range pushes it to dots and labels and clears hasTarget, so the next setValue
     * is applied even if its value matches the previous one.
     */
    var valueRange: ValueRange? = null
        set(value) {
            field = value
            dots.setValueRange(value)
            dotLabel.setValueRange(value)
            hasTarget = false
        }

    /**
     * Last step count reported by countSteps; a vibration fires only when it changes. reset()
     * leaves it as is.
     */
    private var lastValue: Int? = null

    //    State for drawing and input handling
    private var viewWidth = 0
    /**
     * Both stay 0 until onSizeChanged, and angleOf divides touch coordinates by them, so touches
     * need a prior layout.
     */
    private var viewHeight = 0
    /**
     * Main circle radius, copied from mainCircle in updateLayoutValues; the touch ring's inner
     * edge lies 50dp inside it.
     */
    private var radius = 0f

    /**
     * Off until enableVibration; nothing here turns it back off.
     */
    private var vibrateEnabled = false
    /**
     * Set once a drag strays more than 3 degrees from the down angle; a tap leaves it false, which
     * lets onActionUp jump the dial and lets the angle listener report values. Cleared on
     * ACTION_UP and in reset.
     */
    private var moved = false
    /**
     * Chooses text formatting: a rounded integer when true, the raw fraction string otherwise.
     */
    private var applicationEnabled = false

    //    Last value set, used to skip repeated setValue calls
    private var hasTarget = false
    private var targetValue = 0f



    //    Geometry
    private var center = PointF()
    /**
     * Angle (0..359) under the ACTION_DOWN point; every move in the gesture measures its offset
     * from here, not from the previous move.
     */
    private var startAngle = 0
    private var lastQuadrant: Quadrant? = null


    //    Dial State
    private var dialAngle = 0f

    //    Touch/gesture state
    private var quadrant = Quadrant.UNDEFINED
    /**
     * True after setValue or reset until the user drags or taps; while true the angle listener
     * only moves the drag markers and skips reporting, colour, vibration and sweep.
     */
    private var firstTouch = true

    //    Mode
    private var interactive = true

    private var direction = Direction.UNDEFINED


    /**
     * Shifts a touch angle by a full turn when the gesture has left its starting quadrant. The
     * field quadrant, not currentQuadrant, decides the sign together with the previous direction:
     * from FIRST or SECOND a clockwise drag subtracts 360 and any other direction adds 360; from
     * THIRD or FOURTH the signs swap. An UNDEFINED start leaves the angle unchanged.
     */
    private fun adjustAngleForQuadrant(angle: Int, currentQuadrant: Quadrant): Int {
        var a = angle

        if (quadrant != currentQuadrant) {
            if (quadrant == Quadrant.FIRST || quadrant == Quadrant.SECOND) {
                if (direction == Direction.CLOCKWISE) {
                    a -= 360
                } else {
                    a += 360
                }
            } else if (quadrant == Quadrant.THIRD || quadrant == Quadrant.FOURTH) {
                if (direction == Direction.CLOCKWISE) {
                    a += 360
                } else {
                    a -= 360
                }
            }
        }

        return a
    }

    /**
     * Converts a touch to 0..359 degrees clockwise from twelve o'clock about the middle of the
     * view. Each axis is scaled by its own view size, so the angle is taken about (0.5, 0.5) in
     * normalized coordinates, not about center, which sits h/14 lower. Example: the right edge
     * midpoint gives computeAngle(0, 0.5) = 90; the bottom midpoint gives -180, wrapped to 180.
     */
    private fun angleOf(point: PointF): Int {
        val px = point.x / viewWidth
        val py = point.y / viewHeight

        val angle = computeAngle((1 - px), 1 - py)

        // Negative results (the left half) are wrapped by adding 360; toInt truncates, so 359.7
        // becomes 359.
        val value = if (angle >= 0) {
            angle.toInt()
        } else {
            (360 + angle).toInt()
        }
        return value
    }

    /**
     * Accepts only touches on a ring around center: no farther out than the labels' outer radius
     * and no closer than 50dp inside the main circle's edge. Offsets are truncated to whole pixels
     * before the distance is taken.
     */
    private fun isTouchInDial(touchPoint: PointF): Boolean {
        val x = (touchPoint.x - center.x).absoluteValue.toInt()
        val y = (touchPoint.y - center.y).absoluteValue.toInt()
        val dist = sqrt((x * x + y * y).toDouble())
        return dist <= dotLabel.getOuterRadius() && dist >= radius - DimensionUtil.dpToPx(context, 50f)
    }

    /**
     * lx and ly are mirrored fractions (1 - px, 1 - py); atan2 of their offsets from 0.5 is
     * negated so angles grow clockwise from the top, between -180 and 180.
     */
    private fun computeAngle(lx: Float, ly: Float): Float {
        return -Math.toDegrees(Math.atan2((lx - 0.5f).toDouble(), (ly - 0.5f).toDouble())).toFloat()
    }

    /**
     * A 30ms one-shot at the default amplitude (-1); it does nothing until enableVibration.
     */
    @SuppressLint("MissingPermission")
    private fun vibrate() {
        if (!vibrateEnabled) return

        val vb = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vb.vibrate(VibrationEffect.createOneShot(30, -1))
    }

    /**
     * Offset of the range in degrees, or 0 with no range; dial angles are kept relative to it, and
     * adding it gives the range's own angle.
     */
    private fun getRangeOffset(): Int {
        return valueRange?.getOffset() ?: 0
    }

    /**
     * Buckets an angle of 0..360 clockwise from the top; negative or larger angles give UNDEFINED,
     * which is why setValue wraps negatives first.
     */
    private fun quadrantForAngle(angle: Int): Quadrant {
        return when (angle) {
            in 0..89 -> Quadrant.FIRST
            in 90..179 -> Quadrant.SECOND
            in 180..269 -> Quadrant.THIRD
            in 270..360 -> Quadrant.FOURTH
            else -> Quadrant.UNDEFINED
        }
    }

//    Input handling and value updates

//    Moves the dial directly to the touched angle and vibrates.

    private fun startDrag(touchPoint: PointF) {
        firstTouch = false
        var angle = angleOf(touchPoint)

        // Shifts the raw angle into the dial's signed frame: above 180 it becomes angle - 350,
        // otherwise angle - 10. For example, 200 gives -150 and 90 gives 80.
        angle = if (angle > 180) angle - 350 else angle - 10

        // Compares the shifted angle with the raw down angle held in startAngle.
        direction = if (startAngle < angle) Direction.CLOCKWISE else Direction.COUNTER_CLOCKWISE

        applyAngle(angle.toFloat())
        vibrate()
    }

    private fun onActionDown(touchPoint: PointF) {
        // A down outside the ring leaves startAngle, direction and quadrant from the previous
        // gesture, while onActionUp still runs for the matching release.
        if (!isTouchInDial(touchPoint)) return

        startAngle = angleOf(touchPoint)
        direction = Direction.UNDEFINED
        quadrant = quadrantAt(touchPoint)
    }

    //    Updates angle while dragging.
    private fun onDrag(touchPoint: PointF) {
        // Moves outside the ring are dropped without changing state, so the dial holds its last
        // position until the finger returns.
        if (!isTouchInDial(touchPoint)) return

        firstTouch = false

        val deg = angleOf(touchPoint)
        val quadrant = quadrantAt(touchPoint)
        // The quadrant-adjusted angle only decides the direction
        val adjustedDeg = if (quadrant != this@DialController.quadrant) {
            adjustAngleForQuadrant(deg, quadrant)
        } else {
            deg
        }

        // Example: starting at 100 in SECOND and moving to 130 in SECOND keeps 130, so the
        // direction is CLOCKWISE and d is 30.
        direction = if (startAngle < adjustedDeg) Direction.CLOCKWISE else Direction.COUNTER_CLOCKWISE

        val d = deg - startAngle

        // total turns d into a signed offset in the chosen direction: clockwise wraps a negative d
        // by +360 (d = -20 gives 340), and counter-clockwise wraps a positive d by -360. A zero d
        // counter-clockwise would give -360 and becomes 1 instead.
        var total = 0
        if (direction == Direction.CLOCKWISE) {
            total = if (d > 0) d else d + 360

        } else if (direction == Direction.COUNTER_CLOCKWISE) {
            total = if (d < 0) d else d - 360

            if (total == -360) {
                total = 1
            }
        }

        // Jitter up to 3 degrees either way still counts as a tap.
        if (d < -3 || d > 3) {
            moved = true
        }

        // The offset is added to dialAngle, the angle at gesture start, rather than accumulated
        // move by move.
        val newAngle = dialAngle + total
        val value = newAngle - getRangeOffset()

        // Only apply angles that stay within the range's span
        if (value >= -2 * getRangeOffset() - 3 && value <= 3) {
            // With offset 150, value must lie in -303..3, so newAngle stays in -153..153: the dial
            // spans ±offset around zero with 3 degrees of slack.
            applyAngle(newAngle)
        }
    }

    //    If there was only a tap (no drag), start drag then animate to a clean value.
    private fun onActionUp(touchPoint: PointF) {
        // A release with no drag inside the ring jumps the dial to the tapped angle before
        // snapping; a release after a drag snaps from wherever the drag left it.
        if (!moved && isTouchInDial(touchPoint)) {
            startDrag(touchPoint)
        }

        animateValue()
        // dialAngle is read back after snapping so the next gesture adds its offset to the snapped
        // position.
        dialAngle = mainCircle.getAngle()
        quadrant = Quadrant.UNDEFINED
        moved = false
    }

    /**
     * Uses center, not the view middle that angleOf uses; y grows downward, so y <= cy is the
     * upper half. Points on an axis fall to the first matching branch, leaving UNDEFINED only for
     * coordinates that compare false, such as NaN.
     */
    private fun quadrantAt(touchPoint: PointF): Quadrant {
        val x = touchPoint.x
        val y = touchPoint.y

        val cx = center.x
        val cy = center.y

        return when {
            x >= cx && y <= cy -> Quadrant.FIRST
            x >= cx && y >= cy -> Quadrant.SECOND
            x <= cx && y >= cy -> Quadrant.THIRD
            x <= cx && y <= cy -> Quadrant.FOURTH
            else -> Quadrant.UNDEFINED
        }
    }

    private fun layoutDial(w: Int, h: Int) {
        // Centres horizontally and shifts down by h / 14 with integer division: h = 710 gives 355
        // + 50 = 405. The same PointF is handed to every layer and to the text.
        center.x = (w / 2f)
        center.y = h / 2f + h / 14

        mainCircle.setCenter(center)
        dots.setCenter(center)
        dotLabel.setCenter(center)
        highlightedLine.setCenter(center)
        text.position = center
    }

    //    Updates radii that depend on the view size.
    private fun updateLayoutValues() {
        // Sizes the main circle first, since the dot and label rings are placed 12dp and 25dp
        // outside the radius it reports.
        mainCircle.setSize(viewWidth, viewHeight)
        radius = mainCircle.getRadius()

        dots.setRadius(radius + DimensionUtil.dpToPx(context, 12f))
        dotLabel.setRadius(radius + DimensionUtil.dpToPx(context, 25f))
        text.radius = radius
    }

    private fun updateHighlight() {
        // Bounds the highlight arc by the square around the dots ring, so it must run after
        // updateLayoutValues and layoutDial have set that radius and centre.
        val r = dots.getRadius()

        val rect = RectF(
            dots.getCenter().x - r, dots.getCenter().y - r,
            dots.getCenter().x + r,
            dots.getCenter().y + r
        )
        highlightedLine.setBounds(rect)
    }


//    Animates to the nearest clean "selected" position after interaction ends.
    private fun animateValue() {
        // Works in the range's frame (dial angle plus offset); snapAngle hands back the snapped
        // angle with the selected/total pair. Nothing changes when the truncated angle already
        // equals the snap.
        val value = mainCircle.getAngle() + getRangeOffset()

        valueRange?.snapAngle(value.toInt()) { angle, selected, total ->
            val v = selected.toFloat() / total

            if (value.toInt() != angle) {
                val direction = if (value > angle) -1 else 1
                val increment = (0.25 * direction).toFloat()

                mainCircle.setAngle(mainCircle.getAngle() - increment)
                highlightedLine.setSweepAngle(highlightedLine.getSweepAngle() - increment)

                // Quarter-degree steps: one step back, then count + 1 steps forward, for a net of
                // count steps. Example with offset 0: angle 52 snapping to 50 gives increment
                // -0.25 and count 8; +0.25 then nine times -0.25 ends at 50.
                val count = (abs(min(value.toInt(), angle)
                        - max(value.toInt(), angle)) * 4)

                var i = 0
                while (i >= 0) {
                    mainCircle.setAngle(mainCircle.getAngle() + increment)
                    highlightedLine.setSweepAngle(highlightedLine.getSweepAngle() + increment)
                    if (i == count) break
                    i++
                }
                // Truncation toward zero drops any fraction left from the starting angle.
                mainCircle.setAngle(mainCircle.getAngle().toInt().toFloat())
                highlightedLine.setSweepAngle(highlightedLine.getSweepAngle().toInt().toFloat())


                // Text shows selected/total, rounded to an integer when applicationEnabled is
                // true; text, listener and colour update only after a real snap.
                text.value = if (applicationEnabled) v.roundToInt().toString() else v.toString()
                text.color = orangeColor

                dialListener?.onValueChanged(selected, total, true)
                updateTextColor()
            }
        }
    }

//    Applies an angle while dragging.
    private fun applyAngle(newAngle: Float) {
        // Only the main circle follows newAngle; dots and labels get the field angle from the last
        // setValue minus the offset, plus the drag direction. The text turns orange while
        // dragging.
        mainCircle.setAngle(newAngle)

        dots.setSelectedAngle(angle - getRangeOffset())
        dots.setDirection(direction)

        dotLabel.setSelectedAngle(angle - getRangeOffset())
        dotLabel.setDirection(direction)
        text.color = orangeColor
    }

    private fun updateTextColor() {
        // Black only when the dial, truncated and shifted by the offset, lands exactly on the
        // angle from the last setValue.
        if (angle == mainCircle.getAngle().toInt() + getRangeOffset()) {
            text.color = Color.BLACK
        } else {
            text.color = orangeColor
        }
    }

    /**
     * Range-frame angle of the last setValue (0 after reset); updateTextColor compares the dial
     * against it, and dots and labels receive it minus the offset.
     */
    private var angle: Int = 0
    /**
     * Reference angle from angleForValue; the highlight sweep and the vibration steps are both
     * measured from it.
     */
    private var baseAngle: Int = 0

    private fun stepToAngle(currentAngle: Float) {
        // Distance from baseAngle in whole degrees, counted in steps of 1; a vibration fires when
        // the reported count differs from the previous one and the user has dragged.
        val d = (currentAngle - baseAngle).absoluteValue.toInt()
        valueRange?.countSteps(d, 1) { diff ->
            if ((lastValue == null || diff != lastValue) && moved) {
                vibrate()
                lastValue = diff
            }
        }
    }

//   Turn the center value display on/off.
    fun showText() {
        text.enabled = true
    }

    fun hideText() {
        text.enabled = false
    }

//    Enables vibration used as touch feedback.
    fun enableVibration() {
        vibrateEnabled = true
    }

    /**
     * Reads the text layer's decimal flag, the same one setCelsiusUnit writes.
     */
    fun isCelsiusUnit(): Boolean {
        return text.decimal
    }

    fun disableInteraction() {
        // Besides flagging the circle and the text, this makes onTouchEvent return early and keeps
        // draw from painting the labels.
        interactive = false

        mainCircle.setInteractive(false)
        text.deactivated = true
    }

    fun draw(canvas: Canvas) {
        // Layers are painted in order, each over the previous: circle, arc, dots, labels (only
        // when interactive), then text.
        mainCircle.draw(canvas)
        highlightedLine.draw(canvas)
        dots.draw(canvas)
        if (interactive) dotLabel.draw(canvas)
        text.draw(canvas)
    }


    fun onSizeChanged(w: Int, h: Int) {
        // Order matters: updateLayoutValues yields the radius, layoutDial the centre, and
        // updateHighlight reads both back from dots.
        viewWidth = w
        viewHeight = h

        updateLayoutValues()
        layoutDial(w, h)
        updateHighlight()
    }

    fun onTouchEvent(event: MotionEvent) {
        if (!interactive) return

        // Compares the raw action, so any other action, including ACTION_CANCEL, is ignored and
        // gesture state stays until the next down or up.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onActionDown(
                PointF(
                    event.x,
                    event.y
                )
            )
            MotionEvent.ACTION_UP -> onActionUp(PointF(event.x, event.y))
            MotionEvent.ACTION_MOVE -> onDrag(PointF(event.x, event.y))
        }
    }

    fun reset() {
        // Clears gesture flags and the target so the next setValue is applied. It sets only the
        // interactive field, leaving mainCircle and text as enableInteraction or
        // disableInteraction last set them, and keeps dialAngle, direction and lastValue.
        moved = false
        interactive = true
        firstTouch = true
        hasTarget = false
        targetValue = 0f
        angle = 0
        baseAngle = 0
    }

    fun resetTextColor() {
        text.color = Color.BLACK
    }

    fun setEnabledState(isEnabled: Boolean) {
        // Forwards to the text's automaticMode flag; the controller itself never reads it.
        text.automaticMode = isEnabled
    }

    fun setCelsiusUnit(celsius: Boolean) {
        text.decimal = celsius
    }

    fun setRelativeMode(relativeMode: Boolean) {
        text.relativeMode = relativeMode
    }

    fun setValue(value: Float, animated: Boolean) {
        // Repeated calls with the last target are skipped until valueRange is replaced or reset
        // runs.
        if (hasTarget && targetValue == value) {
            return
        }

        val range = valueRange
        // Throws IllegalStateException when no range has been set.
        checkNotNull(range) { "valueRange must be initialized before setting a value" }
        range.angleForValue(value) { newAngle, newBaseAngle, numerator, denominator ->

            firstTouch = true

            // Text shows numerator/denominator: 3/4 gives 0.75, or 1 when rounded for
            // applications.
            val v = numerator.toFloat() / denominator
            val currentValue = if (applicationEnabled) v.roundToInt().toString() else v.toString()

            targetValue = value
            hasTarget = true

            angle = newAngle
            baseAngle = newBaseAngle

            val direction = Direction.UNDEFINED
            this.direction = direction
            // Example: angle 100 with offset 150 gives currentAngle -50, wrapped to 310 so
            // quadrantForAngle yields FOURTH; dialAngle keeps -50.
            val currentAngle = (angle - getRangeOffset())
            val offset = if (currentAngle < 0) 360 + currentAngle else currentAngle
            lastQuadrant = quadrantForAngle(offset)
            dialAngle = currentAngle.toFloat()

            // The highlight starts at the value with no sweep; without animation its displayed and
            // animation-start angles are set to that start as well, as the circle's are below.
            highlightedLine.setStartAngle(dialAngle)
            highlightedLine.setSweepAngle(0f)
            if (!animated) {
                highlightedLine.setDisplayedStartAngle(highlightedLine.getStartAngle())
                highlightedLine.setAnimationStartAngle(highlightedLine.getStartAngle())
            }

            mainCircle.setAngle(dialAngle)
            if (!animated) {
                mainCircle.setAnimationStartAngle(mainCircle.getAngle())
                mainCircle.setDisplayedAngle(mainCircle.getAngle())
            }
            text.value = currentValue
            // Black because the dial now sits exactly on the value.
            text.color = Color.BLACK

            dotLabel.setSelectedAngle(currentAngle)
            dotLabel.setDragAngle(-1)
            dotLabel.setValueAngle(angle)
            dotLabel.setDirection(direction)

            dots.setDirection(direction)
            dots.setSelectedAngle(currentAngle)
            dots.setDragAngle(-1)

            // Reported with false, unlike the touch-driven calls.
            dialListener?.onValueChanged(numerator, denominator, false)

            // A new listener is installed on every applied setValue. It turns each main-circle
            // angle into a snapped value for the text and, after user input, drives reporting,
            // colour, vibration and sweep.
            mainCircle.setAngleListener(
                object : AngleListener {
                    override fun onAngleChanged(currentAngle: Float) {
                        valueRange?.snapAngle((getRangeOffset() + currentAngle).toInt()) { _, selected2, total2 ->
                            val v = selected2.toFloat() / total2
                            text.value = if (applicationEnabled) v.roundToInt().toString() else v.toString()

                            // This local angle shadows the field; updateTextColor still compares
                            // against the field.
                            val angle = (currentAngle - baseAngle)

                            if (!firstTouch) {
                                // Values are reported here only while moved is false; a drag's
                                // result is reported by animateValue's snap instead.
                                if (!moved) {
                                    dialListener?.onValueChanged(selected2, total2, true)
                                }
                                updateTextColor()
                                stepToAngle(currentAngle)

                                highlightedLine.setSweepAngle(angle)
                            }

                            // The drag markers move even while firstTouch is true.
                            val a = angle.toInt()
                            dots.setDragAngle(a)
                            dotLabel.setDragAngle(a)
                        }
                    }
                }
            )

        }
    }

    fun setApplication(isEnabled: Boolean, applicationType: Brand) {
        // applicationEnabled also switches the text to rounded integers in setValue, animateValue
        // and the angle listener.
        applicationEnabled = isEnabled
        text.ventilationMode = isEnabled
        text.ventilationType = applicationType

        dots.setApplicationEnabled(isEnabled)
        dotLabel.setApplicationEnabled(isEnabled)
    }

    fun enableInteraction() {
        interactive = true

        mainCircle.setInteractive(true)
        text.deactivated = false
    }


}
