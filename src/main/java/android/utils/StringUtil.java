/*
 * Holds isNotEmpty, true only for a non-null string with at least one character.
 */
package android.utils;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
