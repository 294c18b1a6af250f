package rx.function;

/**
 * Untyped mapping; callers must cast both the argument and the result.
 */
public interface Function {

    /**
     * Applies some calculation to the input value and return some other value.
     *
     * @param t the input value
     * @return the output value
     */
     Object apply( Object t);
}
