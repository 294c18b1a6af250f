package com.garlevan.android.tikapp.utils

import android.app.PendingIntent
import android.os.Build

/**
 * Limits are exposed through the companion, so callers use SizeLimits.getMaxBytes() without an
 * instance.
 */
abstract class SizeLimits {

    companion object SizeLimitsHolder {
        /**
         * 1024 * 1024 * 64 = 67,108,864 bytes (64 MiB), recomputed on each call.
         */
        fun getMaxBytes() : Int = 1024*1024*64

        /**
         * The flags every PendingIntent of the app carries: immutable where the system knows the
         * flag (API 23 on), which Android 12 requires.
         */
        fun pendingIntentFlags() : Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
    }
}
