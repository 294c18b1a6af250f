package app.scheduling;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages/purges ScheduledExecutorService instances used across all Schedulers.
 *
 */
public abstract class SchedulerPools {

    /** Holds the executor that runs the periodic purge task. */
    static final AtomicReference<ScheduledExecutorService> purgeService = new AtomicReference<ScheduledExecutorService>();

    /** Tracks the scheduled executors. */
    static final Map<ScheduledThreadPoolExecutor, Object> purgeRegistry = new ConcurrentHashMap<ScheduledThreadPoolExecutor, Object>();

    /**
     * Both values are read once from system properties at class initialization and never change
     * afterwards.
     */
    public static final boolean purgeEnabled;
    public static final int purgePeriod;

    static {
        Properties properties = System.getProperties();
        PurgeConfig pc = new PurgeConfig();
        pc.readProperties(properties);

        purgeEnabled = pc.purgeEnabled;
        purgePeriod = pc.purgePeriodSeconds;

        // The purge task starts as soon as this class loads, before any executor is created.
        startPurge();
    }

    /**
     * Creates, registers and returns a ScheduledExecutorService for the given ThreadFactory.
     * @param threadFactory the factory to create the executor if necessary
     * @return the ScheduledExecutorService instance
     */
    public static ScheduledExecutorService newScheduledExecutor(ThreadFactory threadFactory) {
        // One core thread per executor.
        ScheduledExecutorService exec = Executors.newScheduledThreadPool(1, threadFactory);
        registerForPurge(purgeEnabled, exec);
        return exec;
    }

    /**
     * Attempt to start from scratch the purge scheduler task.
     */
    public static void startPurge() {
        schedulePurgeTask(purgeEnabled);
    }

    /**
     * Registers the given executor service for periodic purging if purging is enabled
     * and it is a ScheduledThreadPoolExecutor.
     * @param purgeEnable whether purging is enabled
     * @param exec service to register
     */
    static void registerForPurge(boolean purgeEnable, ScheduledExecutorService exec) {
        // Only ScheduledThreadPoolExecutor offers purge(). The map serves as a concurrent set, and
        // its values are never read.
        if (purgeEnable && exec instanceof ScheduledThreadPoolExecutor) {
            ScheduledThreadPoolExecutor e = (ScheduledThreadPoolExecutor) exec;
            purgeRegistry.put(e, exec);
        }
    }

    static void schedulePurgeTask(boolean purgeEnable) {
        if (purgeEnable) {
            // Compare-and-set loop: only one purge executor is ever installed. A thread that loses
            // the race shuts down the executor it just built.
            for (;;) {
                ScheduledExecutorService curr = purgeService.get();
                if (curr != null) {
                    return;
                }
                ScheduledExecutorService next = Executors.newScheduledThreadPool(1, new NamedThreadFactory("RxSchedulerPurge"));
                if (purgeService.compareAndSet(curr, next)) {
                    PurgeTask purgeTask = new PurgeTask();
                    int purgePeriodL = purgePeriod;
                    // The first run waits a full period. scheduleAtFixedRate needs a positive
                    // period.
                    next.scheduleAtFixedRate(purgeTask, purgePeriodL, purgePeriodL, TimeUnit.SECONDS);
                    return;
                } else {
                    next.shutdownNow();
                }
            }
        }
    }

    /**
     * The task that periodically purges the registered scheduled executors
     * and drops the ones that have been shut down.
     */
    static final class PurgeTask implements Runnable {
        @Override
        public void run() {
            // Iterates over a copy of the keys so entries can be removed during the loop.
            for (ScheduledThreadPoolExecutor e : new ArrayList<ScheduledThreadPoolExecutor>(purgeRegistry.keySet())) {
                if (e.isShutdown()) {
                    // Shut-down executors are dropped so the registry stops referencing them.
                    purgeRegistry.remove(e);
                } else {
                    e.purge();
                }
            }
        }
    }

    /**
     * Parses the purge properties.
     */
    static final class PurgeConfig {
        /** Purge enable flag. */
        boolean purgeEnabled;

        /** Purge period time in seconds. */
        int purgePeriodSeconds;

        /**
         * Read config properties.
         * @param properties properties to read
         */
        void readProperties(Properties properties) {
            // Purging is on unless the property is present and not "true".
            if (properties.containsKey("rx2.purge-enabled")) {
                purgeEnabled = Boolean.parseBoolean(properties.getProperty("rx2.purge-enabled"));
            } else {
                purgeEnabled = true;
            }

            // The period property is read only when purging is enabled. A missing or unparseable
            // value gives 1 second.
            if (purgeEnabled && properties.containsKey("rx2.purge-period-seconds")) {
                try {
                    purgePeriodSeconds = Integer.parseInt(properties.getProperty("rx2.purge-period-seconds"));
                } catch (NumberFormatException ex) {
                    purgePeriodSeconds = 1;
                }
            } else {
                purgePeriodSeconds = 1;
            }

        }
    }
}
