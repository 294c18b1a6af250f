/*
 * Singleton no-op callback for places that require a `() -> Unit`.
 */
package com.garlevan.android.tikapp.activities

object EmptyAction  : () -> Unit {
    override fun invoke() {
    }

}
