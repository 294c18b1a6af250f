/*
 * Stream holding a source, a listener and an enabled flag, all final and set once by the
 * constructor.
 */
package app.result;

import K0.k_2;
import M0.c_2;

public final class ConditionalResult extends BaseResult {

    final c_2 listener;
    final boolean enabled;

    public ConditionalResult(k_2 source, c_2 listener, boolean enabled) {
        super(source);
        this.listener = listener;
        this.enabled = enabled;
    }
}
