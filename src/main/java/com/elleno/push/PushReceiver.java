package com.elleno.push;

/**
 * Callback that takes the buffered bytes of one message from a connection.
 */
public interface PushReceiver {
    void receive(PushAttaches attaches);
}
