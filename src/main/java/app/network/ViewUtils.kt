package app.network

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animations of views: a view's width going to a new one, and a view sliding in from the side.
 */
object ViewUtils {

    /**
     * Takes the view from its width to width (pixels). A layout size (WRAP_CONTENT,
     * MATCH_PARENT) is set as it is, at once.
     */
    class WidthAnimation(private val view: View, private val width: Int) : Animation() {
        private val startWidth = view.width

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val params = view.layoutParams
            params.width = if (width < 0) width else startWidth + ((width - startWidth) * interpolatedTime).toInt()
            view.layoutParams = params
        }
    }

    /**
     * Moves the view in from offset pixels to its right to its place.
     */
    class SlideInAnimation(private val view: View, private val offset: Int) : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            t.matrix.setTranslate(offset * (1 - interpolatedTime), 0f)
        }
    }
}
