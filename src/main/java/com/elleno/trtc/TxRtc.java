/*
 * Adapts the TRTCCloud engine to the RtcThird call interface. A static availability state gates
 * onCreate, which keeps the application context and sets up the shared engine with encoder
 * settings and a listener. Video is drawn by a VideoGroup attached to a caller-supplied
 * FrameLayout. The shrink flag decides whether disposing the render and destroying the object only
 * detach the group or tear down the group and the engine. callSyn enters a room and callAck or
 * callOut leave it, while listener callbacks add or remove remote cells and forward events through
 * callWorker.
 */
package com.elleno.trtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

@TargetApi(11)
public class TxRtc extends RtcThird {

    /**
     * Application context stored in onCreate, so it does not hold on to the Context object the
     * caller passed in.
     */
    private Context cxt;
    /**
     * Shared engine from TRTCCloud.sharedInstance; it is null before onCreate and after
     * closeTRTCCloud, so the control methods below need onCreate to have run first.
     */
    private TRTCCloud trtcCloud;
    /**
     * Created lazily in onCreateRender; kept but detached across disposal in shrink mode,
     * destroyed and nulled otherwise.
     */
    private VideoGroup videoGroup;
    /**
     * Set by shrink or shrinks whenever they get non-null data; while true, onDisposeRender only
     * detaches the view and onDestroy keeps the engine.
     */
    private boolean shrink;

    /**
     * Camera facing is tracked locally, because switchCamera only toggles the engine; the value is
     * handed to VideoGroup on resume and when the local cell is created.
     */
    private boolean front = true;
    private boolean video = true;
    private boolean muted;
    /**
     * Starts true to match route 0 in switchSpeakOn, flipped on each toggle.
     */
    private boolean speakerOn = true;
    /**
     * While false, every user entering the room is also reported to the worker as onCallAck.
     */
    private boolean syn;
    /**
     * Read from the "scale" key; only the value 1 switches a newly built VideoGroup to scale mode
     * 1.
     */
    private int scale;

    /**
     * Static, so all instances share it; checkRtc and startRtc move it 0 to -1 to 1 to 2, closeRtc
     * moves 2 back to 1, and releaseRtc resets any positive state to 0.
     */
    private static int available; //0-未初始化，-1-不支持，1=支持, 2=已启动
    
    /**
     * Decides support once and caches the answer: on API 21 the first call ends with available at
     * 2 and returns true, and later calls return true without checking again; on API 15 it stays
     * -1 and every call returns false.
     */
    public static boolean checkRtc(Context cxt) {
        if (available != 0) return available == -1 ? false : true;
        // Marked unsupported before the version test, so the early return leaves -1 cached.
        available = -1;
        if (Build.VERSION.SDK_INT < 16) {
            Logger.t("RtcThird", "SDK version is low for trtc");
            return false;
        }
        available = 1;
        TxRtc.startRtc(cxt);
        return true;
    }
    
    public static void startRtc(Context cxt) {
        // Only a supported but not started state (1) can start, so repeated calls have no effect.
        if (available != 1) return;
        available = 2;
        Logger.t("RtcThird", "trtc is supported!");
    }

    public static void closeRtc(Context cxt) {
        // Only changes the flag; the engine instance is left alone.
        if (available != 2) return;
        available = 1;
    }
    
    public static void releaseRtc(Context cxt) {
    	// Returns at 0 or -1, so an unsupported result stays cached after release.
    	if (available <= 0) return;
        closeRtc(cxt);
        available = 0;
    }


    @Override public void onCreate() {
    }
    
    /**
     * Returns null unless the static state is started (2), which tells the caller that this
     * backend cannot be used; "front" overrides the default front camera.
     */
    @Override public RtcThird onCreate(Object cxt, JsonModal data) {
        if (available != 2) return null;

        this.cxt = (Context) cxt;
        this.cxt = this.cxt.getApplicationContext();

        this.front = data.optBoolean("front", front);
        this.scale = data.optInt("scale");
        this.createTRTCCloud(data);
        return this;
    }

    /**
     * Muting keeps the microphone capturing, per the engine comment; only the muted flag and the
     * engine call change.
     */
    @Override public void setAudio(boolean audio) {
        this.muted = !audio;
        trtcCloud.muteLocalAudio(muted); // 设置是否停止说话，设置为 true 表示其他成员听不到您说话，但会继续录制您的声音，false 表示允许其他成员听到您说话。
    }

