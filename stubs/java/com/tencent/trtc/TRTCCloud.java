/* Stand-in for Tencent TRTC (LiteAVSDK_TRTC), a vendor cloud: the rooms are kept in this process. */
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The room engine: a room is known by its app id and room id; entering it reports the entry and
 * tells each member of the others (onUserEnter, and onUserVideoAvailable while one publishes its
 * camera), leaving it tells the others (onUserExit). The camera and microphone report ready.
 * Another party (another phone) is another TRTCCloud entering the same room.
 */
public class TRTCCloud {
    private static TRTCCloud instance;
    /** what a remote view shows while its user's camera is published (no frames are carried) */
    private static final int FRAME = 0xFF4A6572;
    /** the members of each room, by "sdkAppId/roomId" */
    private static final Map<String, List<TRTCCloud>> rooms = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TRTCCloudListener listener;
    private String room, userId;
    private boolean video;
    /** the others' views (startRemoteView) and those of them whose camera is published */
    private final Map<String, TXCloudVideoView> views = new HashMap<>();
    private final java.util.Set<String> cameras = new java.util.HashSet<>();

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }
    public static synchronized void destroySharedInstance() {
        if (instance != null) instance.exitRoom();
        instance = null;
    }

    public void setListener(TRTCCloudListener listener) { this.listener = listener; }

    private void tell(Runnable r) { handler.post(r); }

    /** the other members of the room, null when not in one */
    private List<TRTCCloud> others() {
        synchronized (rooms) {
            if (room == null) return null;
            List<TRTCCloud> list = new ArrayList<>(rooms.get(room));
            list.remove(this);
            return list;
        }
    }

    /** tells user's entry (enter, with its camera published or not) or exit to this member */
    private void told(final String user, final boolean enter, final boolean camera) {
        tell(new Runnable() { public void run() {
            if (!enter) {
                cameras.remove(user);
                views.remove(user);
                if (listener != null) listener.onUserExit(user, 0);
                return;
            }
            if (listener != null) listener.onUserEnter(user);
            if (camera) camera(user, true);
        } });
    }

    /** user's camera published or not: the listener is told, its view shows a frame or none */
    private void camera(String user, boolean on) {
        if (on) cameras.add(user);
        else cameras.remove(user);
        if (views.containsKey(user)) views.get(user).setBackgroundColor(on ? FRAME : 0);
        if (listener != null) listener.onUserVideoAvailable(user, on);
    }

    /**
     * params.userSig and scene are ignored here, while the TRTC cloud rejects an entry whose
     * userSig does not match sdkAppId and userId.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        if (room != null) return;
        synchronized (rooms) {
            room = params.sdkAppId + "/" + params.roomId;
            userId = params.userId;
            if (!rooms.containsKey(room)) rooms.put(room, new ArrayList<TRTCCloud>());
            rooms.get(room).add(this);
        }
        // Always 10 here; the SDK passes the milliseconds the entry took, or a negative error code
        // when it failed.
        tell(new Runnable() { public void run() { if (listener != null) listener.onEnterRoom(10); } });
        for (TRTCCloud o : others()) {
            told(o.userId, true, o.video);
            o.told(userId, true, video);
        }
    }
    public void exitRoom() {
        List<TRTCCloud> others = others();
        if (others == null) return;
        synchronized (rooms) {
            rooms.get(room).remove(this);
            room = null;
        }
        for (TRTCCloud o : others) o.told(userId, false, false);
        tell(new Runnable() { public void run() {
            cameras.clear();
            if (listener != null) listener.onExitRoom(0);
        } });
    }

    /** the camera published or not: the others are told */
    private void publish(final boolean on) {
        video = on;
        List<TRTCCloud> others = others();
        if (others == null) return;
        for (final TRTCCloud o : others) o.tell(new Runnable() { public void run() { o.camera(userId, on); } });
    }
    /**
     * frontCamera and view are ignored and no preview is drawn, unlike the SDK, which renders the
     * local camera into view.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        publish(true);
        tell(new Runnable() { public void run() { if (listener != null) listener.onCameraDidReady(); } });
    }
    public void stopLocalPreview() { publish(false); }
    /**
     * Only onMicDidReady is reported; the other members get no onUserAudioAvailable, which the SDK
     * sends them when audio is published.
     */
    public void startLocalAudio() {
        tell(new Runnable() { public void run() { if (listener != null) listener.onMicDidReady(); } });
    }
    public void stopLocalAudio() { }
    public void startRemoteView(String userId, TXCloudVideoView view) {
        views.put(userId, view);
        if (cameras.contains(userId)) view.setBackgroundColor(FRAME);
    }
    public void stopAllRemoteView() { views.clear(); }
    public void muteLocalAudio(boolean mute) { }
    public void muteLocalVideo(boolean mute) { publish(!mute); }
    public void setAudioRoute(int route) { }
    public void switchCamera() { }
    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) { }
    public void setLocalViewFillMode(int mode) { }
    public void setRemoteViewFillMode(String userId, int mode) { }
}
