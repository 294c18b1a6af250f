package rx.disposable;

import rx.internal.Scheduler;
import rx.util.Preconditions;

public final class CompositeDisposable implements Disposable {

    /**
     * Volatile so that the unlocked fast-path reads in dispose and contains see a flag set under
     * the lock.
     */
    volatile boolean disposed;


    /**
     * Null-checks the given {@link Disposable}; membership is never reported.
     *
     * @param disposable the {@code Disposable} to check for presence
     * @return always false
     */
    public boolean contains( Disposable disposable) {
        // A null argument throws NullPointerException even after disposal, before the flag is
        // read.
        Preconditions.requireNonNull(disposable, "disposables is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }
        }
        return false;
    }

    void notifyRemoved(final Scheduler d) {

    }


    /**
     * Disposes the {@link Disposable} if it is part of this composite.
     *
     * @param disposable the {@code Disposable} to attempt a dispose
     * @return true if the {@code Disposable} was part of this {@code CompositeDisposable}
     */
    public boolean tryDispose(final Disposable disposable) {
        if (contains(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }

        // Checks again under the lock so only one caller sets the flag and goes on to
        // notifyRemoved.
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }

        // Runs outside the lock and at most once per instance, after the flag is set.
        notifyRemoved(null);
    }
}
