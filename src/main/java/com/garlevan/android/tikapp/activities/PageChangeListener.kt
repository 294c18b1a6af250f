/*
 * Animates the header area of MainActivity when the pager changes page, and only when `expanded`
 * is false; otherwise every selection is ignored. Page 0 grows the logo from 1 px to its natural
 * height, shows the version view, slides the tab container down and sets the pager height to
 * tabOffset. Pages 1 and 2 hide the keyboard, shrink the logo to 0 and snap the tab margin back.
 * They also set the pager height to tabHeight, and page 1 may refresh loginManaged. Other
 * positions do nothing.
 */
package com.garlevan.android.tikapp.activities

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.viewpager.widget.ViewPager

class PageChangeListener(val expanded: Boolean, val activity: MainActivity) :
    ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        if (!expanded) {
            if (position == 0) {
                // The logo is measured at the parent's exact width with an unspecified height, so
                // measuredHeight gives its full content height even while it is collapsed.
                activity.logoView!!.let { logo ->

                    logo.measure(
                        View.MeasureSpec.makeMeasureSpec((logo.parent as View).width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    // The animation starts at 1 rather than 0, matching the layout height set just
                    // below.
                    val anim = ValueAnimator.ofInt(1, logo.measuredHeight)
                    logo.layoutParams.let { it ->
                        it.height = 1
                        logo.visibility = View.VISIBLE
                        activity.versionView!!.visibility = View.VISIBLE
                        anim.addUpdateListener { valueAnimator ->
                            applyAnimatedHeightAlt(activity, valueAnimator)
                        }
                        // At the end, WrapHeightListener switches the height from the last
                        // animated pixel value to WRAP_CONTENT.
                        anim.addListener(WrapHeightListener(activity))
                        anim.duration = 100L
                        // With OvershootInterpolator the height briefly exceeds measuredHeight
                        // before settling on it.
                        anim.interpolator= OvershootInterpolator()
                        // The dp value is converted to pixels here; for example, 16 dp at density
                        // 2.0 gives a 32 px margin.
                        val target = (MainActivity.paddingDp * MainActivity.density).toInt()
                        val slideAnim = MarginSlideAnimation(activity, target)
                        slideAnim.duration = 100L
                        activity.tabContainer!!.startAnimation(slideAnim)
                        anim.start()
                        val params = activity.view_pager.layoutParams
                        params.height = activity.tabOffset
                        activity.view_pager.layoutParams = params
                    }
                }
            } else if (position == 1 || position == 2) {
                activity.hideKeyboard()
                // The collapse starts from the logo's last measured height. After reaching 0,
                // ExtensionCollapseListener sets the logo and version views to GONE.
                val anim = ValueAnimator.ofInt(activity.logoView!!.measuredHeight, 0)

                anim.let { valueAnimator ->
                    valueAnimator.addUpdateListener { it ->
                        applyAnimatedHeight(activity, it)
                    }
                    valueAnimator.addListener(ExtensionCollapseListener(activity))
                    valueAnimator.duration = 100L
                    valueAnimator.interpolator= DecelerateInterpolator()
                    val slideAnim = ResetMarginAnimation(activity)
                    slideAnim.duration = 100L
                    activity.tabContainer!!.startAnimation(slideAnim)
                    valueAnimator.start()
                    val params = activity.view_pager.layoutParams
                    params.height = activity.tabHeight
                    activity.view_pager.layoutParams = params
                    // Refresh only on page 1, with no open database, an encrypted database and a
                    // non-empty managed tab.
                    if (position==1 && MainActivity.db==null && activity.dbcrypted && !activity.loginManaged.isEmpty()) {
                        activity.loginManaged.updateVisibility()
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Called on every frame of the collapse animation. It writes the animator's current Int
         * value into the logo's layout height and requests a new layout.
         */
        private fun applyAnimatedHeight(
            activity: MainActivity,
            it: android.animation.ValueAnimator
        ) {
            activity.logoView!!.let { logo ->
                logo.layoutParams.height = it.animatedValue as Int
                logo.requestLayout()
            }
        }

        /**
         * Per-frame height update for the expand animation, doing the same write and layout
         * request as applyAnimatedHeight.
         */
        private fun applyAnimatedHeightAlt(
            activity: MainActivity,
            it: android.animation.ValueAnimator
        ) {
            activity.logoView!!.let { logo ->
                 logo.layoutParams.height = it.animatedValue as Int
                 logo.requestLayout()
            }
        }
    }
}
