/*
 * Runs a two-argument block directly in the caller's thread with a receiver and a
 * continuation-like argument, and turns its return value or thrown error into a result.
 */
package app.coroutines

import X0.k_2
import X0.l_2
import b1.d
import c1.b_2
import kotlin.coroutines.jvm.internal.h_2
import kotlinx.coroutines.internal.u_2
import kotlinx.coroutines.internal.z_2
import r1.n0_2
import r1.t_2

internal object CoroutineIntrinsics {
    @JvmStatic
    public fun startCoroutineUndispatched(block: (Any?, d<Any?>) -> Any?, receiver: Any?, completion: d<Any?>) {
        val actualCompletion = h_2.a(completion)
        val result = try {
            val context = completion.context
            // The value z_2.c returns is handed back to z_2.a in the finally block, so it is
            // restored even when block throws.
            val oldValue = z_2.c(context, null)
            try {
                block.invoke(receiver, actualCompletion)
            } finally {
                z_2.a(context, oldValue)
            }
        } catch (e: Throwable) {
            actualCompletion.resumeWith(k_2.a(l_2.a(e)))
            return
        }
        // When block returned the value of b_2.c(), completion is not resumed here.
        if (result !== b_2.c()) actualCompletion.resumeWith(k_2.a(result))
    }

    @JvmStatic
    public fun startUndispatchedOrReturn(scope: u_2<Any?>, receiver: Any?, block: (Any?, d<Any?>) -> Any?): Any? {
        val result = try {
            block.invoke(receiver, scope)
        } catch (e: Throwable) {
            t_2(e)
        }
        return if (result === b_2.c()) {
            b_2.c()
        } else {
            val state = scope.P(result)
            if (state === n0_2.b) b_2.c() else if (state is t_2) throw state.a else n0_2.h(state)
        }
    }
}
