/*
 * A ValueSink that also reports cancellation and accepts a resource to hold.
 */
package app.reactive;

import app.disposable.Releasable;

public interface CancellableEmitter extends ValueSink
{
    boolean isCancelled();

    void onSubscribe(Releasable resource);
}