    /**
     * With a VideoGroup, pause and resume go through it; without one, turning video off only stops
     * the preview, and turning it on only unmutes the outgoing video.
     */
    @Override public void setVideo(boolean video) {
        this.video = video;
        trtcCloud.muteLocalVideo(!video); // 设置是否停止发送画面
        if (videoGroup != null) {
            if (video)
                videoGroup.onResume(trtcCloud, front);
            else
                videoGroup.onPause(trtcCloud);
        } else if (!video) trtcCloud.stopLocalPreview(); // 停止本地视频渲染
    }

    @Override public void switchCamera() { // 切换前摄像头或者后摄像头
        this.front = !front;
        trtcCloud.switchCamera();
    }

    @Override public void switchAudio(String sid, int mode) {
    	
    }

    @Override public boolean enableVideoTrack() {
        return video;
    }

    /**
     * Goes through setVideo so the VideoGroup pause and resume happen as well.
     */
    @Override public void switchVideoTrack() {
        setVideo(!video);
    }

    @Override public boolean enableAudioTrack() {
        return !muted;
    }

    /**
     * Same effect as setAudio(!enableAudioTrack()).
     */
    @Override public void switchAudioTrack() {
        this.muted = !muted;
        trtcCloud.muteLocalAudio(muted); // 设置是否停止说话，设置为 true 表示其他成员听不到您说话，但会继续录制您的声音，false 表示允许其他成员听到您说话。
    }

    @Override public boolean enableSpeakOn() {
        return speakerOn;
    }

    @Override public void switchSpeakOn() {
        this.speakerOn = !speakerOn;
        trtcCloud.setAudioRoute(speakerOn ? 0 : 1); // 设置声音播放模式，0扬声器，1听筒
    }

    /**
     * Always reports the request as handled; null data leaves shrink mode and any other value
     * enters it.
     */
    @Override public boolean shrink(JsonModal data) {
        if (data == null) this.shrink = false;
        else this.shrink = true;

        return true; // 是否已处理
    }

    @Override public boolean shrinks(JsonModal data) {
        if (data == null) this.shrink = false;
        else this.shrink = true;

        return true; // 是否已处理
    }

    /**
     * The group is built and wired on the calling thread, while attaching it to the layout is
     * posted through TaskDispatcher; a scale value read in onCreate only applies when the group is
     * first created.
     */
    @Override public void onCreateRender(final FrameLayout layout, final Runnable readyCallback, RtcLayout rtcLayout) {
        if (videoGroup == null) {
            videoGroup = new VideoGroup(cxt);
            if (scale == 1) videoGroup.setScaleMode(1);
        }
        videoGroup.setReadyCallback(readyCallback);
        videoGroup.setRtcLayout(rtcLayout);
        TaskDispatcher.post(new Runnable() {
            @Override public void run() {
                // 恢复之前的隐藏图层
                if (shrink) videoGroup.overlapRemoteCell(trtcCloud);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layout.addView(videoGroup, params);
                // When a kept group is attached again, the ready callback is cleared on the group
                // before it is posted, so it runs only once.
                if (shrink && readyCallback != null) {
                    // 不会重复手工执行
                    videoGroup.setReadyCallback(null);
                    TaskDispatcher.post(readyCallback);
                }
            }
        });
    }

    /**
     * In shrink mode the group survives detached; it must be removed from its old parent before
     * onCreateRender adds it again, because Android rejects adding a View that already has a
     * parent.
     */
    @Override public void onDisposeRender() {
        if (videoGroup == null) return;
        if (shrink) {
            // 隐藏渲染图层
            ViewGroup par = (ViewGroup) videoGroup.getParent();
            if (par != null) par.removeView(videoGroup);
            // 解除图层的关联
            videoGroup.setRtcLayout(null);
            videoGroup.setReadyCallback(null);
        } else { // 销毁渲染图层
            videoGroup.destroy();
            videoGroup = null;
        }
    }

    /**
     * Skips when there is no group or in shrink mode; otherwise it creates the local cell with the
     * current camera facing and tells the worker onLocalStream with no arguments.
     */
    @Override public void onCreateLocal() { // 推送本地流
        if(videoGroup == null || shrink) return;
        videoGroup.createLocalCell(trtcCloud, front);
        callWorker("onLocalStream", null, null);
    }

