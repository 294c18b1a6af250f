/*
 * Holds an ObservableSource together with an OverflowStrategy; neither is null-checked.
 */
package rx.operators;

import app.reactive.Observable;
import app.reactive.ObservableSource;
import app.reactive.OverflowStrategy;

public final class PairOperator extends Observable {
    final ObservableSource first;
    final OverflowStrategy second;

    public PairOperator(ObservableSource first, OverflowStrategy second) {
        this.first = first;
        this.second = second;
    }
}
