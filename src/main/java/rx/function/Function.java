package rx.function;

/**
 * Mapping from T to R; a raw Function takes and returns Object, and its callers cast both.
 */
public interface Function<T, R> {

    /**
     * Applies some calculation to the input value and return some other value.
     *
     * @param t the input value
     * @return the output value
     */
     R apply( T t);
}
