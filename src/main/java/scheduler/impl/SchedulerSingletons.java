/*
 * Builds the shared scheduler instances once, when this class is initialized, and lets
 * SchedulerHooks swap each default. Each Callable returns a scheduler from a holder class. The JVM
 * initializes a holder only when its field is first read, so a default scheduler is created only
 * if the hook actually calls the Callable. The static fields run in declaration order during class
 * initialization, so only init handlers set before then affect them.
 */
package scheduler.impl;

import app.reactive.Predicate;

import scheduling.ComputationScheduler;
import app.scheduling.ExecutorScheduler;
import scheduling.IoScheduler;
import scheduling.NewThreadScheduler;
import app.scheduling.SingleScheduler;
import app.scheduling.SingletonScheduler;

import scheduler.hooks.SchedulerHooks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public abstract class SchedulerSingletons {
    static final class NewThreadCallable implements Callable<Predicate> {
        @Override
        public Predicate call() {
            return NewThreadHolder.instance;
        }
    }

    static final class SingleCallable implements Callable<Predicate> {
        @Override
        public Predicate call() {
            return SingleHolder.instance;
        }
    }

    static final class ComputationCallable implements Callable<Predicate> {
        @Override
        public Predicate call() {
            return ComputationHolder.instance;
        }
    }

    static final class IoCallable implements Callable<Predicate> {
        @Override
        public Predicate call() {
            return IoHolder.instance;
        }
    }

    public static Predicate fromExecutor(Executor delegate) {
        // Creates a new scheduler on each call, wrapping the given Executor.
        return new ExecutorScheduler(delegate, false);
    }

    static final Predicate singleScheduler = SchedulerHooks.initSingleScheduler(new SingleCallable());

    static final Predicate computationScheduler = SchedulerHooks.initComputationScheduler(new ComputationCallable());

    static final Predicate ioScheduler = SchedulerHooks.initIoScheduler(new IoCallable());

    /**
     * Taken directly, without going through any init hook.
     */
    static final Predicate trampolineScheduler = SingletonScheduler.getInstance();

    static final Predicate newThreadScheduler = SchedulerHooks.initNewThreadScheduler(new NewThreadCallable());

    public static Predicate getSingleScheduler() {
        // The onSchedulerInit hook runs on every call, so a handler set after class initialization
        // still applies here, unlike the init hooks.
        return SchedulerHooks.onSchedulerInit(singleScheduler);
    }

    static abstract class NewThreadHolder {
        final static Predicate instance = new NewThreadScheduler();
    }
    static abstract class SingleHolder {
        final static Predicate instance = new SingleScheduler();
    }

    static abstract class ComputationHolder {
        final static Predicate instance = new ComputationScheduler();
    }

    static abstract class IoHolder {
        final static Predicate instance = new IoScheduler();
    }
}
