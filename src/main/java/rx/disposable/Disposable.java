package rx.disposable;

/**
 * A releasable resource; CompositeDisposable makes repeat dispose calls return at once.
 */
public interface Disposable {

    /**
     * Dispose the resource.
     */
    void dispose();
}
