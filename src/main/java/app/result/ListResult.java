/*
 * Stream pairing a source with a target, both final after construction.
 */
package app.result;

import K0.k_2;
import K0.l_2;

public final class ListResult extends BaseResult {

    final l_2 target;

    public ListResult(k_2 source, l_2 target) {
        super(source);
        this.target = target;
    }
}
