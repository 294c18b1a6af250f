/*
 * Holds an upstream source with a predicate; only the source is null-checked.
 */
package rx.operators;

import app.reactive.Observable;
import app.reactive.Predicate;

public final class TakeWhileOperator extends SourceOperator {
    final Predicate predicate;

    public TakeWhileOperator(Observable source, Predicate predicate) {
        super(source);
        this.predicate = predicate;
    }
}
