package com.elleno.push;

/**
 * A push endpoint that can be started, closed and looked up by key, and that accepts raw bytes to
 * send.
 */
public interface PushService extends PushReceiver {
    String getParentKey();
    String getKey();
    void start();
    void close();
    boolean send(byte[] bytes);
}
