/*
 * Checks how ValueRange maps dial angles to set values and back, reading the results from the
 * callbacks that snapAngle and angleForValue hand them to.
 */
package range

import org.junit.Assert.assertEquals
import org.junit.Test

class ValueRangeTest {
    private fun snap(range: ValueRange, angle: Int): Triple<Int, Int, Int> {
        var result: Triple<Int, Int, Int>? = null
        range.snapAngle(angle) { a, selected, total -> result = Triple(a, selected, total) }
        return result!!
    }

    private fun angleOf(range: ValueRange, value: Float): List<Int> {
        var result: List<Int>? = null
        range.angleForValue(value) { angle, base, numerator, denominator -> result = listOf(angle, base, numerator, denominator) }
        return result!!
    }

    @Test
    fun snapsToTheNearestStepWithinTheLimits() {
        val range = ValueRange(210, 10, 6, 5, 15, true) // 18.0 .. 24.0 in 0.5 steps
        assertEquals(90, range.getOffset())
        // Steps are 15 degrees apart, so 127.5 lies halfway between 120 and 135: 128 snaps up and
        // 127 down, while -3 and 183 are held at the ends 0 and 180.
        assertEquals(Triple(135, 225, 10), snap(range, 128))
        assertEquals(Triple(120, 220, 10), snap(range, 127))
        assertEquals(Triple(0, 180, 10), snap(range, -3))
        assertEquals(Triple(180, 240, 10), snap(range, 183))
    }

    @Test
    fun relativeSetpointsSpreadAroundZero() {
        val range = ValueRange(0, 10, 6, 5, 15, true)
        assertEquals(Triple(0, -30, 10), snap(range, 0))
        assertEquals(listOf(75, -15, -5, 10), angleOf(range, -0.5f))
    }

    @Test
    fun fahrenheitValuesAreWholeDegrees() {
        val range = ValueRange(700, 10, 6, 10, 15, false) // 64 .. 76 degF in 1 degF steps
        // 70.6 rounds to the whole degree 71, given as 710 over 10, at angle 105.
        assertEquals(listOf(105, 15, 710, 10), angleOf(range, 70.6f))
        // outside the range the dial stops at its end, the value stays
        assertEquals(listOf(180, 90, 800, 10), angleOf(range, 80f))
    }
}
