/*
 * Per-connection state: the connection's key, its PushService, whether it has been authorized, and
 * a byte buffer that collects incoming data. flip() copies the buffered bytes and keeps them,
 * while read() copies them and then empties the buffer. close() releases the buffer and sets it to
 * null, so isAvailable() turns false after close.
 */
package com.elleno.push;

import java.io.ByteArrayOutputStream;

/**
 * 消息缓存
 */
public class PushAttaches {

    private String key;
    private PushService service;
    private boolean authorize;
    /**
     * Null after close(), so size, flip, read, write and clear are meant to be called only while
     * isAvailable() is true.
     */
    private ByteArrayOutputStream buf = new ByteArrayOutputStream();

    public PushAttaches() {
    }

    public PushAttaches(String key, PushService service) {
        this.key = key;
        this.service = service;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public PushService getService() {
        return service;
    }

    public void setService(PushService service) {
        this.service = service;
    }

    public boolean isAuthorize() {
        return authorize;
    }

    public void setAuthorize(boolean authorize) {
        this.authorize = authorize;
    }

    public int size() {
        return buf.size();
    }

    public byte[] flip() {
        return buf.toByteArray();
    }

    /**
     * Copies before reset so the returned array keeps the bytes that reset discards.
     */
    public byte[] read() {
        byte[] ba = buf.toByteArray();
        buf.reset();
        return ba;
    }

    public void write(int value) {
        buf.write(value);
    }

    public void write(byte[] data, int offet, int len) {
        buf.write(data, offet, len);
    }

    public void clear() {
        buf.reset();
    }

    public void close() throws Exception {
        buf.close();
        buf = null;
    }

    public boolean isAvailable() {
        return (buf != null);
    }
}
