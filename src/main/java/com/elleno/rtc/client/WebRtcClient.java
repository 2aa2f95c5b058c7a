/*
 * Wraps a socket connection to a signaling server on top of PeerManager. Each constructor creates
 * the socket with a fixed timeout and a single retry, binds each incoming event name to a
 * MessageHandler method or to the inherited listener, and connects at once. The outgoing helpers
 * emit the same event names, most with a JSON payload. onDestroy tears down the parent first and
 * then drops the listeners and disconnects.
 */
package com.elleno.rtc.client;

import android.content.Context;
import android.util.Log;

import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRtcClient extends PeerManager {
    private Socket client;
    private MessageHandler handler;

    public Socket socket() {
        return client;
    }
    public boolean connected() {
        return client.connected();
    }
    public void connect() {
        client.connect();
    }
    public void disconnect() {
        client.disconnect();
    }
    public void emit(String key, Object[] args) {
        client.emit(key, args);
    }
    public void send(JSONObject message) {
        // Any JSON message goes out under the generic "message" event; the receiving side is left
        // to tell kinds apart from the body.
        client.emit(EMITT_MESSAGE, message);
    }

    /**
     * Sends {"name": name}. A JSONException can only come from put, and in that case it is logged
     * and nothing is sent.
     */
    public void emitReadyToStream(String name) {
        try {
            JSONObject message = new JSONObject();
            message.put("name", name);
            client.emit(EMITT_READY_TO_STREAM, message);
        } catch (JSONException ex) {
            Log.e("RTC", "emitReadyToStream", ex);
        }
    }
    public void emitUpdate(String name) {
        try {
            JSONObject message = new JSONObject();
            message.put("name", name);
            client.emit(EMITT_UPDATE, message);
        } catch (JSONException ex) {
            Log.e("RTC", "emitUpdate", ex);
        }
    }
    public void emitLeave() {
        // Sends the event with no payload.
        client.emit(EMITT_LEAVE);
    }
    public void emitCall(String name) {
        // The name goes out as a bare string, not wrapped in a JSON object as emitReadyToStream
        // and emitUpdate do.
        client.emit(EMITT_CALL, name);
    }

    public void emitCallSyn(JSONObject message) {
        client.emit(EMITT_CALL_SYN, message);
    }
    public void emitCallAck(JSONObject message) {
        client.emit(EMITT_CALL_ACK, message);
    }
    public void emitCallOut(JSONObject message) {
        client.emit(EMITT_CALL_OUT, message);
    }

    @Override
    public void onDestroy() {
        // The parent is torn down before the socket closes.
        super.onDestroy();
        closeSocket();
    }
    //=======================定义 EMITT_* 常量=======================
    final public static String EMITT_ID = "id";
    final public static String EMITT_MESSAGE = "message";
    final public static String EMITT_READY_TO_STREAM = "readyToStream";
    final public static String EMITT_UPDATE = "update";
    final public static String EMITT_CALL = "call";
    final public static String EMITT_LEAVE = "leave";

    final public static String EMITT_CALL_SYN = "call_syn";
    final public static String EMITT_CALL_ACK = "call_ack";
    final public static String EMITT_CALL_OUT = "call_out";

    //============================定义 Socket 客户端============================
    private void startSocket(String server) {
        IO.Options opts = new IO.Options();
        // Waits 10000 ms to connect, retries once and waits 3000 ms before that retry.
        opts.timeout = 10000; // 10s
        opts.reconnectionAttempts = 1;
        opts.reconnectionDelay = 3000; // 3s
        client = IO.socket(server, opts);

        // If an id listener is already there, every listener is cleared first so handlers below
        // are not registered twice.
        if (client.hasListeners(EMITT_ID)) client.off();
        // A new handler is made on each start, so handler state never outlives a socket setup.
        handler = new MessageHandler();
        client.on(EMITT_ID, new Emitter.Listener() {
            @Override  public void call(Object... args) { handler.onId(args); }});
        client.on(EMITT_MESSAGE, new Emitter.Listener() {
            @Override  public void call(Object... args) { handler.onMessage(args); }});

        client.on(EMITT_CALL_SYN, new Emitter.Listener() { //收到呼叫请求
            @Override  public void call(Object... args) { handler.onCallSyn(args); }});
        client.on(EMITT_CALL_ACK, new Emitter.Listener() {
            @Override  public void call(Object... args) { handler.onCallAck(args); }});
        client.on(EMITT_CALL_OUT, new Emitter.Listener() { //收到对方的撤销呼叫
            @Override  public void call(Object... args) { handler.onCallOut(args); }});

        client.on(EMITT_CALL, new Emitter.Listener() {
            @Override  public void call(Object... args) { handler.onCall(args); }});

        client.on("disconnect", new Emitter.Listener() { //服务器断开
            @Override  public void call(Object... args) { handler.onDisconnect(args); }});
        client.on("connect_timeout", new Emitter.Listener() {
            // Timeout and reconnect events skip the handler and go straight to the inherited
            // listener.
            @Override  public void call(Object... args) { mListener.onTimeout(); }});
        client.on("reconnect_attempt", new Emitter.Listener() {
            // Reconnect progress is coded as 0 for an attempt, 1 for success and -1 once retries
            // are used up.
            @Override  public void call(Object... args) { mListener.onReconnect(0); }});
        client.on("reconnect", new Emitter.Listener() {
            @Override  public void call(Object... args) { mListener.onReconnect(1); }});
        client.on("reconnect_failed", new Emitter.Listener() {
            @Override  public void call(Object... args) { mListener.onReconnect(-1); }});

        // Connecting comes last, so every listener is in place before any event can arrive.
        client.connect();
    }

    public void closeSocket() {
        // All listeners are removed before disconnecting. The same client object stays in place,
        // so calling connect() afterwards reconnects with no handlers bound.
        client.off();
        client.disconnect();
    }

    //Called when the client is ready to connect to the signaling server.
    public WebRtcClient(Context context, RtcListener listener, PeerParameters params, String server) {
        super(context, listener, params);
        // The socket starts only after the PeerManager constructor returns, and it begins
        // connecting during construction.
        startSocket(server);
    }
    public WebRtcClient(RtcListener listener, PeerParameters params, String server) {
        super(listener, params);
        startSocket(server);
    }
}
