/*
 * Sets the tab container's top margin to 0 on every frame, whatever the interpolatedTime. The
 * margin therefore drops at once, undoing MarginSlideAnimation when the header collapses.
 */
package com.garlevan.android.tikapp.activities

import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class ResetMarginAnimation(val activity: MainActivity) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val tabParams = activity.tabContainer!!.layoutParams as ViewGroup.MarginLayoutParams
        tabParams.let {
            it.topMargin=0
            activity.tabContainer!!.layoutParams = it
        }
    }
}
