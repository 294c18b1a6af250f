/*
 * Pairs a source Signal with a SignalHandler in final fields set once by the constructor;
 * SignalFactory passes a null handler.
 */
package app.signal;

import app.handler.SignalHandler;

final class PairedSignal implements Signal {

    // --- fields ---
    private final SignalHandler handler;
    private final Signal source;


    // --- ctor ---
    public PairedSignal(Signal source, SignalHandler handler) {
        this.handler = handler;
        this.source  = source;
    }


}
