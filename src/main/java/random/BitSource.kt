package random

import java.io.Serializable

/**
 * Stream of random bits.
 */
abstract class BitSource() {
    /**
     * Generates the next 32 bits.
     *
     * @return The 32 generated bits.
     */
    abstract fun nextBits(): Int

    /**
     * Default public implementation.
     */
    companion object DefaultImpl : BitSource(), Serializable {
        /**
         * The default instance.
         */
        val defaultInstance: BitSource = app.suppress.PlatformSupport.instance.defaultBitSource()

        /**
         * Calling nextBits on the companion forwards every request to defaultInstance, so
         * BitSource itself works as a ready source.
         */
        override fun nextBits(): Int {
            return defaultInstance.nextBits()
        }
    }
}
