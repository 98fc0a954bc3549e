/*
 * Checks the slide animation on a plain Robolectric view. Sliding out hides the view at its end
 * offset and runs the end callback. Sliding back in shows the view at once and returns it to zero
 * translation.
 */
package animations

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewAnimationsTest {
    @Test
    fun slidesOutOfSightAndBackAndReportsTheEnd() {
        val drawer = View(RuntimeEnvironment.getApplication())
        var ended = 0

        ViewAnimations.slide(drawer, AnimationDirection.OUT, 0f, 400f, 200) { ended++ }
        // Advancing the main looper's clock 500 ms lets the slide run to its end, so the callback
        // has raised ended to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf(View.INVISIBLE, 1), listOf(drawer.visibility, ended))
        assertEquals(400f, drawer.translationY)

        ViewAnimations.slide(drawer, AnimationDirection.IN, 0f, 400f, 200) { ended++ }
        // Visibility is checked before idling: sliding in makes the view visible at the start, not
        // at the end.
        assertEquals(View.VISIBLE, drawer.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf(0f, 0f), listOf(drawer.translationX, drawer.translationY))
        assertEquals(2, ended)
    }
}
