/*
 * Stream storing a source and a target; neither changes after the constructor runs.
 */
package app.result;

import K0.k_2;
import K0.l_2;

public final class SingleResult extends BaseResult {

    final l_2 target;

    public SingleResult(k_2 source, l_2 target) {
        super(source);
        this.target = target;
    }
}
