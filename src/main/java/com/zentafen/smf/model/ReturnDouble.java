/*
 * Out-parameter for a double; the value stays 0.0 until the call writes it.
 */
package com.zentafen.smf.model;

/**
 * Holder that a native SMF call writes a double result into.
 */
public class ReturnDouble {
    private double value;

    public double getValue() {
        return value;
    }
}
