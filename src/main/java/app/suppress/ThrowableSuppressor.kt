/*
 * Adds a suppressed exception by invoking, through reflection, a public Throwable method named
 * addSuppressed that is picked with h_2.a0 over its parameter types. If no such method is found,
 * the call does nothing.
 */
package app.suppress

import Y0.h_2
import random.b_2
import random.c_2

internal open class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Each read builds a new b_2.
     */
    open val bitSource: c_2
        get() = b_2()

    // Looked up by reflection for runtimes that may lack Throwable.addSuppressed
    private class ThrowableMethods {
        companion object {
            val instance = ThrowableMethods()
            val addSuppressedMethod = Throwable::class.java.methods.find {
                it.name == "addSuppressed" && h_2.a0(it.parameterTypes) == Throwable::class.java
            }
            val getSuppressedMethod = Throwable::class.java.methods.find { it.name == "getSuppressed" }
        }
    }
}
