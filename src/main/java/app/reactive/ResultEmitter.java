/*
 * Receives one outcome: a value through onSuccess, or a Throwable through onError.
 */
package app.reactive;

public interface ResultEmitter
{
    boolean onError(Throwable error);

    void onSuccess(Object value);
}
