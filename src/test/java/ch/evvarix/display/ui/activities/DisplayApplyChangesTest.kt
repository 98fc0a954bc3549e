/*
 * Each test writes a room-display profile into the temp folder, taps the fixture's room unit
 * through its NFC intent and makes a change on screen: a dial drag, the eco button, a setpoint in
 * Fahrenheit or the temperature/ventilation switch. For the write tests, tapAgain then pauses,
 * settles and resumes with a fresh tap, and the test checks the unit's EEPROM bytes and the
 * model's pending-change state. After each test the main looper is idled once the activity
 * controller is closed.
 */
package ch.evvarix.display.ui.activities

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import ch.evvarix.display.R
import ch.evvarix.display.ui.activities.DisplayFixture.tap
import ch.evvarix.display.view.dial.DialView
import org.junit.Assert.assertEquals
import ch.evvarix.display.application.DisplayApplication
import ch.evvarix.nfcapp.profile.Unit
import java.math.BigDecimal
import org.junit.Assert.assertArrayEquals
import org.junit.After
import org.junit.Rule
import android.os.Looper
import org.robolectric.Shadows.shadowOf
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

    // as in DisplayControlsTest: Compose's static main dispatcher must run what closing queues
    @After
    fun close() {
        controller.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    /** The unit taken away and tapped again: the cyclic reads stop with the pause that the NFC intent brings. */
    private fun tapAgain() {
        controller.pause()
        DisplayFixture.settle()
        controller.resume().tap(device.nfcIntent())
    }

    /** Presses the dial at its top and drags along its ring to [degrees] clockwise. */
    private fun drag(dial: DialView, degrees: Double) {
        // The centre sits height/14 below the middle (that division is on Ints), and the ring's
        // radius is a third of the shorter side; on a 700 by 700 dial: centre 350, 400 and radius
        // about 233.3.
        val cx = dial.width / 2f
        val cy = dial.height / 2f + dial.height / 14
        val r = min(dial.width, dial.height) / 3f
        // Sine gives the x offset and minus cosine the y offset, since screen y grows downwards;
        // at 30° the point is 350+116.7, 400−202.1 on that dial.
        val x = cx + r * sin(Math.toRadians(degrees)).toFloat()
        val y = cy - r * cos(Math.toRadians(degrees)).toFloat()
        for ((action, px, py) in listOf(Triple(MotionEvent.ACTION_DOWN, cx, cy - r), Triple(MotionEvent.ACTION_MOVE, x, y),
                Triple(MotionEvent.ACTION_UP, x, y))) {
            // Down and event times and meta state are 0; each event is recycled once dispatched.
            MotionEvent.obtain(0, 0, action, px, py, 0).also { dial.dispatchTouchEvent(it) }.recycle()
        }
    }

    @Test
    fun aDragOnTheTemperatureDialIsWrittenWhenTheUnitIsTappedAgain() {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        controller.tap(device.nfcIntent())

        drag(activity.findViewById(R.id.temperature_control), 30.0)
        DisplayFixture.settle()
        // Before the second tap the change only waits in the model, with the apply-changes bubble
        // shown.
        assertEquals(true, model.hasSetpointChanges)
        assertEquals(View.VISIBLE, visibility(R.id.layout_apply_changes_bubble))

        tapAgain()

        // dialled from 23.0 up to 23.5 °C, which the device holds in hundredths: 2350
        assertArrayEquals(byteArrayOf(0x09, 0x2E), device.eeprom().copyOfRange(18, 20))
        assertEquals(false, model.hasSetpointChanges)
        // After the write nothing is pending, and the bubble is hidden as INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.layout_apply_changes_bubble))
    }

    @Test
    fun ecoSelectedIsWrittenWhenTheUnitIsTappedAgain() {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        controller.tap(device.nfcIntent())
        // The eco/boost drawer is shown after the first read, so the eco button can be clicked.
        assertEquals(View.VISIBLE, visibility(R.id.layout_eco_boost_drawer))

        activity.findViewById<View>(R.id.eco_button).performClick()
        DisplayFixture.settle()
        assertEquals(View.VISIBLE, visibility(R.id.layout_apply_changes_bubble))

        tapAgain()

        // Eco is written into EEPROM byte 21 as 2, and the model then reads ECO back from the
        // value with no change pending.
        assertEquals(2.toByte(), device.eeprom()[21])
        assertEquals(DisplayUiModel.OperationMode.ECO, model.operationModeFromValue)
        assertEquals(false, model.isOperationModeChanged())
    }

    @Test
    fun aSetpointChosenInFahrenheitIsShownAndWrittenInTheUnitsOfEach() {
        (activity.application as DisplayApplication).component.provideDisplayAppPreferences()
            .setUnit(Unit.Category.TEMPERATURE, Unit.DEGREE_FAHRENHEIT)
        DisplayFixture.addRoomDisplayProfile(temp.root)
        controller.tap(device.nfcIntent())
        // The unit preference was set before the first tap, so the setpoint is shown in Fahrenheit
        // from the first read on.
        assertEquals("73.0", model.setpointValue.toString())

        // Set on the model directly, without a dial drag.
        model.setTemperatureSetpoint(BigDecimal(75))
        tapAgain()

        // The device still holds Celsius hundredths: 75 °F is (75−32)×5/9 = 23.888… °C, written as
        // 2389 = 0x0955.
        assertArrayEquals(byteArrayOf(0x09, 0x55), device.eeprom().copyOfRange(18, 20))
    }

    @Test
    fun theSwitchOfAUnitInVentilationModeTurnsTheTemperatureDialIntoTheVentilationDial() {
        // The EEPROM is changed before the first tap, so the first read already sees it.
        device.eeprom(22, 1)
        DisplayFixture.addRoomDisplayProfile(temp.root)
        controller.tap(device.nfcIntent())
        assertEquals(View.VISIBLE, visibility(R.id.temp_vent_switch))
        assertEquals(View.VISIBLE, visibility(R.id.temperature_control))

        // The switch is a Compose view; its first child is the Compose root, whose semantics tree
        // is reached through ViewRootForTest.
        val switch = activity.findViewById<ViewGroup>(R.id.temp_vent_switch).getChildAt(0) as ViewRootForTest
        // Invokes the click action of the first merged semantics node that has one, as a tap on
        // the switch would.
        switch.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        DisplayFixture.settle()

        assertEquals(View.VISIBLE, visibility(R.id.ventilation_control))
        // The temperature dial is GONE, not just hidden.
        assertEquals(View.GONE, visibility(R.id.temperature_control))
    }
}
