package kotlin.support;

/**
 * A container of a value that may or may not be initialized yet.
 *
 * @param <T> the value type.
 */
public interface LazyValue<T> {
    /**
     * Returns the value.
     */
    T getValue();
    /**
     * Returns true if the value has been initialized.
     */
    boolean isInitialized();
    
}
