/*
 * create rejects a null action, then wraps it in a RunAction.
 */
package rx.disposable;

import rx.function.Action;
import rx.util.Preconditions;

public abstract class Disposables {

    public static Disposable create( final Action run) {
        Preconditions.requireNonNull(run, "run is null");
        return new RunAction(run);
    }
}
