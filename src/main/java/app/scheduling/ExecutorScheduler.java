package app.scheduling;

import app.reactive.Predicate;
import scheduler.impl.SchedulerSingletons;

import java.util.concurrent.Executor;

/**
 * Wraps an Executor and implements the Scheduler API.
 */
public final class ExecutorScheduler extends Predicate {

    final Executor executor;

    final boolean ordered;

    /**
     * Shared scheduler obtained once from SchedulerSingletons when this class initializes.
     */
    static final Predicate defaultWorker = SchedulerSingletons.getSingleScheduler();

    public ExecutorScheduler(Executor executor, boolean ordered) {
        this.executor = executor;
        this.ordered = ordered;
    }
}
