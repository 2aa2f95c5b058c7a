package com.elleno.onetalk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.rtc.client.PeerParameters;
import com.elleno.rtc.third.RtcCaller;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.AppState;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.webrtc.AudioTrack;
import org.webrtc.CapturerInterceptor;
import org.webrtc.CapturerObserver;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.PeerConnection;
import org.webrtc.WebRtcLoggable;

/**
 * The call controller: keeps the one signalling client (RtcClient) of the logged-in user, the
 * event listener that hands its events to the bound call page (RtcEvent.Callback), the RTC
 * settings of the user, the floating call windows and the third-party engines (RtcThird).
 */
public class RtcUtil {
    private static final String TAG = "RTC";

    /** bit 1: ring, bit 2: vibrate (pref _rtc_alert) */
    public static int RTC_ALERT = 3;
    /** bit 1: keep service, 2: alert offline, 4: fix rtcp-fb, 8: wake when offline, 16: mixed network (pref _rtc_extra) */
    public static int RTC_EXTRA = 1;
    public static boolean RTC_FRONT = true;
    public static boolean RTC_ROTATE = true;
    /** video profile: 1, 2 low profiles, above 2 the resolution RTC_VIDEO - 2 */
    public static int RTC_VIDEO = 3;
    /** the preferred engine: an index of MODULES */
    public static int RTC_THIRD = 0;
    public static int RTC_GAIN_LEVEL = 1;
    /** the linear gain of remote audio the session asks for, below 0.01 none */
    public static double RTC_GAIN;
    public static boolean RTC_SFU;
    public static String RTC_URL;

    private static final int EXTRA_KEEP = 1, EXTRA_ALERT = 2, EXTRA_RTCP = 4, EXTRA_WAKE = 8,
            EXTRA_MIXED = 16;
    private static final String[] MODULES = { "webrtc", "onertc", "trtc", "xylink", "huaweivc" };
    private static final String[] THIRD_CLASSES = { "com.elleno.onetalk.util.OneRtc",
            "com.elleno.trtc.TxRtc", "com.elleno.talk.XYLink", "com.elleno.ecsdk.EcSdk" };

    private static RtcClient client;
    private static final RtcEvent event = new RtcEvent();
    private static String[][] iceServers;
    private static boolean setup;
    private static int offlineCount;
    private static boolean offlineShown;
    private static PowerManager.WakeLock waitLock;
    private static TalkXnBasePresenter shrinkWindow;
    private static final ArrayList<RtcHolder> holders = new ArrayList<>();
    private static final HashMap<String, Object> thirdData = new HashMap<>();

    /** The engines loaded by name report their calls here. */
    private static final RtcCaller CALLER = new RtcCaller() {
        @Override public JsonModal getInitData(String from) {
            Object data = thirdData.remove(from);
            return data instanceof JsonModal ? (JsonModal) data : null;
        }
        @Override public void onCallSyn(JsonModal info) {
            CoreActivity main = CoreActivity.getActivity(-1);
            if (main == null || main.baseLayout == null) return;
            open(main.baseLayout.getWebParent(), info);
        }
        @Override public void setThirdData(String msgType, String msgBody) {
            thirdData.put(msgType, msgBody);
        }
    };

    // ---------------------------------------------------------------- client

    /** Creates the signalling client for RTC_URL and connects it. */
    public static void start() {
        if (client != null || RTC_URL == null) return;
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) return;
        PeerConnFactoryMock.setEglEncoder(main.getMainPref().getBoolean("rtc_egl_encoder", true));
        String enc = main.getMainPref().getString("rtc_h264_encoder", null);
        if (enc != null) PeerConnFactoryMock.setH264Encoder(enc);
        String dec = main.getMainPref().getString("rtc_h264_decoder", null);
        if (dec != null) PeerConnFactoryMock.setH264Decoder(dec);
        setVoipTrack(main.getMainPref().getBoolean("rtc_voip", true));

