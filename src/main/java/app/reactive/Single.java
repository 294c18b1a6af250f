/*
 * create checks that the source is not null, wraps it in SourceWrapper, and returns whatever the
 * flowable assembly hook gives back.
 */
package app.reactive;

import rx.util.Preconditions;
import app.wrappers.SourceWrapper;
import scheduler.hooks.SchedulerHooks;

public abstract class Single
{
    public Single()
    {
    }

    public static Single create(SingleOnSubscribe source)
    {
        Preconditions.requireNonNull(source, "source is null");
        return SchedulerHooks.onFlowableAssembly(new SourceWrapper(source));
    }
}
