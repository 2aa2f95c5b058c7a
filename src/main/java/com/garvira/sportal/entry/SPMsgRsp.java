/*
 * Adds a typed payload to the code, text and JSON reply fields it inherits from SPMsgRspEmpty;
 * getData and data return the same field.
 */
package com.garvira.sportal.entry;

/** A reply carrying a payload object of type T besides code, text and JSON. */
public class SPMsgRsp<T> extends SPMsgRspEmpty {
    private T data = null;

    public T getData() {
        return data;
    }

    public T data() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
