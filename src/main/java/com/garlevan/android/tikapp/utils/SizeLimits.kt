package com.garlevan.android.tikapp.utils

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
    }
}
