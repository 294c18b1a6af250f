/*
 * apply casts the stored object to Action and runs it; any Throwable is rethrown through
 * ExceptionUtils.propagate.
 */
package rx.disposable;

import rx.function.Action;
import rx.internal.ExceptionUtils;

final class RunAction extends BaseAction {

    RunAction(Action run) {
        super(run);
    }


    @Override
    protected void apply(Object o) {
        runSafely((Action) o);
    }

    protected void runSafely(Action o)  {

        try {
            o.run();
        } catch (Throwable ex) {
            throw ExceptionUtils.propagate(ex);
        }
    }
}
