/*
 * Opens a location-based chat channel, keeps a socket connection to it alive, and passes socket
 * events to a Callback on the main thread. start records the nonce and calls prepare. prepare gets
 * a position, then calls "chat.face" on a background thread, hands the reply to onStart, stores it
 * as chat and calls startWait. startWait's worker opens the socket through startClient, then runs
 * onLoop every 25 seconds until close clears client or the activity's baseLayout is gone. create
 * works only once chat is set, and onCreate broadcasts the user's id over the open socket before
 * passing the join reply on.
 */
package com.elleno.onetalk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocatePort;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;
import com.elleno.social.CommonUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

@SuppressWarnings("unused")
public class ChatCreator implements Handler.Callback {
    private static final String TAG = "ChatCreator";
    /**
     * Created only when a callback is given; every post below checks callback first, so a null
     * handler is never used.
     */
    private Handler handler;
    private CoreActivity main;
    private Socket client;

    private Thread thread;
    /**
     * The "chat.face" reply, whose "id" names the socket channel and the chat in create and
     * onCreate; it stays null until prepare's task succeeds, so create does nothing before then.
     */
    private JsonModal chat;
    private String nonce;
    /**
     * Counts pings sent by onLoop with no "pong" yet; the "pong" event resets it to 0, and a value
     * above 10 makes onLoop try a reconnect.
     */
    private int pong;

    public interface Callback {
        void onStart(JsonModal chat);

        void onCreate(JsonModal join);

        void onJoin(JsonModal info);

        void onLeave(JsonModal user);

        void onBroadcast(JsonModal data);
    }

    private Callback callback;

