/*
 * Wraps a Callable in ForwardingCallable and passes it through the observable assembly hook. A
 * null callable is rejected with "callable is null".
 */
package app.reactive;

import app.concurrent.ForwardingCallable;
import rx.util.Preconditions;
import java.util.concurrent.Callable;
import scheduler.hooks.SchedulerHooks;

public abstract class CallableSingle implements ValueSource
{
    public CallableSingle()
    {
    }

    public static CallableSingle fromCallable(Callable callable)
    {
        Preconditions.requireNonNull(callable, "callable is null");
        return SchedulerHooks.onObservableAssembly(new ForwardingCallable(callable));
    }
}
