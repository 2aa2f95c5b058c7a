/*
 * Closes a Closeable and ignores null. Only IOException is swallowed; runtime exceptions from
 * close still pass up to the caller.
 */
package com.valvirex.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }
}
