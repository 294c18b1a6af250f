/*
 * Holds an upstream source with a mapper, a delayErrors flag and a buffer size; only the source is
 * null-checked.
 */
package rx.operators;

import app.reactive.Observable;

import rx.function.Function;

public final class MapOperator extends SourceOperator {
    final Function mapper;
    final boolean delayErrors;
    final int bufferSize;

    public MapOperator(Observable source, Function mapper, boolean delayErrors, int bufferSize) {
        super(source);
        this.mapper = mapper;
        this.delayErrors = delayErrors;
        this.bufferSize = bufferSize;
    }
}
