package utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/** Animations of a view's own size. */
object ViewAnimations {
    /** Shrinks the view's height to nothing, then hides it (GONE). */
    @JvmStatic
    fun collapse(view: View) {
        val startHeight = view.measuredHeight
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                if (interpolatedTime >= 1f) {
                    view.visibility = View.GONE
                } else {
                    view.layoutParams.height = startHeight - (startHeight * interpolatedTime).toInt()
                    view.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean = true
        }
        animation.duration = 200
        view.startAnimation(animation)
    }
}
