/*
 * Forwards call() to the wrapped Callable, returning its result and letting its exceptions
 * propagate, so a plain Callable serves as a CallableSingle.
 */
package app.concurrent;

import app.reactive.CallableSingle;

import java.util.concurrent.Callable;

public final class ForwardingCallable extends CallableSingle implements Callable {
    final Callable delegate;

    public ForwardingCallable(Callable delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object call() throws Exception {
        return delegate.call();
    }
}
