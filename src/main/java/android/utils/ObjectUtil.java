/*
 * Null-tolerant text helper: toString falls back to the caller's default when the value is null.
 */
package android.utils;

/**
 * Object helpers of the conferencing module.
 */
public class ObjectUtil {

    /**
     * The object's text, or def when the object is null.
     */
    public static String toString(Object value, String def) {
        return value != null ? value.toString() : def;
    }
}
