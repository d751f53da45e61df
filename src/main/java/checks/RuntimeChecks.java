/*
 * Static helpers that throw a NullPointerException naming the null parameter, and that compare two
 * references null-safely.
 */
package checks;

/**
 * Parameter and equality checks shared by the library-side classes.
 */
public final class RuntimeChecks {
    private RuntimeChecks() {}

    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal; a null against a non-null is not.
        return first == null ? second == null : first.equals(second);
    }
}
