/*
 * Builds stream pipelines fluently, where each operator checks its arguments, wraps this stream in
 * a new operator object and passes that through SchedulerHooks.onSingleAssembly. The receiving
 * stream is never changed; each call returns a new Stream layered on top of it. The map and
 * observeOn shortcuts fill in defaults and delegate to their fuller forms.
 */
package app.reactive;

import app.function.Mapper;
import app.result.ConditionalResult;
import app.result.IndexedResult;
import app.result.ListResult;
import app.result.SingleResult;
import app.result.SourceResult;
import rx.util.Preconditions;
import scheduler.hooks.SchedulerHooks;

public abstract class Stream implements StreamSource
{
    public Stream()
    {
    }

    /**
     * The default buffer size comes from BufferDefaults and is used by observeOn.
     */
    public static int bufferSize()
    {
        return BufferDefaults.bufferSize();
    }

    public static Stream create(StreamOnSubscribe source)
    {
        Preconditions.requireNonNull(source, "source is null");
        return SchedulerHooks.onSingleAssembly(new SourceResult(source));
    }

    /**
     * Same as mapDelayError with delayErrors set to false.
     */
    public final Stream map(Mapper mapper)
    {
        return this.mapDelayError(mapper, false);
    }

    public final Stream mapDelayError(Mapper mapper, boolean delayErrors)
    {
        Preconditions.requireNonNull(mapper, "mapper is null");
        return SchedulerHooks.onSingleAssembly(new ConditionalResult(this, mapper, delayErrors));
    }

    /**
     * Uses delayErrors false and the default bufferSize().
     */
    public final Stream observeOn(Scheduler scheduler)
    {
        return this.observeOnBuffered(scheduler, false, bufferSize());
    }

    /**
     * bufferSize must be positive, so zero or a negative value is rejected before wrapping.
     */
    public final Stream observeOnBuffered(Scheduler scheduler, boolean delayErrors, int bufferSize)
    {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        Preconditions.requirePositive(bufferSize, "bufferSize");
        return SchedulerHooks.onSingleAssembly(new IndexedResult(this, scheduler, delayErrors, bufferSize));
    }

    /**
     * Wraps this stream in SingleResult bound to the given scheduler.
     */
    public final Stream subscribeOn(Scheduler scheduler)
    {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        return SchedulerHooks.onSingleAssembly(new SingleResult(this, scheduler));
    }

    /**
     * Wraps this stream in ListResult bound to the given scheduler.
     */
    public final Stream unsubscribeOn(Scheduler scheduler)
    {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        return SchedulerHooks.onSingleAssembly(new ListResult(this, scheduler));
    }
}
