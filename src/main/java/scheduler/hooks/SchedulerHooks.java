/*
 * Lets optional handlers replace default schedulers and assembled sources before callers use them.
 * Each hook reads a volatile static handler field: when it is null, the input passes through
 * untouched, and otherwise the handler's result is returned. The four init methods take a Callable
 * that makes the default scheduler, so a handler can choose whether to call it at all. They reject
 * a null Callable and a null result, while the other hooks do not check results. Every handler
 * failure is rethrown through ExceptionUtils.propagate.
 */
package scheduler.hooks;

import app.reactive.CallableSingle;
import app.reactive.Observable;
import app.reactive.Predicate;
import app.reactive.Single;
import app.reactive.Stream;

import rx.function.Function;
import rx.util.Preconditions;

import errors.ExceptionUtils;

import java.util.concurrent.Callable;

/**
 * Hooks that let handlers replace schedulers and assembled sources.
 */
public abstract class SchedulerHooks {
    /**
     * Handlers are package-private and volatile, so a value set by one thread is seen by hooks
     * running on others; null means no replacement.
     */
    static volatile Function<Observable, Observable> completableHandler;
    static volatile Function<Stream, Stream> singleAssemblyHandler;
    static volatile Function<CallableSingle, CallableSingle> observableHandler;
    static volatile Function<Single, Single> flowableHandler;

    static volatile Function<Callable<Predicate>, Predicate> singleHandler;
    public static Predicate initSingleScheduler(Callable<Predicate> defaultScheduler) {
        Preconditions.requireNonNull(defaultScheduler, "Scheduler Callable can't be null");
        // Reading the field once into a local keeps the null check and the call on the same
        // handler, even if another thread clears it in between; every hook here follows this
        // pattern.
        Function<Callable<Predicate>, Predicate> f = singleHandler;
        if (f == null) {
            return callDirect(defaultScheduler);
        }
        // With a handler, the Callable itself is passed on, so the default scheduler is built only
        // if the handler calls it.
        return applyCallableHandler(f, defaultScheduler);
    }
    static volatile Function<Callable<Predicate>, Predicate> computationHandler;
    public static Predicate initComputationScheduler(Callable<Predicate> defaultScheduler) {
        Preconditions.requireNonNull(defaultScheduler, "Scheduler Callable can't be null");
        Function<Callable<Predicate>, Predicate> f = computationHandler;
        if (f == null) {
            return callDirect(defaultScheduler);
        }
        return applyCallableHandler(f, defaultScheduler);
    }
    static volatile Function<Callable<Predicate>, Predicate> ioHandler;
    public static Predicate initIoScheduler(Callable<Predicate> defaultScheduler) {
        Preconditions.requireNonNull(defaultScheduler, "Scheduler Callable can't be null");
        Function<Callable<Predicate>, Predicate> f = ioHandler;
        if (f == null) {
            return callDirect(defaultScheduler);
        }
        return applyCallableHandler(f, defaultScheduler);
    }
    static volatile Function<Callable<Predicate>, Predicate> newThreadHandler;
    public static Predicate initNewThreadScheduler(Callable<Predicate> defaultScheduler) {
        Preconditions.requireNonNull(defaultScheduler, "Scheduler Callable can't be null");
        Function<Callable<Predicate>, Predicate> f = newThreadHandler;
        if (f == null) {
            return callDirect(defaultScheduler);
        }
        return applyCallableHandler(f, defaultScheduler);
    }
    /**
     * Runs the default factory. A null result fails the null check inside the try, so that failure
     * and any exception from call() both go through ExceptionUtils.propagate.
     */
    static Predicate callDirect(Callable<Predicate> defaultScheduler) {
        try {
            return (Predicate) Preconditions.requireNonNull(defaultScheduler.call(), "Scheduler Callable result can't be null");
        } catch (Throwable ex) {
            throw ExceptionUtils.propagate(ex);
        }
    }
    static Predicate applyCallableHandler(Function<Callable<Predicate>, Predicate> f, Callable<Predicate> defaultScheduler) {
        return (Predicate) Preconditions.requireNonNull(applyHandler(f, defaultScheduler), "Scheduler Callable result can't be null");
    }

    static volatile Function<Predicate, Predicate> onSchedulerHandler;
    /**
     * Unlike the init methods, this hook does not reject a null returned by the handler.
     */
    public static Predicate onSchedulerInit(Predicate scheduler) {
        Function<Predicate, Predicate> f = onSchedulerHandler;
        if (f == null) {
            return scheduler;
        }
        return (Predicate) applyHandler(f, scheduler);
    }

    public static Observable onCompletableAssembly(Observable source) {
        Function<Observable, Observable> f = completableHandler;
        if (f != null) {
            return (Observable) applyHandler(f, source);
        }
        return source;
    }

    public static CallableSingle onObservableAssembly(CallableSingle source) {
        Function<CallableSingle, CallableSingle> f = observableHandler;
        if (f != null) {
            return (CallableSingle) applyHandler(f, source);
        }
        return source;
    }

    public static Stream onSingleAssembly(Stream source) {
        Function<Stream, Stream> f = singleAssemblyHandler;
        if (f != null) {
            return (Stream) applyHandler(f, source);
        }
        return source;
    }

    /**
     * Shared by all hooks; it takes the raw Function type, so each caller casts the result back to
     * its own type.
     */
    static Object applyHandler(Function f, Object param) {
        try {
            return f.apply(param);
        } catch (Throwable ex) {
            throw ExceptionUtils.propagate(ex);
        }
    }

    public static Single onFlowableAssembly(Single source) {
        Function<Single, Single> f = flowableHandler;
        if (f != null) {
            return (Single) applyHandler(f, source);
        }
        return source;
    }
}
