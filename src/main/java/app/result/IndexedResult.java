/*
 * Stream holding a source, target, enabled flag and int index, all final, set once, and readable
 * only within this package.
 */
package app.result;

import K0.k_2;
import K0.l_2;

public final class IndexedResult extends BaseResult {

    final l_2 target;
    final boolean enabled;
    final int index;

    public IndexedResult(k_2 source, l_2 target, boolean enabled, int index) {
        super(source);
        this.target = target;
        this.enabled = enabled;
        this.index = index;
    }
}
