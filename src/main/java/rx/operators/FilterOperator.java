/*
 * Holds an upstream source with a predicate and an exclusive flag; the base constructor rejects a
 * null source.
 */
package rx.operators;

import app.reactive.Observable;
import app.reactive.Predicate;

public final class FilterOperator extends SourceOperator {
    final Predicate predicate;
    final boolean exclusive;

    public FilterOperator(Observable source, Predicate predicate, boolean exclusive) {
        super(source);
        this.predicate = predicate;
        this.exclusive = exclusive;
    }
}
