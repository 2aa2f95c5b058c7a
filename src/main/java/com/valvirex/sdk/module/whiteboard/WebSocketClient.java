/*
 * Wraps a WebSocketConnector and turns its callbacks into numbered Messages posted to a shared
 * ThreadedHandler. WhiteBoardManager's HandlerCallback handles those Messages and calls back into
 * this class. The codes are 1 for sending a ping, 2 for checking the ping timeout, 3 for a lost
 * connection, 4 for a retry, 5 for connected and 6 for received text. The atomic connected,
 * connecting and disconnectRequested flags decide whether a drop is retried, using delays of 2, 5,
 * 10 and 20 seconds. A ping/pong keep-alive every 30 seconds detects silent drops.
 */
package com.valvirex.sdk.module.whiteboard;

import android.log.L;
import android.os.Message;
import android.util.ThreadedHandler;

import com.valvirex.ws.SocketCallback;
import com.valvirex.ws.WebSocketConnector;
import com.valvirex.ws.WebSocketListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebSocketClient implements SocketCallback, WebSocketListener {
    private static final String LOG_TAG = WebSocketClient.class.getSimpleName();

    private WebSocketConnector connector;

    private ThreadedHandler handler;

    private AtomicBoolean connected = new AtomicBoolean(false);

    private AtomicBoolean connecting = new AtomicBoolean(false);

    private URI uri;

    /**
     * Starts true so that reconnect() does nothing before the first connect().
     */
    private AtomicBoolean disconnectRequested = new AtomicBoolean(true);

    private boolean awaitingPong = true;

    private int retryCount = 0;

    private long lastPingTime = 0;

    /**
     * Supplied by the connector through setSocket; writeBytes and closeSocket act on it only while
     * it is non-null.
     */
    private Socket socket = null;

    public WebSocketClient(ThreadedHandler handler) {
        this.handler = handler;
        connector = new WebSocketConnector();
        connector.setListener(this);
    }

    public boolean isConnected() {
        return connected.get();
    }

    public void reconnect() {
        // Retries only when a target is known and the last request was not an explicit disconnect.
        if (uri != null && !disconnectRequested.get()) {
            connect(uri);
        }
    }

    public void disconnect() {
        // Set before closing, so the disconnect notification that follows is treated as requested
        // and not retried.
        disconnectRequested.set(true);
        handler.removeMessages(4);
        connected.set(false);
        connecting.set(false);
        if (connector != null) {
            connector.close();
        }
    }

    /**
     * Runs on message 5 once the socket is up. It resets the retry sequence, marks the client
     * connected and schedules the first ping 10 s later.
     */
    public void startConnectTimer() {
        retryCount = 0;
        handler.removeMessages(4);
        connected.set(true);
        connecting.set(false);
        Message message = Message.obtain();
        message.what = 1;
        handler.removeMessages(1);
        handler.sendMessageDelayed(message, 10000);
    }

    public boolean connect(URI uri) {
        boolean willConnect = true;
        // Example: already connected to A, connect(A) is ignored and returns false, while
        // connect(B) starts a new attempt and returns true.
        boolean uriUpdated = uri != null && !uri.equals(this.uri);
        boolean willNewConnect = !isConnected() && !connecting.get();
        // Cleared even when the request is then ignored, so a later drop will be retried.
        disconnectRequested.set(false);
        if (uri != null && !uri.equals(this.uri)) {
            this.uri = uri;
        }
        if (uri != null && (willNewConnect || uriUpdated)) {
            connecting.set(true);
            connector.connect(this, uri, null);
            L.i(LOG_TAG, "trying to connect to websocket." + uri);
        } else {
            L.i(LOG_TAG, "ignore this connect request , isWSActive:" + connected.get() + ", isConnecting:" + connecting.get() + ", uri : " + uri);
            willConnect = false;
        }
        return willConnect;
    }

    /**
     * Each ping schedules a timeout check (code 2) at 25 s and the next ping (code 1) at 30 s. The
     * removeMessages calls keep at most one of each pending.
     */
    public void sendPing() {
        if (connected.get()) {
            lastPingTime = System.currentTimeMillis();

            awaitingPong = true;

            connector.ping();

            handler.removeMessages(2);
            Message message = Message.obtain();
            message.what = 2;
            handler.sendMessageDelayed(message, 25000);

            Message sendPingMsg = Message.obtain();
            sendPingMsg.what = 1;
            handler.removeMessages(1);
            handler.sendMessageDelayed(sendPingMsg, 30000);
        }
    }

    public void onPingTimeout() {
        // awaitingPong still set means no pong arrived within 25 s. The drop is then reported as
        // code 3, which leads to onDisconnected and a retry.
        if (awaitingPong && connected.get() && handler != null) {
            Message message = Message.obtain();
            message.what = 3;
            message.obj = "websocket keep-alive timeout";
            handler.sendMessage(message);
        }
    }

    public void onDisconnected() {
        if (disconnectRequested.get()) {
            L.i(LOG_TAG, "disconnect succeed");
            handler.removeMessages(4);
            connected.set(false);
            connecting.set(false);
        } else {
            // Only a client that thought it was up or connecting schedules a retry, so repeated
            // drop notifications produce one retry.
            if (isConnected() || connecting.get()) {
                L.i(LOG_TAG, "WEB_SOCKET_DISCONNECTED received!");
                connected.set(false);
                connecting.set(false);
                // retry delays cycle through 2s, 5s, 10s and 20s
                retryCount = retryCount % 4;
                retryCount++;
                long delay = retryDelayMs(retryCount);
                L.i(LOG_TAG, "delay " + delay + "s to retry connect websocket");
                handler.removeMessages(4);
                // Code 4 is routed back to reconnect() after the delay; removing any earlier code
                // 4 keeps only one retry pending.
                handler.sendEmptyMessageDelayed(4, delay);
            } else {
                L.i(LOG_TAG, "DISCONNECTED is received when I am in DISCONNECTED");
            }
        }
    }

    public void sendText(String data) {
        L.i(LOG_TAG, "sendText " + data);
        // Each message is newline-terminated and handed to the connector whatever the connection
        // state.
        connector.write(data + "\n");
    }

    /**
     * Maps attempt 1 to 2 s, attempt 2 to 5 s, attempt 4 to 20 s and anything else to 10 s,
     * returned in milliseconds.
     */
    private long retryDelayMs(int retryCount) {
        long delay;
        switch (retryCount) {
            case 1:
                delay = 2;
                break;

            case 2:
                delay = 5;
                break;

            case 4:
                delay = 20;
                break;

            default:
                delay = 10;
                break;
        }
        return delay * 1000;
    }

    @Override
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void writeBytes(byte[] bytes) {
        // Writes straight to the socket the connector supplied; it does nothing when none is set,
        // and write failures are only logged.
        if (socket != null) {
            try {
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(bytes);
                outputStream.flush();
            } catch (IOException e) {
                L.e(LOG_TAG, "write message failed!", e);
            }
        }
    }

    @Override
    public void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            // Clearing the reference makes later writeBytes calls do nothing.
            socket = null;
        }
    }

    @Override
    public void onConnected(InetAddress inetAddress) {
        // The address is ignored. WhiteBoardManager also calls this with null to replay the
        // connected handling.
        Message message = Message.obtain();
        message.what = 5;
        handler.sendMessage(message);
    }

    @Override
    public void onCloseFrame(int status, String reasonPhrase) {
    }

    @Override
    public void onBinaryFrame(int opcode, byte[] payload) {
    }

    @Override
    public void onFailure(int status, String reasonPhrase) {
        Message message = Message.obtain();
        // Unlike a ping timeout, this carries no reason text; both reach onDisconnected the same
        // way.
        message.what = 3;
        handler.sendMessage(message);
    }

    @Override
    public void onClosed(int status, String reasonPhrase) {
    }

    @Override
    public void onPong() {
        // A pong counts only if it arrives within the same 25 s window as the timeout check; a
        // later pong leaves awaitingPong set.
        if ((System.currentTimeMillis() - lastPingTime) <= 25 * 1000) { // consider any latency
            awaitingPong = false;
            L.i(LOG_TAG, "received Pong!");
        }
    }

    @Override
    public void onTextMessage(String data) {
        // Empty and null frames are dropped, so code 6 always carries non-empty text.
        if (data != null && !data.isEmpty()) {
            L.i(LOG_TAG, "WhiteBoard--> recv text " + data);
            Message message = Message.obtain();
            message.what = 6;
            message.obj = data;
            handler.sendMessage(message);
        }
    }
}
