/*
 * Base for operators with one upstream Observable, which the constructor requires to be non-null.
 */
package rx.operators;

import app.reactive.Observable;

import rx.util.Preconditions;

abstract class SourceOperator extends Observable {

    /** The source consumable sequence. */
    protected final Observable source;

    SourceOperator(Observable source) {
        this.source = (Observable) Preconditions.requireNonNull(source, "source is null");
    }
}
