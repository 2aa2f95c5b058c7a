/*
 * All callbacks run on the connector's reading thread. onCloseFrame always comes just before
 * onClosed, and onFailure carries 0 when no HTTP status applies.
 */
package com.valvirex.ws;

import java.net.InetAddress;

/**
 * Events of a websocket connection. onConnected gets the local address of the connection.
 */
public interface WebSocketListener {

    void onConnected(InetAddress inetAddress);

    void onCloseFrame(int status, String reasonPhrase);

    void onBinaryFrame(int opcode, byte[] payload);

    void onFailure(int status, String reasonPhrase);

    void onClosed(int status, String reasonPhrase);

    void onPong();

    void onTextMessage(String data);
}
