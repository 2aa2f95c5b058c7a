package com.elleno.sio;

import com.elleno.util.Logger;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A plain WebSocket client: text and binary frames in and out, the connection's events told to
 * one listener. The frames are carried by okhttp's WebSocket; a released client (URI null) does
 * not connect again.
 */
public class WebSocketClient {
    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private static OkHttpClient base;

    private URI uri;
    private final Listener listener;
    private final Map<String, String> extraHeaders;
    private int timeout = 20000;
    private WebSocket socket;
    private volatile boolean connected;

    public WebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    private static synchronized OkHttpClient base() {
        if (base == null) base = new OkHttpClient();
        return base;
    }

    public void setTimeout(int millis) {
        this.timeout = millis;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void connect() {
        if (uri == null || socket != null) return;
        OkHttpClient client = base().newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS).build();
        String url = uri.toString();
        // okhttp takes http(s) URLs for a WebSocket; ws(s) are mapped to them
        if (url.startsWith("ws:")) url = "http:" + url.substring(3);
        else if (url.startsWith("wss:")) url = "https:" + url.substring(4);
        Request.Builder request = new Request.Builder().url(url);
        if (extraHeaders != null) {
            for (Map.Entry<String, String> e : extraHeaders.entrySet()) request.header(e.getKey(), e.getValue());
        }
        socket = client.newWebSocket(request.build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                // the handshake may end before connect() has kept the socket: wait for its lock
                synchronized (WebSocketClient.this) {
                    if (webSocket != socket) return;
                    connected = true;
                }
                listener.onConnect();
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                if (webSocket == socket) listener.onMessage(text);
            }
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (webSocket == socket) listener.onMessage(bytes.toByteArray());
            }
            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }
            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                if (closed(webSocket)) listener.onDisconnect(code, reason);
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                boolean was = connected;
                if (!closed(webSocket)) return;
                if (was) listener.onDisconnect(1006, String.valueOf(t));
                else listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    /** true when webSocket was this client's current socket */
    private synchronized boolean closed(WebSocket webSocket) {
        if (webSocket != socket) return false;
        socket = null;
        connected = false;
        return true;
    }

    public void disconnect() {
        WebSocket ws;
        synchronized (this) {
            ws = socket;
            socket = null;
        }
        if (ws != null) {
            boolean was = connected;
            connected = false;
            ws.close(1000, "disconnect");
            if (was) listener.onDisconnect(1000, "disconnect");
        }
    }

    public boolean send(String text) {
        WebSocket ws = socket;
        if (ws == null || !connected) {
            Logger.t("WS", "send without connection", Logger.LEVEL_WARN);
            return false;
        }
        return ws.send(text);
    }

    public boolean send(byte[] data) {
        WebSocket ws = socket;
        return ws != null && connected && ws.send(ByteString.of(data));
    }
}
