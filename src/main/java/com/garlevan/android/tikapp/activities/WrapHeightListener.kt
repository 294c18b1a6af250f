/*
 * Animator listener for the logo expand animation. When it ends, the logo's layout height changes
 * from the last animated pixel value to WRAP_CONTENT, so later content changes can resize it;
 * other events are ignored.
 */
package com.garlevan.android.tikapp.activities

import android.animation.Animator
import android.view.ViewGroup

class WrapHeightListener(val activity: MainActivity) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        // logoView must exist on the activity; `!!` throws if it is null.
        activity.logoView!!.let { logo ->
            val params = logo.layoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationStart(animation: Animator) {

    }

}
