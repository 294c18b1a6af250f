/*
 * Animator listener that finishes the logo collapse started in PageChangeListener. Once the height
 * animation reaches zero, it hides the logo and version views entirely; start, repeat and cancel
 * callbacks are ignored.
 */
package com.garlevan.android.tikapp.activities

import android.animation.Animator
import android.view.View

class ExtensionCollapseListener(val activity: MainActivity) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {

    }

    /**
     * Both views must already exist on the activity; `!!` throws if either is null.
     */
    override fun onAnimationEnd(animation: Animator) {
        activity.logoView!!.let { logo ->
            logo.visibility = View.GONE
        }
        activity.versionView!!.let { v ->
            v.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationStart(animation: Animator) {

    }

}
