/*
 * Restarts the controller's scan animation one second after the drawable's animation ends, by
 * posting to the view. A null view means nothing restarts.
 */
package ch.evvarix.display.ui.activities

import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.widget.ImageView

class AnimationRestartCallback internal constructor(
    private val view: ImageView?,
    private val controller: DisplayUiController
) : Animatable2.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        view?.postDelayed({ controller.scanAnimation?.start() }, 1000)
    }
}