    @Override public void onCreateRemote(String payload) { // 拉取流
    		
    	}
    
    /**
     * Reflects only the static started state (2), not whether a room has been entered.
     */
    @Override public boolean isConnected() { // 是否已连接
        return available == 2;
    }

    /**
     * Counts the group's cached cell layout entries, and gives 0 when no group exists.
     */
    @Override public int getPeerCount() { // 关联的流个数
        return videoGroup != null ? videoGroup.getCachedCellLayoutInfos().size() : 0;
    }

    @Override public boolean containsPeer(String peer) { // 是否包含流？不同的SDK采用的ID机制不同
        return videoGroup != null ? videoGroup.getCachedCellLayoutInfos().contains(peer) : false;
    }

    @Override public void removePeer(String peer) { // 移除流
        if (videoGroup != null) videoGroup.removeRemoteCell(peer);
    }

    /**
     * Audio-only binding turns off outgoing video, then starts local audio capture and publishing;
     * a video binding changes nothing here beyond the base class.
     */
    @Override public void bind(Object callback, boolean video) {
        super.bind(callback, video);
        if(!video) {
            setVideo(false);     // 只有音频
            trtcCloud.startLocalAudio(); // 启动本地音频采集和发布。
        }
    }

    @Override public void bind(Object callback) {
        super.bind(callback);
    }

    @Override public void unbind() {
        super.unbind();
    }

    @Override public void onPause() { // 挂起
        if (videoGroup != null) videoGroup.onPause(trtcCloud);
    }

    @Override public void onResume() { // 恢复
        if (videoGroup != null) videoGroup.onResume(trtcCloud, front);
    }

    /**
     * In shrink mode the engine is kept, so the room stays joined after this object's UI lifecycle
     * ends.
     */
    @Override public void onDestroy() { // 关闭
        if (!shrink) this.closeTRTCCloud();
    }

    /**
     * Payload is "sdkAppId\troomId\tuserId\tuserSig"; for example "1400\t12\tu1\tsig" enters room
     * 12 as u1 with app id 1400. A non-numeric id throws NumberFormatException, and fewer than
     * four fields throws ArrayIndexOutOfBoundsException.
     */
    @Override public void callSyn(Object holder, String payload) {
        final String[] sa = payload.split("\t");
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = Integer.parseInt(sa[0]);  // 应用标识
        params.roomId = Integer.parseInt(sa[1]);    // 房间号码
        params.userId = sa[2];  // 用户标识
        params.userSig = sa[3]; // 用户签名
        trtcCloud.enterRoom(params, 0); // 进入房间
    }

    @Override public void callAck(String toId, String extra) {
        // Leaves the room only for the codes "21" or "22"; null or any other extra keeps the room
        // joined.
        if(extra != null && (extra.equals("22") || extra.equals("21"))) {
            trtcCloud.exitRoom(); // 退出房间
        }
    }

    @Override public void callOut(String toId, String extra) {
        trtcCloud.exitRoom(); // 退出房间
    }

