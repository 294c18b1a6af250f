/*
 * The single-method value receiver that the emitter interfaces extend.
 */
package app.reactive;

public interface ValueSink
{
    void onNext(Object value);
}
