/*
 * Builds a socket.io client on WebSocketClient. The constructor turns the host into an Engine.IO
 * WebSocket URL, and the engine calls back into this object as its Listener. onMessage handles the
 * Engine.IO layer: it answers open with a namespace join and pings with pongs, then hands message
 * packets to onPacket. onPacket raises connect, disconnect, connect_error and the server's events
 * through proc. joined records whether the namespace is joined; it decides whether disconnect
 * sends a leave packet and whether a dropped connection raises disconnect.
 */
package com.elleno.sio;

import android.net.Uri;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;

/**
 * The socket.io client core (Engine.IO 4 over a WebSocket, the default namespace): events are
 * sent as ["name", data] packets and the server's events reach the listeners registered with
 * on(); an object argument comes to them as a JsonModal. Subclasses (WS, WSS) carry another
 * framing over the same interface.
 */
public class Socket extends Emitter implements WebSocketClient.Listener {
    private WebSocketClient engine;
    private IO.Options options;
    /**
     * Written in the engine callbacks and read by callers of connected(), hence volatile.
     */
    private volatile boolean joined;

    /**
     * Has no engine, so connect, emit and the other send methods return at once.
     */
    public Socket(boolean proc) {
        super(proc);
    }

    public Socket(String host, IO.Options opts) {
        super(true);
        this.options = opts != null ? opts : new IO.Options();
        Uri u = Uri.parse(host);
        // https or wss gives wss and any other scheme ws; a missing path or a bare / becomes
        // /socket.io/.
        String scheme = "https".equals(u.getScheme()) || "wss".equals(u.getScheme()) ? "wss" : "ws";
        String path = u.getPath();
        if (path == null || path.length() <= 1) path = "/socket.io/";
        String query = "EIO=4&transport=websocket";
        // The URL's query holds the host's own query first, then options.query, then the Engine.IO
        // parameters.
        if (this.options.query != null) query = this.options.query + "&" + query;
        if (u.getEncodedQuery() != null) query = u.getEncodedQuery() + "&" + query;
        String url = scheme + "://" + u.getEncodedAuthority() + path + "?" + query;
        this.engine = new WebSocketClient(URI.create(url), this, null);
        if (this.options.timeout > 0) this.engine.setTimeout((int) this.options.timeout);
    }

    public boolean connected() {
        return joined;
    }

    public void connect() {
        if (engine != null) engine.connect();
    }

    public void disconnect() {
        if (engine == null) return;
        // The namespace is left with 41 before closing, but only when it was joined.
        if (joined) engine.send("41");
        engine.disconnect();
    }

    // 释放资源
    public void release() {
        if (engine != null) {
            disconnect();
            // A null URI stops the engine from connecting again.
            engine.setURI(null);
        }
    }

    public void emit(String type, Object... objs) {
        if (engine == null) return;
        JSONArray packet = new JSONArray();
        packet.put(type);
        if (objs != null) {
            // JsonModal arguments go through toGeneric before they are placed in the JSON array.
            for (Object o : objs) packet.put(o instanceof JsonModal ? ((JsonModal) o).toGeneric() : o);
        }
        if (options.debug) Logger.t("SIO", "-> " + packet, Logger.LEVEL_INFO);
        // The prefix 42 is an Engine.IO message (4) carrying a socket.io event (2), followed by
        // the JSON array.
        engine.send("42" + packet);
    }

    public void emitRaw(String data) {
        if (engine != null) engine.send(data);
    }

    public void onConnect() {
        // the open packet ("0{...}") comes first; the namespace is joined after it
    }

    public void onMessage(String message) {
        if (message.length() == 0) return;
        switch (message.charAt(0)) {
            case '0': // open
                // The Engine.IO open is answered by joining the default namespace with 40.
                engine.send("40");
                break;
            case '2': // ping of the server
                // The pong sends back whatever payload came after the ping's type digit.
                engine.send("3" + message.substring(1));
                break;
            case '4':
                onPacket(message.substring(1));
                break;
            default:
                break;
        }
    }

    private void onPacket(String packet) {
        if (packet.length() == 0) return;
        char type = packet.charAt(0);
        String body = packet.substring(1);
        if (type == '0') { // namespace connected
            joined = true;
            proc("connect");
        } else if (type == '1') { // namespace closed by the server
            joined = false;
            proc("disconnect", "io server disconnect");
        } else if (type == '4') {
            proc("connect_error", body);
        } else if (type == '2') {
            if (options.debug) Logger.t("SIO", "<- " + body, Logger.LEVEL_INFO);
            try {
                // Anything before the first [ (such as a packet id) is skipped. A packet with no [
                // makes substring(-1) throw, which is caught below and logged.
                int start = body.indexOf('[');
                JSONArray array = new JSONArray(body.substring(start));
                // Element 0 is the event name and the rest are its arguments, so a one-element
                // array raises the event with no arguments.
                Object[] args = new Object[array.length() - 1];
                for (int i = 1; i < array.length(); i++) {
                    Object o = array.get(i);
                    args[i - 1] = o instanceof JSONObject || o instanceof JSONArray ? new JsonModal(o) : o;
                }
                proc(array.getString(0), args);
            } catch (Exception ex) {
                Logger.t("SIO", "event error: " + body, ex);
            }
        }
    }

    public void onMessage(byte[] data) {
    }

    /**
     * disconnect is raised only when the namespace was joined; a drop before joining is silent
     * here.
     */
    public void onDisconnect(int code, String reason) {
        if (joined) {
            joined = false;
            proc("disconnect", reason);
        }
    }

    /**
     * A failed connection always reaches listeners as connect_error with the exception.
     */
    public void onError(Exception error) {
        joined = false;
        proc("connect_error", error);
    }
}
