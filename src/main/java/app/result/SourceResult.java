/*
 * Stream holding one final source directly, without extending BaseResult.
 */
package app.result;

import K0.j_2;
import app.reactive.Stream;

public final class SourceResult extends Stream {

    final j_2 source;

    public SourceResult(j_2 source) {
        super();
        this.source = source;
    }
}
