/*
 * Holds an upstream source with a retry condition, a retryAll flag and a count; only the source is
 * null-checked.
 */
package rx.operators;

import app.reactive.Observable;
import app.reactive.Predicate;

public final class RetryOperator extends SourceOperator {
    final Predicate condition;
    final boolean retryAll;
    final int times;

    public RetryOperator(Observable source, Predicate condition, boolean retryAll, int times) {
        super(source);
        this.condition = condition;
        this.retryAll = retryAll;
        this.times = times;
    }
}
