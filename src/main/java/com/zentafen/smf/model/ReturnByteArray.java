/*
 * Holds an output byte buffer that resize replaces with a zeroed array; before any resize,
 * getValue returns an empty array instead of null.
 */
package com.zentafen.smf.model;

public class ReturnByteArray {
    private byte[] value;

    public byte[] getValue() {
        if (value != null)
            return value;
        return "".getBytes();
    }

    public void resize(int size) {
        value = new byte[size];
    }
}