    /**
     * A "resolution" of 0 or less keeps the engine's encoder defaults; 1 and 2 fix the resolution
     * but let "videoResolutionMode", "videoFps" and "videoBitrate" override the rest; any other
     * positive value, such as 3, takes the default branch, where "videoResolution" can be
     * overridden too.
     */
    private void createTRTCCloud(JsonModal data) {
        trtcCloud = TRTCCloud.sharedInstance(cxt);
        int resolution = data.optInt("resolution");
        if (resolution > 0) {
            TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
            switch (resolution) {
                case 1: // 960 * 540
                    encParam.videoResolution = 110;
                    encParam.videoResolutionMode = data.optInt("videoResolutionMode", 1);
                    encParam.videoFps = data.optInt("videoFps", 15); // 帧率为 15fps
                    encParam.videoBitrate = data.optInt("videoBitrate", 850); // 码率为 850kbps
                    break;
                case 2: // 1280 * 720
                    encParam.videoResolution = 112;
                    encParam.videoResolutionMode = data.optInt("videoResolutionMode", 1);
                    encParam.videoFps = data.optInt("videoFps", 15); // 帧率为 15fps
                    encParam.videoBitrate = data.optInt("videoBitrate", 1200); // 码率为 1200kbps
                    break;
                default: // 640 * 360
                    encParam.videoResolution = data.optInt("videoResolution", 108);
                    encParam.videoResolutionMode = data.optInt("videoResolutionMode", 1);
                    encParam.videoFps = data.optInt("videoFps", 15); // 帧率为 15fps
                    encParam.videoBitrate = data.optInt("videoBitrate", 550); // 码率为 550kbps
                    break;
            }
            trtcCloud.setVideoEncoderParam(encParam); //设置视频编码器的编码参数
        }
        // Most callbacks only log and then delegate to the base listener; only onUserEnter and
        // onUserExit change the VideoGroup or notify the worker.
        trtcCloud.setListener(new TRTCCloudListener() {
            @Override public void onCameraDidReady() { Logger.t("RtcThird", "onCameraDidReady"); super.onCameraDidReady(); }
            @Override public void onMicDidReady() { Logger.t("RtcThird", "onMicDidReady"); super.onMicDidReady(); }
            @Override public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) { Logger.t("RtcThird", "onUserVoiceVolume=" + userVolumes + "=" + totalVolume); super.onUserVoiceVolume(userVolumes, totalVolume); }
            @Override public void onError(int errCode, String errMsg, Bundle extraInfo) { Logger.t("RtcThird", "onError=" + errCode + "=" + errMsg); super.onError(errCode, errMsg, extraInfo); }
            @Override public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) { Logger.t("RtcThird", "onWarning=" + warningCode + "=" + warningMsg + "=" + extraInfo); super.onWarning(warningCode, warningMsg, extraInfo); }
            @Override public void onEnterRoom(long elapsed) { Logger.t("RtcThird", "onEnterRoom=" + elapsed); super.onEnterRoom(elapsed); }
            @Override public void onExitRoom(int reason) { Logger.t("RtcThird", "onExitRoom=" + reason); super.onExitRoom(reason); }
            @Override public void onConnectOtherRoom(String userId, int errCode, String errMsg) { Logger.t("RtcThird", "onConnectOtherRoom=" + userId + "=" + errCode + "=" + errMsg); super.onConnectOtherRoom(userId, errCode, errMsg); }
            @Override public void onDisConnectOtherRoom(int errCode, String errMsg) { Logger.t("RtcThird", "onDisConnectOtherRoom=" + errCode + "=" + errMsg); super.onDisConnectOtherRoom(errCode, errMsg); }
            @Override public void onAudioRouteChanged(int newRoute, int oldRoute) { Logger.t("RtcThird", "onAudioRouteChanged=" + newRoute + "=" + oldRoute ); super.onAudioRouteChanged(newRoute, oldRoute); }
            @Override public void onSwitchRole(int errCode, String errMsg) { Logger.t("RtcThird", "onSwitchRole=" + errCode + "=" + errMsg ); super.onSwitchRole(errCode, errMsg); }

            @Override public void onTryToReconnect() { Logger.t("RtcThird", "onTryToReconnect"); super.onTryToReconnect(); }
            @Override public void onConnectionRecovery() { Logger.t("RtcThird", "onConnectionRecovery"); super.onConnectionRecovery(); }
            @Override public void onConnectionLost() { Logger.t("RtcThird", "onConnectionLost"); super.onConnectionLost(); }

            @Override public void onFirstAudioFrame(String userId) { Logger.t("RtcThird", "onFirstAudioFrame=" + userId); super.onFirstAudioFrame(userId); }
            @Override public void onUserAudioAvailable(String userId, boolean available) { Logger.t("RtcThird", "onUserAudioAvailable=" + userId + "=" + available); super.onUserAudioAvailable(userId, available); }
            @Override public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
                Logger.t("RtcThird", "onFirstVideoFrame=" + userId + "=" + streamType + "=" + width + "=" + height);
                super.onFirstVideoFrame(userId, streamType, width, height);
            }
            // new String(message) decodes with the platform default charset.
            @Override public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) { Logger.t("RtcThird", "onRecvCustomCmdMsg=" + userId + "=" + cmdID + "=" + seq + "=" + new String(message) ); super.onRecvCustomCmdMsg(userId, cmdID, seq, message); }
            @Override public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) { Logger.t("RtcThird", "onMissCustomCmdMsg=" + userId + "=" + cmdID + "=" + errCode + "=" + missed ); super.onMissCustomCmdMsg(userId, cmdID, errCode, missed); }
            @Override public void onRecvSEIMsg(String userId, byte[] message) { Logger.t("RtcThird", "onRecvSEIMsg=" + userId + "=" + new String(message)); super.onRecvSEIMsg(userId, message); }

            @Override public void onStartPublishCDNStream(int errCode, String errMsg) { Logger.t("RtcThird", "onStartPublishCDNStream=" + errCode + "=" + errMsg); super.onStartPublishCDNStream(errCode, errMsg); }
            @Override public void onStopPublishCDNStream(int errCode, String errMsg) { Logger.t("RtcThird", "onStopPublishCDNStream=" + errCode + "=" + errMsg); super.onStopPublishCDNStream(errCode, errMsg); }
            @Override public void onSetMixTranscodingConfig(int errCode, String errMsg) { Logger.t("RtcThird", "onSetMixTranscodingConfig=" + errCode + "=" + errMsg); super.onSetMixTranscodingConfig(errCode, errMsg); }

            @Override public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
                Logger.t("RtcThird", "onNetworkQuality=" + trtcQuality.quality);
                super.onNetworkQuality(trtcQuality, arrayList);
            }
            @Override public void onSpeedTest(TRTCCloudDef.TRTCSpeedTestResult trtcSpeedTestResult, int finishedCount, int totalCount) { Logger.t("RtcThird", "onSpeedTest=" + trtcSpeedTestResult + "=" + finishedCount + "=" + totalCount); super.onSpeedTest(trtcSpeedTestResult, finishedCount, totalCount); }

            // Order matters: the remote cell exists before the worker hears onCallAck (when syn is
            // false) and then onAddRemoteStream, each sent as a types array followed by a values
            // array.
            @Override public void onUserEnter(String userId) {
                Logger.t("RtcThird", "onUserEnter=" + userId); super.onUserEnter(userId);
                if (videoGroup != null) videoGroup.createRemoteCell(trtcCloud, userId);
                if(!syn) callWorker("onCallAck", new Object[]{String.class, String.class, String.class}, new Object[]{userId, null, null});
                callWorker("onAddRemoteStream", new Object[]{String.class}, new Object[]{userId});
            }
            // Removes the remote cell first, then reports onRemoveRemoteStream with the user id.
            @Override public void onUserExit(String userId, int reason) {
                Logger.t("RtcThird", "onUserExit=" + userId + "=" + reason); super.onUserExit(userId, reason);
                if (videoGroup != null) videoGroup.removeRemoteCell(userId);
                callWorker("onRemoveRemoteStream", new Object[]{String.class}, new Object[]{userId});
            }
            @Override public void onUserVideoAvailable(String userId, boolean available) {
                Logger.t("RtcThird", "onUserVideoAvailable=" + userId + "=" + available);
                super.onUserVideoAvailable(userId, available);
            }
            @Override public void onUserSubStreamAvailable(String userId, boolean available) {
                Logger.t("RtcThird", "onUserSubStreamAvailable=" + userId + "=" + available);
                super.onUserSubStreamAvailable(userId, available);
            }

            @Override public void onStatistics(TRTCStatistics trtcStatistics) {
                Logger.t("RtcThird", "onStatistics=downLoss:" + trtcStatistics.downLoss + "=upLoss:" + trtcStatistics.upLoss);
                super.onStatistics(trtcStatistics);
            }
        });
    }

    /**
     * Stops capture and rendering and drops the listener before destroying the singleton, so later
     * engine events cannot reach this object; the null field lets a second call return without
     * doing anything.
     */
    private void closeTRTCCloud(){
        if (trtcCloud != null) {
            trtcCloud.stopLocalPreview(); // 结束本地视频采集及预览
            trtcCloud.stopLocalAudio(); // 停止本地音频
            trtcCloud.stopAllRemoteView(); // 停止所有远端视频渲染
            trtcCloud.setListener(null); // 移除回调
            TRTCCloud.destroySharedInstance(); // 销毁 TRTCCloud 单例
            trtcCloud = null;
        }
    }

}
