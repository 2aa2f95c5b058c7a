/*
 * Converts in both directions: true gives 1 and false gives 0. On reading, values like 2 or -1
 * also count as false.
 */
package com.valvirex.util;

/**
 * Booleans carried in int message arguments: 1 is true, anything else false.
 */
public class Booleans {

    public static int b2i(boolean b) {
        return b ? 1 : 0;
    }

    public static boolean i2b(int i) {
        return i == 1;
    }
}
