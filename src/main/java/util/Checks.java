/*
 * Argument check that throws NullPointerException with the given message on null.
 */
package util;

public class Checks {

    public static void requireNonNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
