package app.scheduling;

import app.reactive.Predicate;
import rx.disposable.Disposable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public abstract class AbstractScheduledWorker extends Predicate.Worker implements Disposable {

    private final ScheduledExecutorService executorService;
    volatile boolean disposed;

    public AbstractScheduledWorker(ThreadFactory threadFactory) {
        // Each worker owns its executor, which is registered for periodic purging when that is
        // enabled.
        this.executorService = SchedulerPools.newScheduledExecutor(threadFactory);
    }

    @Override
    public void dispose() {
        // After the first call the volatile flag makes later dispose calls return without touching
        // the executor.
        if (!disposed) {
            disposed = true;
            executorService.shutdownNow();
        }
    }

}
