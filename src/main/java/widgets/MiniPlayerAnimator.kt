package widgets

import android.animation.ValueAnimator
import android.view.View
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams

/** The main screen's small animations: the mini player's height, and buttons sliding in and out. */
object MiniPlayerAnimator {
    private const val DURATION = 250L

    /** Grows [view] from no height to [height] while fading it in. */
    fun animateHeight(view: View, height: Int) {
        ValueAnimator.ofInt(0, height).setDuration(DURATION).apply {
            addUpdateListener {
                view.updateLayoutParams { this.height = it.animatedValue as Int }
                view.alpha = it.animatedFraction
            }
        }.start()
    }

    /** Shows [view] and slides it up into place. */
    fun animateIn(view: View) {
        view.isVisible = true
        view.animate().translationY(0f).alpha(1f).setDuration(DURATION).start()
    }

    /** Slides [view] down out of sight, then hides it. */
    fun animateOut(view: View) {
        view.animate().translationY(view.translationY + view.height).alpha(0f).setDuration(DURATION)
            .withEndAction { view.isVisible = false }.start()
    }
}
