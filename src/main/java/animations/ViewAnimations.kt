/*
 * Animates Android views through their ViewPropertyAnimator: a slide by translation, fades by
 * alpha, and an instant show and hide. Each animating method first cancels what the view's
 * animator is running, so a later call takes over from an earlier one. End listeners are cleared
 * once they have run.
 */
package animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

object ViewAnimations {
    /**
     * Duration in milliseconds of fadeIn and fadeOut.
     */
    private const val FADE_MS = 300L

    /**
     * Slides [view] in from, or out to, the offset ([offsetX], [offsetY]) from its place;
     * it is visible while in and invisible once out. [onEnd] runs when the slide has finished.
     */
    fun slide(view: View, direction: AnimationDirection, offsetX: Float, offsetY: Float, durationMs: Long, onEnd: (() -> Unit)? = null) {
        view.animate().cancel()
        // An IN slide starts at the offset, so the view is moved there and made visible before it
        // travels back to its place.
        if (direction == AnimationDirection.IN) {
            view.translationX = offsetX
            view.translationY = offsetY
            view.visibility = View.VISIBLE
        }
        // The fraction of the offset the slide ends at: 0 returns the view to its place for IN,
        // and 1 leaves it at the offset for OUT. For example, offsetX 200 ends at translationX 0
        // or 200.
        val target = if (direction == AnimationDirection.IN) 0f else 1f
        view.animate()
            .translationX(offsetX * target)
            .translationY(offsetY * target)
            .setDuration(durationMs)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The animator keeps its listener for later animations, so the listener is
                    // removed here to stop this end handling from running again.
                    view.animate().setListener(null)
                    if (direction == AnimationDirection.OUT) view.visibility = View.INVISIBLE
                    onEnd?.invoke()
                }
            })
            .start()
    }

    /**
     * Alpha is reset because fadeOut may have left it at 0.
     */
    fun show(view: View) {
        view.alpha = 1f
        view.visibility = View.VISIBLE
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun fadeIn(view: View) {
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        // setListener(null) drops a listener left by fadeOut or slide, which would otherwise hide
        // the view when this fade ends.
        view.animate().alpha(1f).setDuration(FADE_MS).setListener(null).start()
    }

    fun fadeOut(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(FADE_MS).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.animate().setListener(null)
                view.visibility = View.INVISIBLE
            }
        }).start()
    }
}
