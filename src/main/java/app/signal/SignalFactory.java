/*
 * createHandle wraps a source in a PairedSignal whose handler is null.
 */
package app.signal;

abstract class SignalFactory {

    // --- factory ---

    public static final Signal createHandle(SignalSource source) {
        return new PairedSignal(source, null);
    }
}
