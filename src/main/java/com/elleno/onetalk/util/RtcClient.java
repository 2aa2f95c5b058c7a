/*
 * Bridges a WebRTC peer manager to a Socket.IO signalling server. Outgoing calls (invite, offer,
 * candidate, cancel, release, update, data) build nested JsonModal messages and emit them on the
 * socket. Server events registered in startSocket are checked against the bound session, reshaped,
 * and routed to the listener, the PeerManager message handler, the optional RtcQueue or registered
 * holders. Two background loops share the socket: a 5 s checker reconnects until the server
 * answers "attachresp", and then a 25 s pulse takes over, pinging and counting unanswered pings in
 * the shared pong field to decide when to reconnect or stop.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.rtc.client.PeerManager;
import com.elleno.rtc.client.PeerParameters;
import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;
import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public class RtcClient extends PeerManager {
    /**
     * Created on the first addHolder; incoming "data" messages are offered to each holder in
     * insertion order until one returns true.
     */
    private ArrayList<RtcHolder> holders;
    /**
     * Optional; while null, offers and candidates go straight to the handler and accept dispatches
     * at once, otherwise they are buffered through the queue.
     */
    private RtcQueue queue;
    /**
     * The socket, its handler and the checker thread are set up during construction; start
     * controls only whether connect is called immediately.
     */
    public RtcClient(Context context, RtcListener listener, PeerParameters peer, String url, boolean start, boolean debug) {
        super(context, listener, peer);
        startSocket(url, start, debug);
    }

    /**
     * Peer teardown runs first, then the socket listeners are removed and both background threads
     * are interrupted.
     */
    @Override public void onDestroy () {
        super.onDestroy();
        closeSocket();
    }

    /**
     * Splits a combined id at the first '@': "abc@2" gives sid "abc" and subsid "2", while an id
     * without '@' is written whole as sid.
     */
    private void setSid (JsonModal m, String sid) { // session ID string
        int idx = sid.indexOf('@');
        if (idx == -1) {
            m.put("sid", sid);
        } else {
            m.put("sid", sid.substring(0, idx));
            m.put("subsid", sid.substring(idx + 1));
        }
    }

    /**
     * Reverses setSid: when subsid reads as null the sid is returned as is, otherwise the two are
     * rejoined as "sid@subsid".
     */
    private String getSid (JsonModal m) {
        String sid = m.optString("sid");
        String subsid = m.optString("subsid");
        if (subsid != null) sid = sid + "@" + subsid;
        return sid;
    }

    /**
     * Returns null when the id has no '@', which callers use to tell a plain call from a
     * sub-session.
     */
    private String getSubSid (String sid) {
        int idx = sid.indexOf('@');
        if (idx == -1) return null;
        return sid.substring(idx + 1);
    }

    /**
     * Candidates go out as extras.candidate holding the signal plus its type, and every other
     * signal goes out as an "offer" event with extras.mode and extras.sdp. Each push is matched by
     * a pop so the nesting closes before emitting; mode is 0 while a local video track is enabled
     * and 1 otherwise.
     */
    @Override public void send (String sid, String type, JSONObject sig) {
        if ("candidate".equals(type)) {
            JsonModal m = new JsonModal(false);
            setSid(m, sid);
            m.push("extras", Boolean.FALSE); m.push("candidate", sig == null ? Boolean.FALSE : sig);
            m.put("type", type); m.pop(); m.pop();
            client.emit("candidate", m);
        } else {
            JsonModal m = new JsonModal(false);
            setSid(m, sid);
            m.push("extras", Boolean.FALSE); m.put("mode", containsVideoTrack() ? 0 : 1);
            m.push("sdp", sig == null ? Boolean.FALSE : sig); m.pop(); m.pop();
            client.emit("offer", m);
        }
    }

    /**
     * Unlike send, the type and the optional sdp text are written as fields inside extras.sdp; an
     * "offer" is also counted as an answered talk with reason 0. The offer handler calls this with
     * a null sdp to answer without a description.
     */
    public void emitSdp (String sid, int mode, String type, String sdp) {
        if ("offer".equals(type)) StateReport.countTalkAnswer(sid, 0);
        JsonModal m = new JsonModal(false);
        setSid(m, sid);
        m.push("extras", Boolean.FALSE); m.put("mode", mode);
        m.push("sdp", Boolean.FALSE); m.put("type", type);
        if (sdp != null) m.put("sdp", sdp);
        m.pop(); m.pop();
        client.emit("offer", m);
    }

    /**
     * Readiness to stream is signalled to the server by re-attaching under the given name.
     */
    @Override public void emitReadyToStream (String qn) {
        attach(qn);
    }

    public boolean connected () {
        return client.connected();
    }

    public void connect () {
        client.connect();
    }

    public void disconnect () {
        client.disconnect();
    }

    /**
     * Registers this client with the server under name, also saving it as the local name; the
     * server's "attachresp" reply is what stops the checker and starts the pulse.
     */
    private void attach (String name)
    {
        setLocalName(name);
        JsonModal m = new JsonModal(false);
        m.put("qn", name); m.put("ueid", getId()); m.put("ver", 2);
        // The current session from RtcUtil is added under extras only when one exists.
        m.push("extras", Boolean.FALSE); String sid = RtcUtil.getSession();
        m.push("alive", Boolean.TRUE);
        if (sid != null) m.put(sid); m.pop();
        m.pop();
        client.emit("attach", m);
    }

    /**
     * True only when video is allowed and the first local video track is enabled; a stream with no
     * video tracks counts as audio.
     */
    private boolean containsVideoTrack() {
        if (!isAllowVideo()) return false;
        MediaStream local = getLocalMediaStream();
        boolean containsVideo = false;
        if (local != null && local.videoTracks.size() > 0) {
            VideoTrack videoTrack = local.videoTracks.get(0);
            containsVideo = videoTrack.enabled();
        }
        return containsVideo;
    }

    /**
     * Adds extras.mode = 1 only when no video is being sent; with video the extras block is left
     * out entirely.
     */
    public void invite (Object users, String sid) {
        // users: a String for a single invitee, otherwise the invitations
        JsonModal m = new JsonModal(false);
        m.put("sid", sid);
        m.put(users instanceof String ? "invitee" : "invitations", users);
        if (!containsVideoTrack()) {
            m.push("extras", Boolean.FALSE);
            m.put("mode", 1);
            m.pop();
        }
        client.emit("invite", m);
    }

    /**
     * appsid "chat@123" is sent as app "chat" and appsid "123", while an appsid without '@' is
     * sent whole with app "chat". A mode of 0 is omitted, so the server sees no mode field for
     * video calls.
     */
    public void invite (Object users, String sid, String appsid, int mode) {
        // users: a String for a single invitee, otherwise the invitations
        JsonModal m = new JsonModal(false);
        m.put("sid", sid);
        m.put(users instanceof String ? "invitee" : "invitations", users);
        m.push("extras", Boolean.FALSE);
        if (appsid != null) {
            int idx = appsid.indexOf('@');
            if (idx == -1) {
                m.put("app", "chat");
            } else {
                m.put("app", appsid.substring(0, idx));
                appsid = appsid.substring(idx + 1);
            }
            m.put("appsid", appsid);
        }
        if (mode != 0) {
            m.put("mode", mode);
        }
        m.pop();
        client.emit("invite", m);
    }

    /**
     * Picks mode 0 when a local video track is enabled and 1 otherwise, then delegates.
     */
    public void invite (Object users, String sid, String appsid) {
        invite(users, sid, appsid,
                containsVideoTrack() ? 0 : 1);
    }

    public void join (JsonModal ct) {
        client.emit("join", ct);
    }

    public void emit (String name, JsonModal params) {
        client.emit(name, params);
    }

    /**
     * The event name is written inside the data object after pushing into it, which matches how
     * the "data" handler reads data.event.
     */
    public void event (String sid, String name, JsonModal params) {
        JsonModal m = new JsonModal(false);
        m.put("sid", sid); m.push("data", params == null ? Boolean.FALSE : params);
        m.put("event", name); m.pop();
        client.emit("data", m);
    }

    /**
     * The sid is split the same way as for offers, so "abc@2" is sent as sid plus subsid.
     */
    public void update (String sid, int mode) {
        JsonModal m = new JsonModal(false);
        setSid(m, sid); m.push("extras", Boolean.FALSE);
        m.put("mode", mode); m.pop();
        client.emit("update", m);
    }

    /**
     * Without a queue, or when not enqueuing, a local "init" message from qn is fed straight into
     * the message handler rather than sent to the server; otherwise the acknowledgement is
     * deferred to the queue.
     */
    public void accept (String qn, boolean enqueue) {
        if (!enqueue || this.queue == null) {
            StateReport.countTalkAnswer(qn, 0);
            JsonModal m = new JsonModal(false);
            m.put("from", qn); m.put("type", "init"); m.pop();
            handler.onMessage(m.toGeneric());
        } else {
            queue.addAckReq(qn);
        }
    }

    /**
     * The reason is recorded in the talk statistics before the cancel is emitted.
     */
    public void cancel (String qn, int reason) {
        StateReport.countTalkAnswer(qn, reason);
        JsonModal m = new JsonModal(false);
        setSid(m, qn); m.put("reason", reason);
        client.emit("cancel", m);
    }

    public void release (String qn) {
        JsonModal m = new JsonModal(false);
        setSid(m, qn); client.emit("release", m);
    }

    /**
     * The session, when present, travels inside an "alive" object; replies arrive as "pong" and
     * reset the shared counters.
     */
    private void emitPing () {
        String sid = RtcUtil.getSession();
        JsonModal data = new JsonModal(false);
        data.push("alive", Boolean.TRUE);
        if (sid != null) data.put(sid); data.pop();
        client.emit("ping", data);
    }

    /**
     * Handshake state for tryPing: 0 idle, 1 ping sent and waiting, 2 pong received.
     */
    private int ping = 0;
    /**
     * Two-step probe: the first active call sets state 1, pings if connected and returns false;
     * once a pong moves the state to 2, the next call resets it to 0 and returns the connection
     * state. An inactive call resets at once and only reports the connection.
     */
    public boolean tryPing (boolean active) {
        if (ping == 2 || !active) {
            ping = 0;
            return client.connected();
        } else {
            ping = 1;
            if (client.connected()) {
                emitPing();
            }
            return false;
        }
    }

    /**
     * Set to null by the thread itself on exit, so startPulse can start a fresh loop later.
     */
    private Thread pulse;
    /**
     * Counts pings sent by the pulse that have not been answered; any "pong" resets it to 0.
     */
    private int pong = 0;
    public final static int PULSE_INTERVAL = 25000;
    /**
     * Does nothing while a pulse thread exists; closePulse interrupts it, and the null written on
     * exit allows a restart.
     */
    public void startPulse() {
        if (pulse == null) {
            pulse = TaskDispatcher.start(new Runnable() {
                @Override public void run () {
                    Logger.t("RTC", "pulse start", Logger.LEVEL_WARN);
                    // -1 means no healthy tick has happened since the loop started; the first
                    // reconnect then happens without counting, and a healthy tick arms the counter
                    // at 0.
                    int retry = -1;
                    try {
                        while (!Thread.interrupted()) {
                            Thread.sleep(PULSE_INTERVAL);
                            // A non-zero pong means the ping from the previous tick, 25 s ago, got
                            // no answer, which is treated like a lost connection.
                            if (!client.connected() || pong != 0) {
                                CoreActivity main = CoreActivity.getActivity(-1);
                                // With no activity or the app in the background the loop ends
                                // rather than reconnecting.
                                if (main != null && AppState.isFront()) {
                                    int net = AppUtil.isNetworkAvailable(main);
                                    Logger.t("RTC", "network status: 0x" + Integer.toHexString(net) +
                                            " (" + pong + ")", Logger.LEVEL_WARN);
                                    // With no network nothing is done this tick and the loop waits
                                    // for the next one.
                                    if (net != 0) {
                                        // On a mixed network a connected socket gets up to 10
                                        // extra pings before being torn down; pong counts them, so
                                        // the 10th unanswered tick falls through to a reconnect.
                                        if (client.connected() && RtcUtil.isMixedNetwrok() && pong < 10) {
                                            pong++;
                                            emitPing();
                                        } else {
                                            if (RtcUtil.isWakeOffline())
                                                RtcUtil.wakeUp(main, -1);
                                            client.disconnect();
                                            // Once armed, retries run 0→1, 1→2, 2→3, each
                                            // reconnecting; at 3 the loop gives up, so at most
                                            // three counted retries follow a healthy tick.
                                            if (retry == -1) {
                                                client.connect();
                                            } else if (retry < 3) {
                                                retry++;
                                                Logger.t("RTC", "client retry again: " + retry,
                                                        Logger.LEVEL_WARN);
                                                client.connect();
                                            } else {
                                                Logger.t("RTC", "client fail to retry",
                                                        Logger.LEVEL_WARN);
                                                break;
                                            }
                                            // The offline alert is raised only when RtcUtil allows
                                            // it for the given argument; it is cleared again on a
                                            // later healthy tick.
                                            if (RtcUtil.isAlertOffline(6)) {
                                                RtcUtil.alertOffline(main, true);
                                            }
                                        }
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                // A healthy tick resets the retry budget, but only once it has
                                // been armed.
                                if (retry != -1) retry = 0;
                                if (RtcUtil.hasAlertOffline()) {
                                    CoreActivity main = CoreActivity.getActivity(-1);
                                    if (main != null) {
                                        RtcUtil.alertOffline(main, false);
                                    } else {
                                        break;
                                    }
                                }
                                // Counted before sending so that, without a pong within the
                                // interval, the next tick sees pong != 0.
                                pong++;
                                emitPing();
                            }
                        }
                        Logger.t("RTC", "pulse close", Logger.LEVEL_WARN);
                    } catch (Exception ex) {
                        if (ex instanceof InterruptedException) ex = Logger.LEVEL_WARN;
                        Logger.t("RTC", "pulse close", ex);
                    }
                    // Runs on every exit path, including break, interruption and exceptions.
                    pulse = null;
                }
            }, "RTC-Pulse");
        }
    }
    public void closePulse () {
        if (pulse != null) pulse.interrupt();
    }

    /**
     * Reconnect loop used before attach succeeds; cleared by the thread on exit so it can be
     * restarted.
     */
    private Thread checker;
    public final static int CHECKER_INTERVAL = 5000;
    /**
     * Does nothing while a checker thread exists; the "attachresp" handler stops it in favour of
     * the pulse.
     */
    public void startChecker () {
        if (checker == null) {
            checker = TaskDispatcher.start(new Runnable() {
                @Override public void run () {
                    Logger.t("RTC", "checker start", Logger.LEVEL_WARN);
                    try {
                        while (!Thread.interrupted()) {
                            Thread.sleep(CHECKER_INTERVAL);
                            // Only a disconnected socket is acted on; unlike the pulse, there is
                            // no ping and no retry limit.
                            if (!client.connected()) {
                                CoreActivity main = CoreActivity.getActivity(-1);
                                // As in the pulse, the loop ends when there is no activity or the
                                // app is in the background.
                                if (main != null && AppState.isFront()) {
                                    int net = AppUtil.isNetworkAvailable(main);
                                    Logger.t("RTC", "network status: 0x" + Integer.toHexString(net),
                                            Logger.LEVEL_WARN);
                                    if (net != 0) {
                                        // Re-checked after the network query, since the socket may
                                        // have reconnected meanwhile.
                                        if (!client.connected()) {
                                            Logger.t("RTC", "client retry again",
                                                       Logger.LEVEL_WARN);
                                            client.disconnect();
                                            client.connect();
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        Logger.t("RTC", "checker close", Logger.LEVEL_WARN);
                    } catch (Exception ex) {
                        if (ex instanceof InterruptedException) ex = Logger.LEVEL_WARN;
                        Logger.t("RTC", "checker close", ex);
                    }
                    checker = null;
                }
            }, "RTC-Checker");
        }
    }
    public void closeChecker () {
        if (checker != null) checker.interrupt();
    }

    // socket initial
    private Socket client;
    /**
     * Receives the SDP and candidate messages built by the socket handlers and by accept.
     */
    private PeerManager.MessageHandler handler;
    /**
     * Every listener is registered before the optional connect, so no server event arrives
     * unhandled.
     */
    private void startSocket (String url, boolean start, boolean debug) {
        IO.Options opts = new IO.Options(); opts.debug = debug;
        client = IO.socket(url, opts);
        handler = new PeerManager.MessageHandler();
        startChecker();

        client.on("connect", new Emitter.Listener() {
            @Override public void call (Object... args) {
                CoreActivity main = CoreActivity.getActivity(-1);
                // The id is read from the activity's setting, so a connect without an activity
                // delivers no id.
                if (main == null) return;
                CoreInfo ui = (CoreInfo) main.getSetting();
                handler.onId(ui.getAid());
            }
        });
        client.on("disconnect", new Emitter.Listener() {
            @Override public void call (Object... args) {
                handler.onDisconnect(args);
            }
        });
        client.on("connect_error", new Emitter.Listener() {
            @Override public void call (Object... args) {
                // Passes the first error argument to the listener, or null when the event carries
                // none.
                mListener.onError(args != null && args.length > 0 ? args[0] : null);
            }
        });
        client.on("ping", new Emitter.Listener() {
            @Override public void call(Object... args) {
                // Server-initiated pings are answered directly and do not touch the client's own
                // counters.
                client.emit("pong");
            }
        });
        client.on("pong", new Emitter.Listener() {
            @Override public void call(Object... args) {
                // Completes a tryPing handshake and clears the pulse's unanswered count at the
                // same time.
                if (ping == 1) ping = 2;
                pong = 0;
            }
        });
        client.on("attachresp", new Emitter.Listener() {
            @Override public void call (Object... args) {
                // A result of 11 is treated as refusal and the session is released; any other
                // reply counts as a successful attach.
                if (args != null && args.length > 0 &&
                        ((JsonModal)args[0]).optInt("result") == 11) {
                    Logger.t("RTC", "client refused: " + RtcClient.this.getName(),
                            Logger.LEVEL_WARN);
                    RtcUtil.release();
                } else {
                    Logger.t("RTC", "client attach: " + RtcClient.this.getName(),
                            Logger.LEVEL_WARN);
                    // The pulse replaces the checker from here on, starting with a clean
                    // unanswered count.
                    RtcClient.this.closeChecker();
                    pong = 0; startPulse();
                }
            }
        });
        client.on("init", new Emitter.Listener() {
            @Override public void call (Object... args) {
                JsonModal m = (JsonModal) args[0];
                // On Android 10 (API 29) and later the incoming message is also kept as a pending
                // cache.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    XGEvent.setPendingCache(m, 1);
                }
                StateReport.countTalkInit(m);
                // Forcing subsid "*" makes getSid return "sid@*", which sends such invites down
                // the sub-session branch below.
                if (m.optInt("inviterType") == 1) {
                    m.put("subsid", "*");
                }
                String module = m.optString("module");
                // Messages without a module or for "webrtc" are handled here, and any other module
                // is passed on to RtcUtil.callThird.
                if (module == null || module.equals("webrtc")) {
                    String sid = getSid(m);
                    // A plain sid is reported with the inviter's name and id; mode stays 0 unless
                    // extras carries one.
                    if (sid.indexOf('@') == -1) {
                        int mode = 0;
                        if (m.asModal("extras") != null) {
                            mode = m.optInt("mode");
                            m.pop();
                        }
                        mListener.onCallSyn(sid, m.optString("inviterName"),
                                m.optString("inviter"), mode);
                    } else {
                        int mode = 0; String exts = null;
                        if (m.asModal("extras") != null) {
                            mode = m.optInt("mode");
                            String appsid = m.optString("appsid");
                            if (appsid != null) {
                                String app = m.optString("app");
                                if (app != null) {
                                    // The app is prefixed to appsid; for "bc" the push control and
                                    // interaction mode are appended, so app "bc", appsid "x",
                                    // pushCtrl 0 and interMode 2 give "bc@x@0@2". A pushCtrl of 0
                                    // also turns mode 0 into 1.
                                    appsid = app + "@" + appsid;
                                    if ("bc".equals(app)) {
                                        appsid = appsid + "@" + m.optInt("pushCtrl", -1) +
                                                "@" + m.optInt("interMode", -1);
                                        if (mode == 0 && m.optInt("pushCtrl", -1) == 0) {
                                            mode = 1;
                                        }
                                    }
                                }
                            }
                            // Builds the extra JSON passed to the listener: appsid, meeting and hd
                            // flags when positive, and a session object holding an extras object
                            // with the access and pin codes plus the sid. exts stays null when the
                            // message has no extras.
                            JsonModal pm = new JsonModal(false);
                            pm.put("appsid", appsid);
                            if (m.optInt("meeting") > 0) {
                                pm.put("meeting", 1);
                            }
                            if (m.optInt("hd") > 0) {
                                pm.putNotCast("hd", m.opt("hd"));
                            }
                            pm.push("session", Boolean.FALSE); pm.push("extras", Boolean.FALSE);
                            pm.putNotCast("otAccessCode", m.opt("otAccessCode"));
                            pm.putNotCast("otPinCode", m.opt("otPinCode"));
                            pm.pop(); pm.putNotCast("sid", sid);
                            pm.pop(); exts = pm.toString();
                            m.pop();
                        }
                        String users = RtcUtil.getJoiningList(m);
                        mListener.onCallSyn(sid, users, exts, mode);
                    }
                } else {
                    RtcUtil.callThird(module, m);
                }
            }
        });
        client.on("update", new Emitter.Listener() {
            @Override public void call (Object... args) {
                JsonModal m = (JsonModal) args[0];
                // Messages for a session that RtcUtil does not report as bound are logged and
                // dropped here and in the other session handlers.
                if (!RtcUtil.isBinding(m.optString("sid"))) {
                    Logger.t("RTC", "update ignore of not binding: " + args[0],
                            Logger.LEVEL_WARN);
                    return;
                }
                String sid = getSid(m);
                int mode = 0;
                if (m.asModal("extras") != null) {
                    mode = m.optInt("mode");
                    // A reason inside extras is reported separately as a small JSON object with
                    // the sid and reason before the mode update reaches the listener.
                    if (m.exist("reason")) {
                        JsonModal extra = new JsonModal(false);
                        extra.put("sid", sid); extra.put("reason", m.optInt("reason"));
                        RtcUtil.callStatus(1026, extra.toString());
                    }
                    m.pop();
                }
                mListener.onCall(sid, null, mode);
            }
        });
        client.on("cancel", new Emitter.Listener() {
            @Override public void call (Object... args) {
                // Pending notification intents and setup state are reset before the binding check,
                // so they are cleared even for an unbound session.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    XGEvent.cancelPendingIntent();
                }
                RtcUtil.resetSetup();
                JsonModal m = (JsonModal) args[0];
                if (!RtcUtil.isBinding(m.optString("sid"))) {
                    Logger.t("RTC", "cancel ignore of not binding: " + args[0],
                            Logger.LEVEL_WARN);
                    return;
                }
                // The reason is passed through as text; the second argument is always null here.
                mListener.onCallAck(getSid(m), null, m.optString("reason"));
            }
        });
        client.on("release", new Emitter.Listener() {
            @Override public void call (Object... args) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    XGEvent.cancelPendingIntent();
                }
                RtcUtil.resetSetup();
                JsonModal m = (JsonModal) args[0];
                if (!RtcUtil.isBinding(m.optString("sid"))) {
                    Logger.t("RTC", "release ignore of not binding: " + args[0],
                            Logger.LEVEL_WARN);
                    return;
                }
                // Same order as "cancel": intents and setup are reset first, then the bound
                // session is reported as ended.
                mListener.onCallOut(getSid(m), null, m.optString("reason"));
            }
        });
        client.on("offer", new Emitter.Listener() {
            @Override public void call (Object... args) {
                JsonModal m = (JsonModal) args[0];
                if (!RtcUtil.isBinding(m.optString("sid"))) {
                    Logger.t("RTC", "offer ignore of not binding: " + args[0],
                            Logger.LEVEL_WARN);
                    return;
                }
                String sid = getSid(m);
                // The sdp object found inside extras is wrapped whole as the payload of a handler
                // message from sid; popping back to extras lets reason, mode and from be read
                // afterwards.
                if (m.asModal("extras") != null) {
                if (m.asModal("sdp") != null) {
                    String type = m.optString("type");
                    String sdp = m.optString("sdp");
                    JsonModal im = new JsonModal(false);
                    im.put("type", type);
                    im.put("from", sid);
                    im.putNotCast("payload", m.toGeneric());
                    m.pop();
                    if (m.optInt("reason") == 19) {
                        RtcUtil.callStatus(-8, "19");
                    }
                    int mode = m.optInt("mode");
                    // A mode of 1 is reported to the listener before the acknowledgement.
                    if (mode == 1) mListener.onCall(sid, "1", 1);
                    if ("offer".equals(type)) {
                        String subsid = getSubSid(sid);
                        // For a sub-session with sender details the acknowledgement carries
                        // "name\tid\tsubsid", for example "Ann\t42\t2".
                        if (subsid != null && m.asModal("from") != null) {
                            String nick = m.optString("name");
                            String number = m.optString("id");
                            m.pop();
                            mListener.onCallAck(sid, nick + "\t" + number + "\t" + subsid, null);
                        } else {
                            mListener.onCallAck(sid, null, null);
                        }
                        // An offer with no SDP text is answered at once with an empty answer, with
                        // mode 0 when third-party video is enabled and 1 otherwise.
                        if (sdp == null) {
                            emitSdp(sid, RtcUtil.enableVideoAtThird() ? 0 : 1, "answer", null);
                        } else {
                            if (queue != null) {
                                // With a queue, a duplicate offer for an existing peer is reported
                                // with -5 instead of being queued; without one, the offer is
                                // dispatched only if a new peer could be created.
                                if (containsPeer(sid)) {
                                    RtcUtil.callStatus(-5, m.toString());
                                } else {
                                    queue.addOfferReq(sid, im.toGeneric());
                                }
                            } else {
                                if (createPeer(sid)) {
                                    handler.onMessage(im.toGeneric());
                                } else {
                                    RtcUtil.callStatus(-5, m.toString());
                                }
                            }
                        }
                    } else {
                        mListener.onCallAck(sid, null, null);
                        // Answers are acknowledged, and passed to the handler only when they carry
                        // SDP text.
                        if (sdp != null) handler.onMessage(im.toGeneric());
                    }
                } }
            }
        });
        client.on("candidate", new Emitter.Listener() {
            @Override public void call (Object... args) {
                JsonModal m = (JsonModal) args[0];
                if (!RtcUtil.isBinding(m.optString("sid"))) {
                    Logger.t("RTC", "candidate ignore of not binding: " + args[0],
                            Logger.LEVEL_WARN);
                    return;
                }
                String sid = getSid(m);
                // Enters extras and then candidate, so the payload is the candidate object itself;
                // type defaults to "candidate" when absent.
                m.ofModal("extras"); m.ofModal("candidate");
                String type = m.optString("type", "candidate");
                JsonModal im = new JsonModal(false);
                im.put("type", type);
                im.put("from", sid);
                im.putNotCast("payload", m.toGeneric());
                // The queue consumes the candidate when addCandidate returns true; otherwise it
                // goes straight to the handler.
                if (queue != null && queue.addCandidate(sid, im.toGeneric())) {

                } else {
                    handler.onMessage(im.toGeneric());
                }
                // Leaves candidate and then extras, undoing the two ofModal steps.
                m.pop(); m.pop();
            }
        });
        client.on("data", new Emitter.Listener() {
            @Override public void call (Object... args) {
                JsonModal m = (JsonModal) args[0];
                // StreamEvent lists are flattened into one tab-separated string. When the first
                // stream has a streamUrl each record has five fields (layerCount, closed, eid,
                // name, streamUrl), prefixed by "@" for a full list; otherwise four:
                // "deviceId@actorNum", name, uid, streamId. Two such records give
                // "d1@3\tA\tu1\ts1\td2@4\tB\tu2\ts2".
                if ("StreamEvent".equals(m.opt("event"))) {
                    if (m.asModal("extras") != null) {
                    if (!RtcUtil.isBinding(m.optString("sid"))) {
                        Logger.t("RTC", "StreamEvent ignore of not binding: " + args[0],
                                Logger.LEVEL_WARN);
                        return;
                    }
                    boolean isFull = m.optBoolean("full");
                    if (m.asModal("streams") != null) {
                        int l = m.length();
                        if (l > 0) {
                            StringBuilder nb = new StringBuilder();
                            // The format is chosen once from the first entry and applied to every
                            // stream in the list.
                            boolean isOneRtc = m.optModal(0).exist("streamUrl");
                            if (isOneRtc && isFull) {
                                nb.append("@");
                            }
                            for (int i = 0; i < l; i++) {
                                m.ofModal(i);
                                if (i > 0) nb.append("\t");
                                if (isOneRtc) {
                                    nb.append(m.optInt("layerCount"));
                                    nb.append("\t");
                                    nb.append(m.optString("closed"));
                                    nb.append("\t");
                                    nb.append(m.optString("eid"));
                                    nb.append("\t");
                                    nb.append(m.optString("name"));
                                    nb.append("\t");
                                    nb.append(m.optString("streamUrl"));
                                } else {
                                    nb.append(m.optString("deviceId"));
                                    nb.append("@");
                                    nb.append(m.optString("actorNum"));
                                    nb.append("\t");
                                    nb.append(m.optString("name"));
                                    nb.append("\t");
                                    nb.append(m.optString("uid"));
                                    nb.append("\t");
                                    nb.append(m.optString("streamId"));
                                }
                                m.pop();
                            }
                            m.pop();
                            RtcUtil.callStatus(-6, nb.toString());
                        }
                        m.pop();
                    } }
                } else if ("LayoutEvent".equals(m.opt("event"))) {
                    if (m.asModal("extras") != null) {
                    if (!RtcUtil.isBinding(m.optString("sid"))) {
                        Logger.t("RTC", "LayoutEvent ignore of not binding: " + args[0],
                                Logger.LEVEL_WARN);
                        return;
                    }
                    if (m.asModal("layouts") != null) {
                        int l = m.length();
                        if (l > 0) {
                            StringBuilder nb = new StringBuilder();
                            for (int i = 0; i < l; i++) {
                                if (i > 0) nb.append("\t");
                                nb.append(m.optString(i));
                            }
                            RtcUtil.callStatus(2000, nb.toString());
                        }
                        m.pop();
                    } }
                } else if (m.exist("data")) {
                    boolean isHold = false;
                    if (holders != null && holders.size() > 0) {
                        for (int i = 0; i < holders.size(); i++) {
                            if (holders.get(i).onMessage(m)) {
                                isHold = true;
                                break;
                            }
                        }
                    }
                    if (!RtcUtil.isBinding(m.optString("sid"))) {
                        if (!isHold) Logger.t("RTC", "data ignore of not binding: " + args[0],
                                Logger.LEVEL_WARN);
                        return;
                    }
                    if (m.asModal("data") != null) {
                        // The drawpad app has its own start and stop codes, while other
                        // "app"-prefixed URIs are reported with the whole data object.
                        if (TextUtils.equals("init-app", m.optString("event"))) {
                            String uri = m.optString("uri");
                            if (TextUtils.equals("app:drawpad", uri)) {
                                RtcUtil.callStatus(1008, null);
                            } else if (uri != null && uri.startsWith("app")) {
                                RtcUtil.callStatus(1024, m.toGeneric().toString());
                            }
                        } else if (TextUtils.equals("stop-app", m.optString("event"))) {
                            String uri = m.optString("uri");
                            if (TextUtils.equals("app:drawpad", uri)) {
                                RtcUtil.callStatus(1009, null);
                            } else if (uri != null && uri.startsWith("app")) {
                                RtcUtil.callStatus(1025, m.toGeneric().toString());
                            }
                        } else if (TextUtils.equals("mute-on", m.optString("event"))) {
                            // Mute changes are reported as "id\tname\ttrue" or "false", and only
                            // when the data has a from object.
                            if (m.asModal("from") != null) {
                                RtcUtil.callStatus(1023, m.optString("id") + "\t" +
                                        m.optString("name") + "\t" + "true");
                                m.pop();
                            }
                        } else if (TextUtils.equals("mute-off", m.optString("event"))) {
                            if (m.asModal("from") != null) {
                                RtcUtil.callStatus(1023, m.optString("id") + "\t" +
                                        m.optString("name") + "\t" + "false");
                                m.pop();
                            }
                        }
                        m.pop();
                    }
                }
            }
        });

        // Connecting last guarantees every listener above is in place first.
        if (start) client.connect();
    }

    /**
     * Listeners are removed and the socket released before the loops are interrupted, so a loop
     * waking in between does not reconnect a released socket through a listener.
     */
    public void closeSocket () {
        client.off();
        client.release();
        closeChecker();
        closePulse();
    }

    public Socket getSocket () {
        return client;
    }

    public PeerManager.MessageHandler getHandler () {
        return handler;
    }

    public RtcQueue getQueue() {
        return queue;
    }
    public void setQueue(RtcQueue queue) {
        this.queue = queue;
    }

    /**
     * Holders stay registered until removeHolder; the same holder added twice is offered each
     * message twice.
     */
    public void addHolder (RtcHolder holder) {
        if (holders == null) holders = new ArrayList<>();
        holders.add(holder);
    }

    public void removeHolder (RtcHolder holder) {
        if (holders != null) holders.remove(holder);
    }
}
