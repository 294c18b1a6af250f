/*
 * One-shot pre-draw hook that scrolls wbPageScrollView horizontally, either to the target view's
 * left edge or to a saved x offset. It then unregisters itself so it runs only once.
 */
package com.garlevan.android.tikapp.activities

import android.view.View
import android.view.ViewTreeObserver

class ScrollOnPreDrawListener(val scrollToTarget:Boolean, val activity:NorlarixActivity,val target:View?,val targetScrollX:Int) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        if (scrollToTarget) {
            // target must be non-null whenever scrollToTarget is true; `!!` throws otherwise.
            activity.wbPageScrollView.scrollTo(target!!.left, 0)
        } else {
            activity.wbPageScrollView.scrollTo(targetScrollX, 0)
        }
        activity.wbPageScrollView.viewTreeObserver.removeOnPreDrawListener(this)
        // Returning false cancels the current draw, so the frame is redrawn with the new scroll
        // position.
        return false

    }

}
