/*
 * Robolectric tests of DialView's touch handling and drawing. setUp lays a fresh dial out at
 * 600×600, gives it a value range, sets it to 21.0 and records every value-change callback in
 * reported. drag() simulates a press at the top of the ring and a move along it, so the tests
 * compare what the listener received. Drawing into a bitmap canvas advances the handle frame by
 * frame and lets a test capture the label texts.
 */
package ch.evvarix.display.view.dial

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import range.ValueRange
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class DialViewTest {
    /**
     * Each callback as (value, scale factor, pressed).
     */
    private val reported = mutableListOf<Triple<Int, Int, Boolean>>()
    private lateinit var dial: DialView

    @Before
    fun setUp() {
        dial = DialView(RuntimeEnvironment.getApplication())
        // Laid out by hand because it is not attached to a window; the touch geometry in drag()
        // depends on this size.
        dial.layout(0, 0, SIZE, SIZE)
        // 18.0 .. 24.0 degC in 0.5 steps, 15 degrees apart
        dial.setValueRange(ValueRange(210, 10, 6, 5, 15, true))
        dial.celsius = true
        dial.setValueChangeListener { value, scaleFactor, pressed -> reported += Triple(value, scaleFactor, pressed) }
        dial.setValue(21.0f, false)
    }

    @Test
    fun dragSnapsToTheNextStepAndReportsIt() {
        drag(35.0)
        // 225 at scale factor 10 is 22.5, three 0.5 steps above 21.0, reported while the dial is
        // still pressed.
        assertEquals(Triple(225, 10, true), reported.last())

        // the handle catches up over the next frames and the value it stops at is reported again
        val canvas = Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888))
        repeat(20) { dial.draw(canvas) }
        assertEquals(Triple(225, 10, true), reported.last())
        // After the first report, every value is a multiple of 5 at scale 10, which means it sits
        // on a 0.5 step.
        assertTrue(reported.drop(1).all { it.first % 5 == 0 })
    }

    @Test
    fun drawsTheValueAsLabelText() {
        dial.setValue(22.5f, false)
        val texts = mutableListOf<String>()
        val canvas = object : Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
                super.drawText(text, x, y, paint)
            }
        }
        dial.draw(canvas)
        // The value is drawn as an integer part and a ".5" fraction, next to the range's end
        // labels; the list of texts serves as the failure message.
        assertTrue(texts.toString(), texts.containsAll(listOf("22", ".5", "18", "24")))
    }

    @Test
    fun lockedDialIgnoresDragging() {
        val before = reported.toList()
        dial.disableInteraction()
        drag(35.0)
        // After disableInteraction, the drag must add no report at all.
        assertEquals(before, reported)
    }

    // Presses the dial at its top and drags along its ring to [degrees] clockwise.
    private fun drag(degrees: Double) {
        val cx = SIZE / 2f
        // SIZE / 14 is integer division (42), so the centre is (300, 342), and with radius 200 the
        // press lands at (300, 142).
        val cy = SIZE / 2f + SIZE / 14
        val r = 200f
        val x = cx + r * sin(Math.toRadians(degrees)).toFloat()
        // For 35°, x ≈ 300 + 200·0.574 = 414.7 and y ≈ 342 − 200·0.819 = 178.2.
        val y = cy - r * cos(Math.toRadians(degrees)).toFloat()
        touch(MotionEvent.ACTION_DOWN, cx, cy - r)
        touch(MotionEvent.ACTION_MOVE, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    private fun touch(action: Int, x: Float, y: Float) {
        // Down time, event time and meta state are all 0; the event is recycled after dispatch.
        val event = MotionEvent.obtain(0, 0, action, x, y, 0)
        dial.dispatchTouchEvent(event)
        event.recycle()
    }

    private companion object {
        const val SIZE = 600
    }
}