    public ChatCreator(CoreActivity main, Callback callback) {
        this.main = main;
        this.callback = callback;
        // Bound to the main looper, so every Callback method except onCreate runs on the UI thread
        // through handleMessage.
        if (callback != null) handler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Returns false without a socket when there is no rtc URL or the token check fails; client
     * then stays null and startWait's loop ends at once.
     */
    private boolean startClient() {
        CoreInfo info = (CoreInfo) main.getSetting();
        String url = info.getRtcUrl();
        if (url == null) return false;
        NetA2Token token = info.getA2Token();
        // checkToken returns 0 when the token is usable; any other value stops here.
        if (TokenUtil.checkToken(main, info.getAid(), info.getUid(), info.getRegStatus(), token) != 0) return false;
        // Every "rtc" in the URL becomes "pres" and the channel id from chat is added as a query,
        // so chat must already be set, as prepare's task does before calling startWait.
        url = url.replace("rtc", "pres") + "?channel=" + chat.opt("id");
        url += "&token=" + token.getAccessToken() + "&actor=true&observer=true";
        this.client = IO.socket(url, null);
        this.client.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.t(TAG, "client connect");
            }
        });
        this.client.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.t(TAG, "client disconnect: " + args[0]);
            }
        });
        this.client.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.t(TAG, "client error: " + (args == null || args.length <= 0 ? null : args[0]));
            }
        });
        // Pings from the other end are answered with "pong" here; the pings this client sends are
        // counted separately through the pong field.
        this.client.on("ping", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                client.emit("pong");
            }
        });
        // A reply to one of onLoop's pings clears the unanswered count.
        this.client.on("pong", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                pong = 0;
            }
        });
        // Socket listeners run off the main thread, so each payload goes through handler under
        // code 2, 3 or 4 and handleMessage casts args[0] to JsonModal.
        this.client.on("join", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (callback != null) {
                    handler.obtainMessage(2, args[0]).sendToTarget();
                }
            }
        });
        this.client.on("leave", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (callback != null) {
                    handler.obtainMessage(3, args[0]).sendToTarget();
                }
            }
        });
        this.client.on("broadcast", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (callback != null) {
                    handler.obtainMessage(4, args[0]).sendToTarget();
                }
            }
        });
        this.client.connect();
        return true;
    }

    /**
     * Sleeps 25 seconds, then either sends a ping and counts it, or reconnects when the socket is
     * down or more than 10 pings got no reply. At 25 seconds per cycle, 11 unanswered pings take
     * about 275 seconds. It returns false only once close has cleared client. An interrupt from
     * close makes sleep throw, and startWait catches it.
     */
    private boolean onLoop() throws Exception {
        Thread.sleep(25000);
        if (this.client == null) return false;
        if (!client.connected() || pong > 10) {
            int net = AppUtil.isNetworkAvailable(main);
            Logger.t(TAG, "network status: 0x" + Integer.toHexString(net) + " (" + pong + ")");
            // A zero network status skips the reconnect, so the check simply repeats next cycle.
            if (net != 0) {
                Logger.t(TAG, "client fail: " + pong);
                client.disconnect();
                client.connect();
            }
        } else {
            pong++;
            client.emit("ping");
        }
        return true;
    }

    /**
     * The worker is kept in thread so start can ignore repeat calls while it is alive and close
     * can interrupt its sleep.
     */
    private void startWait() {
        thread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.t(TAG, "creator start");
                    startClient();
                    while (client != null) {
                        // A null baseLayout is taken to mean the page is gone, so the keep-alive
                        // stops.
                        if (main.baseLayout == null) break;
                        if (!onLoop()) break;
                    }
                } catch (Exception ignored) {
                }
                Logger.t(TAG, "creator close");
            }
        });
    }

    /**
     * The same AjwxTask object runs twice. LocatePort calls post with the position; post stores it
     * and starts the object on a worker thread, where run calls "chat.face".
     */
    private void prepare() {
        LocatePort loc = new LocatePort(main, new AjwxTask() {
            private double lng;
            private double lat;

            public void run() {
                JsonModal data = new JsonModal(false);
                data.put("nonce", nonce);
                data.put("extFlag", 0);
                data.put("lon", lng);
                data.put("lat", lat);
                // A null reply shows a toast and stops, so no socket or keep-alive thread is
                // started.
                JsonModal chat = (JsonModal) AjwxUtil.runAjwxTask(main, "chat.face", data, this);
                if (chat == null) {
                    CommonUtil.toast("启动频道失败");
                    return;
                }
                // onStart is queued before chat is stored and the socket starts, so the UI learns
                // of the channel before any join events.
                if (callback != null) handler.obtainMessage(1, chat).sendToTarget();
                ChatCreator.this.chat = chat;
                startWait();
            }

            public void post(Object res) {
                // A finishing activity or a missing layout drops the position and starts no
                // channel.
                if (main.isFinishing()) return;
                if (main.baseLayout == null) return;
                if (res == null) {
                    CommonUtil.toast("位置获取失败");
                    return;
                }
                JsonModal loc = (JsonModal) res;
                lng = loc.optDouble("longitude");
                lat = loc.optDouble("latitude");
                Logger.t(TAG, "longitude: " + lng +
                        ", latitude: " + lat);
                TaskDispatcher.start(this);
            }
        });
        loc.start();
    }

    /**
     * Reached only when a callback exists, because handler is created only then; true marks every
     * message as handled, including unknown codes.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                callback.onStart((JsonModal) msg.obj);
                break;
            case 2:
                callback.onJoin((JsonModal) msg.obj);
                break;
            case 3:
                callback.onLeave((JsonModal) msg.obj);
                break;
            case 4:
                callback.onBroadcast((JsonModal) msg.obj);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A null join, such as a failed create, is still passed to the callback. The broadcast is sent
     * only while a socket is open.
     */
    public void onCreate(Object res) {
        JsonModal join = (JsonModal) res;
        if (join != null && this.client != null) {
            CoreInfo info = (CoreInfo) main.getSetting();
            JsonModal inf = new JsonModal(false);
            // push opens a nested "message" object that receives eid, and pop returns to the top,
            // giving channel plus message.eid.
            inf.put("channel", chat.opt("id"));
            inf.push("message", false);
            inf.put("eid", info.getUid());
            inf.pop();
            client.emit("broadcast", inf);
        }
        if (callback != null) callback.onCreate(join);
    }

    /**
     * Ignored while an earlier worker is still alive; the nonce is kept for create.
     */
    public void start(String nonce) {
        if (thread != null && thread.isAlive()) return;
        this.nonce = nonce;
        prepare();
    }

    public void create() {
        if (chat == null) return;
        JsonModal data = new JsonModal(false);
        data.put("chatType", 1);
        data.put("extFlag", 0);
        data.put("chatId", chat.opt("id"));
        data.put("nonce", nonce);
        // The task runs against the web parent of baseLayout, and its "onCreate@" name points the
        // join reply at this object.
        AjwxUtil.runAjwxTask(main.baseLayout.getWebParent(), "onCreate@chat.create", data, this);
    }

    /**
     * client is cleared before the interrupt, so the woken worker sees null and leaves its loop
     * instead of pinging again.
     */
    public void close() {
        if (client != null) {
            client.release();
            client = null;
            Logger.t(TAG, "client disconnect");
        }
        if (thread != null) thread.interrupt();
    }
}
