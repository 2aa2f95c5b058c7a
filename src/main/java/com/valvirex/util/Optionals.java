/*
 * Treats a null collection the same as an empty one.
 */
package com.valvirex.util;

import java.util.Collection;

public class Optionals {

    public static boolean isEmtpy(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
