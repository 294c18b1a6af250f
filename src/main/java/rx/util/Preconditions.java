package rx.util;

import rx.function.Observer;

/**
 * Holder for static checks; never instantiated.
 */
public abstract class Preconditions {

    /**
     * An re-usable no-op implementation of the Observer interface which does nothing.
     */
    static final Observer noOp = new NoOpObserver();
    /**
     * Declares no members of its own; shared through the static noOp instance.
     */
    static final class NoOpObserver  implements Observer {
    }

    /**
     * Verifies that the given object reference is not null and returns it if not (fail-fast).
     *
     * @param object  the object reference to check for nullity
     * @param message the message to use with the NullPointerException
     * @return the non-null value of {@code object}
     * @throws NullPointerException if {@code object} is {@code null}
     */
    public static  Object requireNonNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    /**
     * Verifies that the given number is positive (non-zero and non-negative)
     * and returns it if true (fail-fast).
     *
     * @param number           the integer to verify
     * @param name          the name of the positive parameter
     * @return the input number if it is positive
     * @throws IllegalArgumentException if the number is zero or negative
     */
    public static int requirePositive(int number, String name) {
        // Zero is rejected as well as negatives. For example, ("count", 0) gives "count > 0
        // required but it was 0".
        if (number <= 0) {
            throw new IllegalArgumentException(name + " > 0 required but it was " + number);
        }
        return number;
    }

}
