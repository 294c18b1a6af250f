/*
 * Makes a SurfaceView keep the aspect ratio given to setSize by growing past one measured bound,
 * never shrinking. setSize stores the ratio, fixes the surface buffer size and requests layout so
 * that onMeasure runs again. Until setSize is called the ratio is zero, and the view takes the
 * spec sizes unchanged.
 */
package com.garlevan.android.tikapp.modules.advanced.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView
import kotlin.math.roundToInt

class AutoFitSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : SurfaceView(context, attrs, defStyle) {
    private var aspectRatio = 0f

    fun setSize(width: Int, height: Int) {
        // Zero is rejected as well as negative sizes, which keeps the division below from dividing
        // by zero.
        require(!(width <= 0 || height <= 0)) { "Size cannot be negative" }
        aspectRatio = width.toFloat() / height.toFloat()
        holder.setFixedSize(width, height)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        var ratio = aspectRatio
        var newWidth: Int
        var newHeight: Int
        if (ratio == 0f) {
            setMeasuredDimension(width, height)
            return
        }

        var isLandscape = width > height
        // In portrait the stored ratio is inverted, so a 640x480 size (1.333) becomes 0.75 for a
        // 1080x1920 view.
        if (!isLandscape)
            ratio = 1 / ratio

        // The result covers the spec in both axes: 1080x1920 with ratio 0.75 gives 1080 < 1440, so
        // the view is measured 1440x1920.
        if (width < height * ratio) {
            newWidth = (height * ratio).roundToInt()
            newHeight = height
        } else {
            newWidth = width
            newHeight = (width / ratio).roundToInt()
        }
        Log.d(TAG, "Measured dimensions set: $newWidth x $newHeight")
        setMeasuredDimension(newWidth, newHeight)
    }

    companion object {
        private val TAG = AutoFitSurfaceView::class.java.simpleName
    }
}
