/*
 * Out-parameter for an int; the value stays 0 until the call writes it.
 */
package com.zentafen.smf.model;

/**
 * Holder that a native SMF call writes an int result into.
 */
public class ReturnInt {
    private int value;

    public int getValue() {
        return value;
    }
}
