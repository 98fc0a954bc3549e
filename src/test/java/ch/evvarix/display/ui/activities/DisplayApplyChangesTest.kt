package ch.evvarix.display.ui.activities

import android.view.MotionEvent
import android.view.View
import ch.evvarix.display.R
import ch.evvarix.display.ui.activities.DisplayFixture.tap
import ch.evvarix.display.view.dial.DialView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Changes made on the main screen of a powered room unit, written when the unit is tapped again. */
@RunWith(RobolectricTestRunner::class)
class DisplayApplyChangesTest {

    @get:Rule
    val temp = TemporaryFolder()

    private val device = DisplayFixture.roomUnit()
    private val controller = DisplayFixture.start()
    private val activity get() = controller.get()
    private val model get() = activity.displayUiModelImpl

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    /** The unit taken away and tapped again: the cyclic reads stop with the pause that the NFC intent brings. */
    private fun tapAgain() {
        controller.pause()
        DisplayFixture.settle()
        controller.resume().tap(device.nfcIntent())
    }

    /** Presses the dial at its top and drags along its ring to [degrees] clockwise. */
    private fun drag(dial: DialView, degrees: Double) {
        val cx = dial.width / 2f
        val cy = dial.height / 2f + dial.height / 14
        val r = min(dial.width, dial.height) / 3f
        val x = cx + r * sin(Math.toRadians(degrees)).toFloat()
        val y = cy - r * cos(Math.toRadians(degrees)).toFloat()
        for ((action, px, py) in listOf(Triple(MotionEvent.ACTION_DOWN, cx, cy - r), Triple(MotionEvent.ACTION_MOVE, x, y),
                Triple(MotionEvent.ACTION_UP, x, y))) {
            MotionEvent.obtain(0, 0, action, px, py, 0).also { dial.dispatchTouchEvent(it) }.recycle()
        }
    }

    @Test
    fun aDragOnTheTemperatureDialIsWrittenWhenTheUnitIsTappedAgain() {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        controller.tap(device.nfcIntent())

        drag(activity.findViewById(R.id.temperature_control), 30.0)
        DisplayFixture.settle()
        val setpoint = model.buildConfiguration!!.getPropertyValueByName("TemperatureSetpoint")
        assertEquals(true, model.hasSetpointChanges)
        assertEquals(View.VISIBLE, visibility(R.id.layout_apply_changes_bubble))

        tapAgain()

        val written = setpoint.toString().replace(".", "").toInt()
        assertArrayEquals(byteArrayOf((written shr 8).toByte(), written.toByte()), device.eeprom().copyOfRange(18, 20))
        assertEquals(false, model.hasSetpointChanges)
        assertEquals(View.INVISIBLE, visibility(R.id.layout_apply_changes_bubble))
    }

    @Test
    fun ecoSelectedIsWrittenWhenTheUnitIsTappedAgain() {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        controller.tap(device.nfcIntent())
        assertEquals(View.VISIBLE, visibility(R.id.layout_eco_boost_drawer))

        activity.findViewById<View>(R.id.eco_button).performClick()
        DisplayFixture.settle()
        assertEquals(View.VISIBLE, visibility(R.id.layout_apply_changes_bubble))

        tapAgain()

        assertEquals(2.toByte(), device.eeprom()[21])
        assertEquals(DisplayUiModel.OperationMode.ECO, model.operationModeFromValue)
        assertEquals(false, model.isOperationModeChanged())
    }
}
