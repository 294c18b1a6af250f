package app.scheduling;

import app.reactive.Predicate;

public final class SingletonScheduler extends Predicate {

    /**
     * Created eagerly when the class loads.
     */
    private static final SingletonScheduler INSTANCE = new SingletonScheduler();

    /**
     * Package-private, so other packages use getInstance.
     */
    SingletonScheduler() {
    }

    public static SingletonScheduler getInstance() {
        return INSTANCE;
    }

}
