package app.scheduling;

import app.reactive.Predicate;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleScheduler extends Predicate {

    /**
     * Created and shut down at class initialization, and never used afterwards.
     */
    static final ScheduledExecutorService unusedExecutor = Executors.newScheduledThreadPool(0);
    static final NamedThreadFactory defaultThreadFactory;

    final ThreadFactory threadFactory;
    final AtomicReference<ScheduledExecutorService> scheduler = new AtomicReference<ScheduledExecutorService>();

    public SingleScheduler() {
        this(defaultThreadFactory);
    }

    public SingleScheduler(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
        // The executor is created eagerly, one per instance, and registered for purging.
        this.scheduler.lazySet(createExecutor(threadFactory));
    }

    static ScheduledExecutorService createExecutor(ThreadFactory threadFactory) {
        return SchedulerPools.newScheduledExecutor(threadFactory);
    }

    static {
        unusedExecutor.shutdown();

        // Priority from the rx2.single-priority property, clamped to the valid thread priority range
        int priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, Integer.getInteger("rx2.single-priority", Thread.NORM_PRIORITY)));
        defaultThreadFactory = new NamedThreadFactory("RxSingleScheduler", priority , true);

    }
}
