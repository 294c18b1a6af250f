/*
 * Adds one throwable to another as suppressed. It calls Throwable.addSuppressed directly when the
 * SDK level is at least 19 or unknown, and otherwise falls back to the parent class.
 */
package app.compat

import app.suppress.ThrowableSuppressor

internal open class SdkSuppressor : ThrowableSuppressor() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        when {
            isSdkAtLeast(19) -> cause.addSuppressed(exception)
            else -> super.addSuppressed(cause, exception)
        }
    }

    private class SdkVersion {
        companion object {
            val instance = SdkVersion()
            /**
             * If reflection fails or the value is not positive, sdkInt is null, and isSdkAtLeast
             * treats that as new enough.
             */
            val sdkInt = try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (ignored: Throwable) {
                null
            }?.takeUnless { it <= 0 }
        }
    }

    // An unknown SDK level counts as new enough
    private fun isSdkAtLeast(sdkLevel: Int): Boolean = SdkVersion.sdkInt == null || SdkVersion.sdkInt >= sdkLevel
}
