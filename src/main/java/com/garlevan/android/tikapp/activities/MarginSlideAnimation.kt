/*
 * Slides the tab container's top margin from 0 toward targetMargin in proportion to
 * interpolatedTime. For example, with a target of 32 at time 0.5 the margin is 16.
 */
package com.garlevan.android.tikapp.activities

import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class MarginSlideAnimation(val activity: MainActivity, val targetMargin: Int) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val tabParams = activity.tabContainer!!.layoutParams as ViewGroup.MarginLayoutParams
        tabParams.let {
            it.topMargin=(targetMargin * interpolatedTime).toInt()
            // Reassigning layoutParams makes the view re-lay itself out, so the new margin shows
            // on this frame.
            activity.tabContainer!!.layoutParams = it
        }
    }
}
