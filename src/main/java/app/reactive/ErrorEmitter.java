/*
 * A ValueSink that can also be handed a Releasable resource on subscription.
 */
package app.reactive;

import app.disposable.Releasable;

public interface ErrorEmitter extends ValueSink
{
    void onSubscribe(Releasable resource);
}
