package app.scheduling;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ThreadFactory implementation that creates named threads using
 * a prefix and incrementing counter.
 * <p>The thread name follows the pattern: {@code prefix-#}.
 * <p>Created threads are always daemon threads.
 *
 */
public final class NamedThreadFactory extends AtomicLong implements ThreadFactory {

    /**
     * The inherited AtomicLong value is the thread counter.
     */
    final String namePrefix;

    final int priority;

    final boolean daemon;

    public NamedThreadFactory(String prefix) {
        this(prefix, Thread.NORM_PRIORITY, false);
    }

    public NamedThreadFactory(String prefix, int priority) {
        this(prefix, priority, false);
    }

    public NamedThreadFactory(String prefix, int priority, boolean daemon) {
        this.namePrefix = prefix;
        this.priority = priority;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter starts at 0, so the first thread is named "prefix-1", for example
        // "RxSingleScheduler-1".
        String name = namePrefix + '-' + incrementAndGet();
        Thread thread;

        // daemon only selects the NamedThread subclass; setDaemon below is applied to every
        // thread.
        if (daemon) {
            thread = new NamedThread(runnable, name);
        } else {
            thread = new Thread(runnable, name);
        }
        thread.setPriority(priority);
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public String toString() {
        return "RxThreadFactory[" + namePrefix + "]";
    }

    static final class NamedThread extends Thread {
        NamedThread(Runnable run, String name) {
            super(run, name);
        }
    }

}
