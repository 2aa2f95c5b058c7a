/*
 * Base of the whiteboard messages. Each subclass passes its fixed type code to the constructor,
 * and nothing can change that code afterwards.
 */
package com.valvirex.sdk.model;

/**
 * A whiteboard socket message; its type says what it is (0 open, 1 line data, 3 get all lines,
 * 6 get state, 7 page list).
 */
public class BaseMessage {

    private int type;

    public BaseMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
