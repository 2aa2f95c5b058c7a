/* Stand-in for Tencent TRTC (LiteAVSDK_TRTC), a vendor cloud: no room service here. */
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * The room engine: entering a room reports the entry (no other user ever joins: there is no
 * cloud), the camera and microphone report ready, leaving reports the exit.
 */
public class TRTCCloud {
    private static TRTCCloud instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TRTCCloudListener listener;
    private boolean inRoom;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }
    public static synchronized void destroySharedInstance() { instance = null; }

    public void setListener(TRTCCloudListener listener) { this.listener = listener; }

    private void tell(Runnable r) { handler.post(r); }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        inRoom = true;
        tell(new Runnable() { public void run() { if (listener != null) listener.onEnterRoom(10); } });
    }
    public void exitRoom() {
        if (!inRoom) return;
        inRoom = false;
        tell(new Runnable() { public void run() { if (listener != null) listener.onExitRoom(0); } });
    }
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        tell(new Runnable() { public void run() { if (listener != null) listener.onCameraDidReady(); } });
    }
    public void stopLocalPreview() { }
    public void startLocalAudio() {
        tell(new Runnable() { public void run() { if (listener != null) listener.onMicDidReady(); } });
    }
    public void stopLocalAudio() { }
    public void startRemoteView(String userId, TXCloudVideoView view) { }
    public void stopAllRemoteView() { }
    public void muteLocalAudio(boolean mute) { }
    public void muteLocalVideo(boolean mute) { }
    public void setAudioRoute(int route) { }
    public void switchCamera() { }
    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) { }
    public void setLocalViewFillMode(int mode) { }
    public void setRemoteViewFillMode(String userId, int mode) { }
}