        PeerParameters params = new PeerParameters(true, true, iceServers);
        params.fixRtcpFb = isFixRtcpFb();
        if (hasWebrtcLog(main)) {
            params.loggable = new WebRtcLoggable(getWebrtcLog(main).getAbsolutePath(), false);
        }
        boolean debug = main.getMainPref().getInt("rtc_debugging", 0) == 1;
        client = new RtcClient(main.getApplicationContext(), event, params, RTC_URL, true, debug);
        for (RtcHolder holder : holders) client.addHolder(holder);
        Logger.t(TAG, "client start: " + RTC_URL, Logger.LEVEL_WARN);
    }

    /** Starts the client when there is none, or reconnects it when it lost its connection. */
    public static void check() {
        if (client == null) {
            start();
        } else if (!client.connected()) {
            client.connect();
        }
    }

    /** Drops the client; a later user.verify starts a new one. */
    public static void release() {
        if (client != null) {
            RtcClient old = client;
            client = null;
            old.onDestroy();
        }
        RTC_URL = null;
        event.setCallback(null);
        setup = false;
    }

    public static void disconnect() {
        if (client != null) client.disconnect();
    }

    public static boolean isCreated() {
        return client != null;
    }

    public static boolean isConnected() {
        return client != null && client.connected();
    }

    /** The socket is connected: the client is registered under the user's token. */
    public static void setReady() {
        String token = ChatHandler.checkToken();
        if (client != null && token != null) client.setName("a2:" + token);
    }

    public static boolean tryPing(boolean active) {
        return client != null && client.tryPing(active);
    }

    public static void emit(String name, JsonModal data) {
        if (client != null) client.emit(name, data);
    }

    public static void join(JsonModal session) {
        if (client != null) client.join(session);
    }

    public static boolean post(Runnable task) {
        return client != null && client.post(task);
    }

    /**
     * A signalling message that came another way (push, MQTT, the web page) is handled as if the
     * socket delivered it: its type names the event, an invitation has none.
     */
    public static void procMessage(JsonModal data) {
        if (client == null || data == null) return;
        String type = data.optString("type");
        if (type == null) type = data.exist("inviter") || data.exist("subsid") ? "init" : "offer";
        client.getSocket().proc(type, data);
    }

    public static void runPeerMessage(Object message) {
        if (client != null) client.getHandler().onMessage(message);
    }

    public static void addHolder(RtcHolder holder) {
        holders.add(holder);
        if (client != null) client.addHolder(holder);
    }

    public static void removeHolder(RtcHolder holder) {
        holders.remove(holder);
        if (client != null) client.removeHolder(holder);
    }

    public static RtcQueue getQueue() {
        return client != null ? client.getQueue() : null;
    }

    public static void setQueue(RtcQueue queue) {
        if (client != null) client.setQueue(queue);
    }

    // ---------------------------------------------------------------- ICE servers

    /** userApps stands in its "servers" array: strings or {url(s), username, credential}. */
    public static void setIceServer(JsonModal userApps) {
        iceServers = readIceServers(userApps);
    }

    /** The session's own servers for this call only; null goes back to the user's servers. */
    public static void setIceTemporary(JsonModal session) {
        if (client == null) return;
        String[][] servers = session == null ? iceServers : readIceServers(session);
        java.util.LinkedList<PeerConnection.IceServer> list = client.getIceServers();
        list.clear();
        if (servers == null) return;
        for (String[] s : servers) {
            list.add(s.length > 1 ? PeerConnFactoryMock.createIceServer(s[0], s[1], s[2])
                    : PeerConnFactoryMock.createIceServer(s[0]));
        }
    }

    private static String[][] readIceServers(JsonModal servers) {
        if (servers == null) return null;
        int len = servers.length();
        ArrayList<String[]> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            if (servers.optModal(i) == null) {
                String url = servers.optString(i);
                if (url != null) list.add(new String[]{ url });
                continue;
            }
            servers.ofModal(i);
            String url = servers.optString("urls", servers.optString("url"));
            String user = servers.optString("username");
            if (url != null) {
                list.add(user == null ? new String[]{ url }
                        : new String[]{ url, user, servers.optString("credential", "") });
            }
            servers.pop();
        }
        return list.isEmpty() ? null : list.toArray(new String[list.size()][]);
    }

    // ---------------------------------------------------------------- binding of a call page

    public static void bind(RtcEvent.Callback callback, boolean video) {
        bind(callback, video, true);
    }

    /** camera false binds the page without opening the camera (a watching audience). */
    public static void bind(RtcEvent.Callback callback, boolean video, boolean camera) {
        event.setCallback(callback);
        if (client == null) return;
        client.reuse();
        client.setAllowVideo(video);
        if (camera) client.start(RTC_FRONT);
    }

    public static void bind(RtcEvent.Callback callback, boolean video, int width, int height, int fps) {
        bind(callback, video, width, height, fps, false, false);
    }

    public static void bind(RtcEvent.Callback callback, boolean video, int width, int height, int fps,
                            boolean vad, boolean simulcast) {
        event.setCallback(callback);
        if (client == null) return;
        client.reuse(vad, simulcast);
        client.setAllowVideo(video);
        if (video) client.start(RTC_FRONT, width, height, fps);
        else client.start(RTC_FRONT);
    }

    /** Only swaps the page that gets the events, the connections go on (floating window). */
    public static void bindDirectly(RtcEvent.Callback callback) {
        event.setCallback(callback);
    }

    public static void unbindDirectly() {
        event.setCallback(null);
    }

    /** The call is over: its connections, camera and media factory are released. */
    public static void unbind() {
        event.setCallback(null);
        setup = false;
        if (client != null) {
            client.setQueue(null);
            client.reset();
        }
    }

    public static boolean isTalking() {
        return event.getCallback() != null;
    }

    /**
     * A call page is bound, or is binding: a group page starts its peer queue (RtcQueue, which
     * ends once this turns false) just before it binds.
     */
    public static boolean isBinding() {
        return event.getCallback() != null || setup;
    }

    public static boolean isBinding(String sid) {
        RtcEvent.Callback callback = event.getCallback();
        return callback != null && callback.onVerify(sid);
    }

    public static String getSession() {
        RtcEvent.Callback callback = event.getCallback();
        return callback != null ? callback.onSession() : null;
    }

    /** A call page is being opened but not bound yet. */
    public static boolean isSetup() {
        return setup;
    }

    public static void resetSetup() {
        setup = false;
    }

    public static boolean isCalling(String caller) {
        return event.isCalling(caller);
    }

    public static int isJoining(String from, String users, int mode) {
        return event.isJoining(from, users, mode);
    }

    /**
     * The members already in a group call as name, uid and subsid triples joined by tabs, from
     * the message's "users" ({name, id, subsid}) or else from its inviter.
     */
    public static String getJoiningList(JsonModal m) {
        StringBuilder sb = new StringBuilder();
        if (m.asModal("users") != null) {
            int len = m.length();
            for (int i = 0; i < len; i++) {
                m.ofModal(i);
                if (sb.length() > 0) sb.append('\t');
                sb.append(m.optString("name", "")).append('\t')
                        .append(m.optString("id", m.optString("uid", ""))).append('\t')
                        .append(m.optString("subsid", ""));
                m.pop();
            }
            m.pop();
        } else {
            sb.append(m.optString("inviterName", "")).append('\t')
                    .append(m.optString("inviter", "")).append('\t')
                    .append(m.optString("subsid", ""));
        }
        return sb.toString();
    }

    public static void callStatus(int status, String info) {
        event.callStatus(status, info);
    }

    // ---------------------------------------------------------------- opening a call

    /**
     * A new call first creates its session on the server (RtcSession, which comes back here);
     * a call with a session or an incoming one ("syn") opens its page in TalkActivity.
     */
    public static void open(AjwxPort port, JsonModal data) {
        if (!data.exist("session") && !data.exist("syn")) {
            TaskDispatcher.push(new RtcSession(port, data));
            return;
        }
        setup = true;
        String view = data.optString("talkView");
        if (view == null || view.startsWith("?")) {
            view = data.exist("users") ? "AuxiTalksPage" : "AuxiTalkPage";
            data.remove("talkView");
        }
        JsonModal open = new JsonModal(false);
        open.put("key", view);
        open.put("intent", "TalkActivity");
        open.put("extra", data);
        open.put("fadeIn", true);
        open.put("fadeOut", true);
        AjwxUtil.runAjwxTask(port, "open", open, null);
    }

    /** Invite or call of another engine: an invitation opens its page, a new call asks for it. */
    public static void callThird(String module, JsonModal data) {
        thirdData.put(module, data);
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null || main.baseLayout == null) return;
        if (data.exist("inviter")) {
            String sid = data.optString("sid");
            if (isTalking() || isSetup()) {
                callBusy(sid);
                return;
            }
            boolean multi = data.exist("subsid");
            JsonModal note = new JsonModal(false);
            note.put("name", data.optString("inviterName"));
            note.put("syn", data.optString("inviter"));
            note.put("payload", multi ? sid + "@" + data.optString("subsid") : sid);
            if (data.asModal("extras") != null) {
                if (data.optInt("mode") == 1) note.put("isAudio", true);
                data.pop();
            }
            note.putNotCast("session", data.toGeneric());
            note.put("talkView", getTalkView(module, multi));
            if (multi) { note.push("users", true); note.pop(); }
            open(main.baseLayout.getWebParent(), note);
        } else {
            data.put("talkView", "?" + module);
            open(main.baseLayout.getWebParent(), data);
        }
    }

    private static String getTalkView(String module, boolean multi) {
        if ("xylink".equals(module)) return multi ? "AuxiTalksXYPage" : "AuxiTalkXYPage";
        if ("trtc".equals(module)) return multi ? "AuxiTalksTXPage" : "AuxiTalkTXPage";
        if ("huaweivc".equals(module)) return multi ? "AuxiTalksECPage" : "AuxiTalkECPage";
        if ("onertc".equals(module)) return multi ? "AuxiTalksORPage" : "AuxiTalkORPage";
        return multi ? "AuxiTalksPage" : "AuxiTalkPage";
    }

    // ---------------------------------------------------------------- signalling of a call

    /** Invites a user ("uid:..." or "appid:...") into the new session sid. */
    public static void callSyn(Object to, String sid) {
        if (client != null) client.invite(to, sid);
    }

    public static void callSyn(Object to, String sid, String appsid) {
        if (client != null) client.invite(to, sid, appsid);
    }

    /** The invitation of another engine: its mode follows that engine's video. */
    public static void callSyn2(Object to, String sid, String appsid) {
        if (client != null) client.invite(to, sid, appsid, enableVideoAtThird() ? 0 : 1);
    }

    /** reason null answers (the peer is created, queued in a group call); else cancels with it. */
    public static void callAck(String sid, String reason) {
        if (client == null) return;
        if (reason == null) client.accept(sid, true);
        else client.cancel(sid, Integer.parseInt(reason));
    }

    /** A description of another engine (or none) sent through the signalling. */
    public static void callAck(String sid, String type, String sdp) {
        if (client != null) client.emitSdp(sid, enableVideoAtThird() ? 0 : 1, type, sdp);
    }

    /** Answers at once, as the queue does when it is the peer's turn. */
    public static void callAck2(String sid) {
        if (client != null) client.accept(sid, false);
    }

    /** Hangs up. */
    public static void callOut(String sid, String reason) {
        if (client != null) client.release(sid);
    }

    /** Tells the caller that the line is busy. */
    public static void callBusy(String sid) {
        if (client != null && sid != null) client.cancel(sid, 23);
    }

    public static void switchAudio(String sid, int mode) {
        if (client != null) client.update(sid, mode);
    }

    public static void switchMute(String sid, boolean mute) {
        if (client != null) client.event(sid, mute ? "mute-on" : "mute-off", null);
    }

    public static void switchDrawpad(String sid, boolean open) {
        appEvent(sid, open ? "init-app" : "stop-app", "app:drawpad", null);
    }

    public static void appEvent(String sid, String name, String uri, JsonModal data) {
        if (client == null) return;
        JsonModal params = data != null ? data : new JsonModal(false);
        params.put("uri", uri);
        client.event(sid, name, params);
    }

    // ---------------------------------------------------------------- peers and media

    public static boolean createPeer(String sid) {
        return client != null && client.createPeer(sid);
    }

    public static void removePeer(String sid) {
        if (client != null) client.removePeer(sid);
    }

    public static boolean containsPeer(String sid) {
        return client != null && client.containsPeer(sid);
    }

    public static int getPeerCount() {
        return client != null ? client.getPeerCount() : 0;
    }

    public static String getPeerIdByTrackId(String trackId) {
        if (client == null || trackId == null) return null;
        for (String peer : client.getAllPeers()) {
            MediaStream ms = client.getRemoteMediaStream(peer);
            if (ms == null) continue;
            for (MediaStreamTrack t : ms.audioTracks) if (trackId.equals(t.id())) return peer;
            for (MediaStreamTrack t : ms.videoTracks) if (trackId.equals(t.id())) return peer;
        }
        return null;
    }

    public static MediaStream getLocalMediaStream() {
        return client != null ? client.getLocalMediaStream() : null;
    }

    public static MediaStream getRemoteMediaStream(String sid) {
        return client != null ? client.getRemoteMediaStream(sid) : null;
    }

    public static void getStats(RtcStats stats) {
        if (client != null) stats.check(client);
    }

    public static void getAllStats(RtcStats stats) {
        if (client != null) stats.checkAll(client);
    }

    public static void startCam(boolean video, int width, int height, int fps) {
        if (client == null) return;
        client.reuse();
        client.setAllowVideo(video);
        if (video) client.start(RTC_FRONT, width, height, fps);
        else client.start(RTC_FRONT);
    }

    public static void stopCam() {
        if (client != null) client.stopCamera();
    }

    public static void onPause() {
        if (client != null) client.onPause();
    }

    public static void onResume() {
        if (client != null) client.onResume();
    }

    public static void switchCamera() {
        if (client != null) client.switchCamera();
    }

    public static void setVideo(int video) {
        RTC_VIDEO = video;
    }

    public static void setVideo(boolean enabled) {
        if (client != null) client.setAllowVideo(enabled);
    }

    public static boolean enableAudioTrack() {
        MediaStream ms = getLocalMediaStream();
        return ms == null || ms.audioTracks.isEmpty() || ms.audioTracks.get(0).enabled();
    }

    public static void switchAudioTrack() {
        switchAudioTrack(!enableAudioTrack());
    }

    public static void switchAudioTrack(boolean enabled) {
        MediaStream ms = getLocalMediaStream();
        if (ms != null) for (AudioTrack t : ms.audioTracks) t.setEnabled(enabled);
    }

    public static boolean enableVideoTrack() {
        MediaStream ms = getLocalMediaStream();
        return ms != null && !ms.videoTracks.isEmpty() && ms.videoTracks.get(0).enabled();
    }

    public static void switchVideoTrack() {
        switchVideoTrack(!enableVideoTrack());
    }

    public static void switchVideoTrack(boolean enabled) {
        MediaStream ms = getLocalMediaStream();
        if (ms != null) for (MediaStreamTrack t : ms.videoTracks) t.setEnabled(enabled);
    }

    /** Whether the bound engine sends video: another engine's own, else the local track's. */
    public static boolean enableVideoAtThird() {
        RtcEvent.Callback callback = event.getCallback();
        if (callback instanceof RtcWrapper && ((RtcWrapper) callback).getRtcThird() != null) {
            return ((RtcWrapper) callback).getRtcThird().enableVideoTrack();
        }
        return enableVideoTrack();
    }

    /** The session's gain goes on the remote audio while the speaker is on. */
    public static void switchAudioGain(boolean speakerOn) {
        if (client == null) return;
        double volume = speakerOn && RTC_GAIN >= 0.01 ? RTC_GAIN : 1.0;
        for (String peer : client.getAllPeers()) {
            MediaStream ms = client.getRemoteMediaStream(peer);
            if (ms != null) for (AudioTrack t : ms.audioTracks) t.setVolume(volume);
        }
    }

    public static void initGainMB() {
        RTC_GAIN = 0;
    }

    /** The gain in millibels (2000 * log10), scaled by the user's gain level. */
    public static int getGainMB() {
        if (RTC_GAIN < 0.01) return 0;
        return (int) Math.round(2000 * Math.log10(RTC_GAIN) * RTC_GAIN_LEVEL);
    }

    public static boolean setInterceptor(CapturerInterceptor interceptor) {
        return client != null && client.setInterceptor(interceptor);
    }

    public static CapturerInterceptor getInterceptor() {
        return client != null ? client.getInterceptor() : null;
    }

    public static CapturerObserver getObserver() {
        return client != null ? client.getObserver() : null;
    }

    public static MediaStream setScreencast(Intent data) {
        return client != null ? client.setScreencast(data) : null;
    }

    public static void changeCapture() {
        if (client != null) client.changeCapture();
    }

    public static int getSampleRate() {
        return client != null && client.isCameraOn() ? client.getSampleRate() : 48000;
    }

    public static int getChannelCount() {
        return client != null && client.isCameraOn() ? client.getChannelCount() : 1;
    }

    // ---------------------------------------------------------------- floating windows

    public static boolean shrink(JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        RtcShrink window = new RtcShrink(windowManager(), view, data);
        bindDirectly(window);
        return showShrink(window, view, data);
    }

    public static boolean shrinks(JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        RtcShrinks window = new RtcShrinks(windowManager(), view, data);
        bindDirectly(window);
        return showShrink(window, view, data);
    }

    public static boolean shrinkOR(RtcThird third, JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        bindDirectly(new RtcWrapper(third));
        return showShrink(new RtcORShrink(windowManager(), view, third, data), view, data);
    }

    public static boolean shrinksOR(RtcThird third, JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        bindDirectly(new RtcWrapper(third));
        return showShrink(new RtcORShrinks(windowManager(), view, third, data), view, data);
    }

    public static boolean shrinksLive(RtcThird third, JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        bindDirectly(new RtcWrapper(third));
        return showShrink(new RtcLiveShrinks(windowManager(), view, third, data), view, data);
    }

    public static boolean shrinkTX(RtcThird third, JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        return showShrink(new RtcTXShrink(windowManager(), view, third, data), view, data);
    }

    public static boolean shrinksTX(RtcThird third, JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        return showShrink(new RtcTXShrinks(windowManager(), view, third, data), view, data);
    }

    public static boolean shrinkXY(RtcThird third, JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        return showShrink(new RtcXYShrink(windowManager(), view, third, data), view, data);
    }

    public static boolean shrinksXY(RtcThird third, JsonModal data) {
        View view = shrinkView(data.optBoolean("isAudio"));
        if (view == null) return false;
        return showShrink(new RtcXYShrinks(windowManager(), view, third, data), view, data);
    }

    /** Brings back the floating live room named in the query, if it is the one that floats. */
    public static boolean restoreLive(String query) {
        if (shrinkWindow instanceof RtcLiveShrinks && shrinkWindow.view != null) {
            String eid = shrinkWindow.appsid;
            if (eid == null || query.contains(eid)) {
                shrinkWindow.onDown(0, 0);
                shrinkWindow = null;
                return true;
            }
        }
        return false;
    }

    private static WindowManager windowManager() {
        CoreActivity main = CoreActivity.getActivity(-1);
        return (WindowManager) main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /** Without the overlay permission there is no floating window. */
    private static View shrinkView(boolean audio) {
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) return null;
        Context context = main.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) return null;
        return audio ? new ImageView(context) : new AuxiLayout(context);
    }

    private static boolean showShrink(TalkXnBasePresenter window, View view, JsonModal data) {
        try {
            Context context = view.getContext();
            int size = (int) context.getResources().getDimension(R.dimen.title_height);
            boolean audio = data.optBoolean("isAudio");
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    audio ? size : size * 3, audio ? size : size * 4,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.y = size * 2;
            window.window.addView(view, lp);
            shrinkWindow = window;
            return true;
        } catch (Exception ex) {
            Logger.t(TAG, "shrink window error", ex);
            return false;
        }
    }

    // ---------------------------------------------------------------- third engines

    public static void checkThird(Context context) {
        RtcThird.check(context, THIRD_CLASSES);
        RtcThird.RTC_CALLER = CALLER;
    }

    public static void startThird(Context context, RtcThird third) {
        RtcThird.start(context, third.getClass().getName());
    }

    public static void releaseThird(Context context) {
        RtcThird.releaseDefault(context);
        thirdData.clear();
    }

    public static boolean isTalkingAtThird() {
        return RtcThird.RTC_WORKER != null;
    }

    /** "?" and the preferred engine when it is there, else "?webrtc". */
    public static String getRtcModule() {
        String module = RTC_THIRD > 0 && RTC_THIRD < MODULES.length ? MODULES[RTC_THIRD] : MODULES[0];
        if (!"webrtc".equals(module) && !RtcThird.isSupported(
                "huaweivc".equals(module) ? "ecsdk" : module)) {
            module = MODULES[0];
        }
        return "?" + module;
    }

    public static String getAllModules(CoreActivity main) {
        return getAllModules(H264Checker.hasAbility(main));
    }

    /** The engines this device can run, as the server is told: "webrtc,onertc,...[,h264]". */
    public static String getAllModules(boolean h264) {
        StringBuilder sb = new StringBuilder(MODULES[0]);
        for (int i = 1; i < MODULES.length; i++) {
            if (RtcThird.isSupported("huaweivc".equals(MODULES[i]) ? "ecsdk" : MODULES[i])) {
                sb.append(',').append(MODULES[i]);
            }
        }
        if (h264) sb.append(",h264");
        return sb.toString();
    }

    // ---------------------------------------------------------------- settings

    public static boolean isAlertRing() { return (RTC_ALERT & 1) != 0; }
    public static void setAlertRing(boolean on) { RTC_ALERT = on ? RTC_ALERT | 1 : RTC_ALERT & ~1; }
    public static boolean isAlertVibrator() { return (RTC_ALERT & 2) != 0; }
    public static void setAlertVibrator(boolean on) { RTC_ALERT = on ? RTC_ALERT | 2 : RTC_ALERT & ~2; }

    private static void setExtra(int bit, boolean on) { RTC_EXTRA = on ? RTC_EXTRA | bit : RTC_EXTRA & ~bit; }
    public static boolean isKeepService() { return (RTC_EXTRA & EXTRA_KEEP) != 0; }
    public static void setKeepService(boolean on) { setExtra(EXTRA_KEEP, on); }
    public static boolean isAlertOffline() { return (RTC_EXTRA & EXTRA_ALERT) != 0; }
    public static void setAlertOffline(boolean on) { setExtra(EXTRA_ALERT, on); }
    public static boolean isFixRtcpFb() { return (RTC_EXTRA & EXTRA_RTCP) != 0; }
    public static void setFixRtcpFb(boolean on) { setExtra(EXTRA_RTCP, on); }
    public static boolean isWakeOffline() { return (RTC_EXTRA & EXTRA_WAKE) != 0; }
    public static void setWakeOffline(boolean on) { setExtra(EXTRA_WAKE, on); }
    public static boolean isMixedNetwrok() { return (RTC_EXTRA & EXTRA_MIXED) != 0; }
    public static void setMixedNetwork(boolean on) { setExtra(EXTRA_MIXED, on); }

    /** Counts a failed reconnect; true once the alert is on and times failures are reached. */
    public static boolean isAlertOffline(int times) {
        if (!isAlertOffline()) return false;
        return ++offlineCount >= times;
    }

    public static boolean hasAlertOffline() {
        return offlineShown;
    }

    /** Shows or hides the offline tip on the main page. */
    public static void alertOffline(CoreActivity main, boolean show) {
        offlineShown = show;
        if (!show) offlineCount = 0;
        MainRootRender.setTopTip(show);
    }

    public static boolean isEglEncoder() {
        return PeerConnFactoryMock.isEglEncoder();
    }

    public static void setEglEncoder(CoreActivity main, boolean on) {
        PeerConnFactoryMock.setEglEncoder(on);
        main.getMainEdit().putBoolean("rtc_egl_encoder", on).commit();
    }

    public static String getH264Encoder() {
        return PeerConnFactoryMock.getH264Encoder();
    }

    public static void setH264Encoder(CoreActivity main, String name) {
        PeerConnFactoryMock.setH264Encoder(name);
        main.getMainEdit().putString("rtc_h264_encoder", name).commit();
    }

    public static String getH264Decoder() {
        return PeerConnFactoryMock.getH264Decoder();
    }

    public static void setH264Decoder(CoreActivity main, String name) {
        PeerConnFactoryMock.setH264Decoder(name);
        main.getMainEdit().putString("rtc_h264_decoder", name).commit();
    }

    /** Voice-call audio (earpiece routing, call volume) or media audio. */
    public static boolean isVoipTrack() {
        return PeerConnFactoryMock.getAudioUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION;
    }

    private static void setVoipTrack(boolean voip) {
        if (voip) PeerConnFactoryMock.setAudioAttributes(AudioAttributes.USAGE_VOICE_COMMUNICATION,
                AudioAttributes.CONTENT_TYPE_SPEECH);
        else PeerConnFactoryMock.setAudioAttributes(AudioAttributes.USAGE_MEDIA,
                AudioAttributes.CONTENT_TYPE_MUSIC);
    }

    public static void setVoipTrack(CoreActivity main, boolean voip) {
        setVoipTrack(voip);
        main.getMainEdit().putBoolean("rtc_voip", voip).commit();
    }

    private static File getWebrtcLog(Context context) {
        return new File(AssistUtil.getWorkPath(context, "webrtc.txt"));
    }

    public static boolean hasWebrtcLog(CoreActivity main) {
        return getWebrtcLog(main).exists();
    }

    /** The engine's log goes to webrtc.txt (from the next client on); off deletes it. */
    public static void setWebrtcLog(CoreActivity main, boolean on) {
        File log = getWebrtcLog(main);
        try {
            if (on) log.createNewFile();
            else log.delete();
        } catch (Exception ex) {
            Logger.t(TAG, "webrtc log error", ex);
        }
    }

    // ---------------------------------------------------------------- device

    public static boolean isSystemCalling() {
        CoreActivity main = CoreActivity.getActivity(-1);
        return main != null && isSystemCalling(main);
    }

    /** A phone call rings or goes on (without the permission to know: none). */
    public static boolean isSystemCalling(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isIgnoringBatteryOptimizations(CoreActivity main) {
        if (Build.VERSION.SDK_INT < 23) return true;
        PowerManager pm = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(main.getPackageName());
    }

    /** Asks the user to let the app run unrestricted; false when the system screen can't open. */
    public static boolean setIgnoringBatteryOptimizations(CoreActivity main) {
        if (Build.VERSION.SDK_INT < 23) return false;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + main.getPackageName()));
            main.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Logger.t(TAG, "battery optimizations error", ex);
            return false;
        }
    }

    /** Brings the app's task to the front; true when it is in front. */
    public static boolean moveToFront(CoreActivity main, boolean force) {
        if (AppState.isFront()) return true;
        if (force) {
            try {
                android.app.ActivityManager am = (android.app.ActivityManager)
                        main.getSystemService(Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(main.getTaskId(), 0);
            } catch (Exception ex) {
                Logger.t(TAG, "move to front error", ex);
            }
        }
        return AppState.isFront();
    }

    /** Keeps the screen on while an alert page is on its way; showAnyway ends it. */
    public static void startWait() {
        stopWait();
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main != null) waitLock = wakeLock(main, 30000);
    }

    public static void stopWait() {
        if (waitLock != null) {
            if (waitLock.isHeld()) waitLock.release();
            waitLock = null;
        }
    }

    /** Turns the screen on for millis (-1: 10 s). */
    public static void wakeUp(Context context, long millis) {
        wakeLock(context, millis < 0 ? 10000 : millis);
    }

    @SuppressWarnings("deprecation")
    private static PowerManager.WakeLock wakeLock(Context context, long millis) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return null;
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "onetalk:rtc");
        lock.acquire(millis);
        return lock;
    }
}
