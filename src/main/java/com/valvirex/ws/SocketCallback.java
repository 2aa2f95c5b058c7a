/*
 * The connector calls setSocket once after connecting, then writeBytes for every outgoing byte,
 * and closeSocket to end the connection.
 */
package com.valvirex.ws;

import java.net.Socket;

/**
 * The owner of a websocket's TCP socket: the connector hands it the socket and writes and closes
 * through it.
 */
public interface SocketCallback {

    void setSocket(Socket socket);

    void writeBytes(byte[] bytes);

    void closeSocket();
}
