/*
 * Bridges WebSocketClient callbacks to the inherited listener map: connection events become
 * "connect", "disconnect" and "connect_error", and JSON text frames are dispatched under their own
 * "type" field. Outgoing events go the other way, as JSON objects carrying the event name in
 * "type".
 */
package com.elleno.sio;

import android.net.Uri;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.net.URI;

public class WS extends Socket implements WebSocketClient.Listener {
    private WebSocketClient worker;
    private boolean debug, processRaw;

    public WS(Uri uri, IO.Options options) {
        // Passing true makes the parent build the listener map that proc reads.
        super(true);
        this.worker = new WebSocketClient(URI.create(uri.toString()), this, null);
        if (options != null && options.timeout > 0) {
            this.worker.setTimeout((int) options.timeout);
        }
        if (options != null && options.debug) {
            this.debug = true;
        }
        if (options != null && options.processRaw) {
            this.processRaw = true;
        }
    }

    public boolean connected() {
        return this.worker.isConnected();
    }

    public void connect() {
        this.worker.connect();
    }

    public void disconnect() {
        this.worker.disconnect();
    }

    // 释放资源
    public void release() {
        this.worker.setURI(null);
        super.release();
    }

    public void emit(String type, Object ...objs) {
        if (this.debug) {
            String msg = "-> " + type;
            if (objs != null && objs.length > 0) msg += ": " + objs[0];
            Logger.t("WS", msg, Logger.LEVEL_INFO);
        }
        // Zero or several arguments send an object holding only the type, so extra arguments are
        // not sent; exactly one argument becomes the JSON body.
        if (objs == null || objs.length != 1) {
            JsonModal m = new JsonModal(false);
            m.put("type", type);
            worker.send(m.toString());
        } else {
            JsonModal m;
            if (objs[0] instanceof JsonModal) {
                // A JsonModal argument is reused, so the type key is written into the caller's own
                // object.
                m = (JsonModal) objs[0];
            } else {
                m = new JsonModal(objs[0]);
            }
            m.put("type", type);
            this.worker.send(m.toString());
        }
    }

    public void emitRaw(String data) {
        this.worker.send(data);
    } 

    public void onConnect() {
        this.proc("connect");
    }

    public void onMessage(String message) {
        if (this.debug)Logger.t("WS", "<- "+message, Logger.LEVEL_INFO);
        // Raw listeners get every frame before parsing, including non-JSON ones.
        if (this.processRaw) this.proc("raw", message); 
        // Only frames starting with '{' are parsed; arrays and plain text are otherwise ignored.
        if (message.length() > 0 && message.charAt(0) == '{') {
            JsonModal m = JsonModal.create(message);
            if (m != null) {
                String type = m.optString("type");
                this.proc(type, m); 
            }
        }
    }

    public void onMessage(byte [] data) {

    }

    public void onDisconnect(int code, String reason) {
        // Only the close code is forwarded; the reason string is dropped.
        this.proc("disconnect", code);
    }

    public void onError(final Exception error) {
        this.proc("connect_error", error);
    }
}
