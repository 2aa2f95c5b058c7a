/*
 * Manages WebRTC peer connections for a multi-party call client, together with the local camera
 * and microphone stream, an optional screen-share stream and a set of static helpers for cameras
 * and video renderers. A factory must exist before setCamera, setScreencast or createPeer; the
 * second constructor or reuse creates it. Each peer takes the lowest free of 30 slots, and that
 * slot index is reported to the listener as the muxId. Signaling runs through MessageHandler: a
 * caller sends "init", the callee builds a Peer and creates an offer, the caller answers, and
 * candidates are exchanged, each step dispatched by message type to a Command. Peer callbacks
 * report status, local SDP and remote streams back through RtcListener, and teardown paths dispose
 * connections under the factory's lock.
 */
package com.elleno.rtc.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.CapturerInterceptor;
import org.webrtc.CapturerObserver;
import org.webrtc.CapturerObserverWrapper;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreencastHelper;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerMock;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.YuvImageRenderer;

/**
 * Peer Manager of RTC
 */
public class PeerManager {
    /** Debug tag */
    public static final String TAG = "RTC";
    /** the maximum of peers */
    private final static int MAX_PEER = 30;

    // Signaling Commands
    public static final String SIGNAL_INIT = "init";
    public static final String SIGNAL_OFFER = "offer";
    public static final String SIGNAL_ANSWER = "answer";
    public static final String SIGNAL_CANDIDATE = "candidate";
    // Signaling Status
    public static final String STATUS_NO_CONNECTION = "NO_CONNECTION";
    public static final String STATUS_CONNECTING = "CONNECTING";
    public static final String STATUS_DISCONNECTED = "DISCONNECTED";
    public static final String STATUS_CONNECTED = "CONNECTED";
    public static final String STATUS_ON_SPEAK = "ON_SPEAK";
    /**
     * 本地SDP已创建（非双向收发时通过onStatusChanged通知）
     */
    public static final String STATUS_LOCAL_SDP = "LOCAL_SDP";

    // 接收方向
    public static final int DIRECTION_RECV_BOTH = 0;
    public static final int DIRECTION_RECV_NONE = 1;
    public static final int DIRECTION_RECV_AUDIO = 2;
    public static final int DIRECTION_RECV_VIDEO = 3;

    // Call Listener
    public interface RtcListener {
        // notified when connected, with the local id
        void onConnect(String id);
        // notified when disconnected
        void onDisconnect(Object reason);
        void onReconnect(int attempt);
        void onTimeout();
        void onError(Object error);

        // aggregation function of all media streams status
        void onStatusChanged(String status, int muxId, String remoteId);

        void onCall(String id, String payload, int mode);

        void onCallSyn(String id, String name, String desc, int numCall);

        void onCallAck(String id, String name, String desc);

        void onCallOut(String id, String name, String desc);

        // local stream ready
        void onLocalStream(MediaStream stream);

        // remote stream ready
        void onAddRemoteStream(PeerConnection pc, MediaStream stream, int muxId, String remoteId);

        // notified before the peer is disposed
        void onRemoveRemoteStream(PeerConnection pc, MediaStream stream, int muxId, String remoteId);
    }

    /**
     * ICE servers built once in the constructor; each new Peer receives its own copy of this list
     * through copyIceServers.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    /**
     * Base constraints shared by all peers; copyPeerConstraints clones them, so per-direction
     * edits never change this instance.
     */
    private MediaConstraints pcConstraints = new MediaConstraints();
    protected RtcListener mListener;
    private PeerParameters pcParams;
    /**
     * Camera capturer feeding the local stream; null when video is off, no camera was found, or
     * after stopCamera, reset or setAllowVideo(false).
     */
    private VideoCapturerMock videoCapturer;
    /**
     * Local camera and microphone stream; isCameraOn reports whether it exists, and createPeer
     * attaches it to each sending peer.
     */
    private MediaStream localMS;
    /**
     * Slot table indexed by endpoint, true while a peer holds that slot; the slot index doubles as
     * the muxId given to the listener.
     */
    private boolean[] endPoints = new boolean[MAX_PEER];
    /**
     * Remote id to Peer; a concurrent map, so signaling handlers, factory-posted tasks and callers
     * can read it without the class lock.
     */
    private ConcurrentHashMap<String, Peer> peers = new ConcurrentHashMap<>();
    /**
     * Set by MessageHandler.onId and cleared on disconnect; isConnected is true only while it is
     * non-null.
     */
    private String localId;
    private String localName;
    private PeerConnFactoryMock factory;
    // 屏幕共享
    private ScreencastHelper screencastHelper;
    // 启用UnifiedPlan
    private boolean isUnifiedPlan;
    // 摄像头事件
    private CameraVideoCapturer.CameraEventsHandler mCameraEventsHandler;
    /**
     * Simulcast layer list from setSimulcastEncoding, held by reference and trimmed in place by
     * getSimulcastEncoding.
     */
    private List<Map<String, Object>> mRtpList;

    /**
     * Builds the ICE server and constraint lists and initializes the native layer, but creates no
     * factory; call reuse before opening the camera or creating peers.
     */
    public PeerManager(Context context, RtcListener listener, PeerParameters params) {
        mListener = listener;
        pcParams = params;

        if (params.iceServer != null) {
            // Entries with more than one element pass their first three elements to
            // createIceServer; single-element entries pass only the first.
            for (String[] ice : params.iceServer) {
                if (ice.length > 1) {
                    iceServers.add(PeerConnFactoryMock.createIceServer(ice[0], ice[1], ice[2]));
                }
                else {
                    iceServers.add(PeerConnFactoryMock.createIceServer(ice[0]));
                }
            }
        }
        else {
            // Without configured servers, two public STUN servers are used.
            iceServers.add(PeerConnFactoryMock.createIceServer("stun:stunserver.org"));
            iceServers.add(PeerConnFactoryMock.createIceServer("stun:stun1.l.google.com:19302"));
        }

        // Both receive flags default to true; copyPeerConstraints(direction) flips them to false
        // for one-way peers.
        pcConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pcConstraints.optional
                .add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // Runs on every construction, with its flags taken from the parameters.
        PeerConnFactoryMock.initialize(context,
                params.videoFlexfecEnabled,
                params.disableWebRtcAGCAndHPF,
                params.loggable);
    }

    public PeerManager(RtcListener listener, PeerParameters params) {
        // Casts the listener to a Context, so the listener must be one, such as an Activity, or a
        // ClassCastException is thrown; the factory is then created at once with the unified-plan
        // argument false and no voice activity listener.
        this(((Context)listener).getApplicationContext(), listener, params);

        // 创建WebRtc工厂
        factory = new PeerConnFactoryMock(pcParams.videoCodecHwAcceleration,
                pcParams.disableBuiltInAEC,
                pcParams.disableBuiltInNS,
                false, null);
    }

    // 暂停摄像头采集
    public void onPause()
    {
        // Only stops capture; the capturer and stream stay, so onResume can restart them.
        if (videoCapturer != null) {
            videoCapturer.stop();
        }
    }
    // 恢复摄像头采集
    public void onResume()
    {
        if (videoCapturer != null) {
            videoCapturer.start();
        }
    }

    /**
     * Tears down peers, local media, screen share and factory in that order, so each connection is
     * disposed while the factory it came from is still alive.
     */
    public void onDestroy()
    {
        // 关闭所有呼叫的peer connection
        if (peers.size() > 0) {
            // A snapshot array is taken and the map cleared first, so lookups made during disposal
            // no longer find these peers.
            Peer[] array = peers.values().toArray(new Peer[peers.size()]);
            peers.clear();

            for (Peer peer: array) {
                if (localMS != null) {
                    // Detaches the local stream before disposal; under Unified Plan
                    // Peer.removeStream does nothing.
                    peer.removeStream(localMS);
                }
                disposeLocked(peer.pc);
            }
        }
        // 关闭视频获取，释放本地的视频和音频
        if (localMS != null) {
            if (videoCapturer != null) {
                // The camera events handler is dropped here, so a later setCamera creates a
                // capturer without one unless setCameraEventsHandler is called again.
                mCameraEventsHandler = null;
                videoCapturer.release();
            }
            localMS.dispose();
        }
        // 关闭屏幕共享
        if (screencastHelper != null) {
            screencastHelper.release();
            screencastHelper = null;
        }
        // 关闭peer connection factory
        if (factory != null) {
            // Locked on the factory so a disposeLocked on another thread cannot dispose a
            // connection while the factory itself is being disposed.
            synchronized (factory) {
                factory.dispose();
            }
        }
    }

    /**
     * 获得空闲的端点
     * @return 返回找到的空闲端点，若返回MAX_PEER，表示没有空闲节点
     */
    private synchronized int findEndPoint() {
        // Linear scan for the lowest free slot: with slots 0 and 1 taken and 2 free it returns 2;
        // with all 30 taken it returns MAX_PEER (30).
        for (int i = 0; i < MAX_PEER; i++) if (!endPoints[i]) return i;
        return MAX_PEER;
    }

    // 重置Manager，释放连接、摄像头、屏幕共享和factory
    public void reset() {
        // 关闭所有呼叫的peer connection
        if (peers.size() > 0) {
            // Same peer teardown as onDestroy; reset additionally nulls the capturer, stream and
            // factory and frees every slot so the manager can be used again.
            Peer[] array = peers.values().toArray(new Peer[peers.size()]);
            peers.clear();

            for (Peer peer: array) {
                if (localMS != null) {
                    peer.removeStream(localMS);
                }
                disposeLocked(peer.pc);
            }
        }
        // 关闭视频获取，释放本地的视频和音频
        if (localMS != null) {
            if (videoCapturer != null) {
                videoCapturer.release();
                videoCapturer = null;
            }
            localMS.dispose();
            localMS = null;
        }
        // 关闭屏幕共享
        if (screencastHelper != null) {
            screencastHelper.release();
            screencastHelper = null;
        }
        // 关闭peer connection factory
        if (factory != null) {
            synchronized (factory) {
                factory.dispose();
                // Nulled inside the lock; a disposeLocked call waiting on this lock then sees null
                // on its second check and skips disposal.
                factory = null;
                // Cleared so the next reuse decides the SDP semantics again.
                isUnifiedPlan = false;
            }
        }
        // Frees all 30 slots for createPeer and incoming init messages.
        for (int i = 0; i < endPoints.length; i++) endPoints[i] = false;
    }

    // 停止当前摄像头
    public void stopCamera() {
        // Releases the capturer and the whole local stream, audio included; peers already holding
        // the stream are not touched here.
        if (localMS != null) {
            if (videoCapturer != null) {
                videoCapturer.release();
                videoCapturer = null;
            }
            localMS.dispose();
            localMS = null;
        }
    }

    private PeerConnFactoryMock.VadListener createVadListener()
    {
        return new PeerConnFactoryMock.VadListener() {
            @Override
            public void onSpeak(int level) {
                // Voice activity is reported as STATUS_ON_SPEAK with muxId 0 and the level as a
                // decimal string in the remoteId argument, so level 7 arrives as "7".
                mListener.onStatusChanged(STATUS_ON_SPEAK, 0, String.valueOf(level));
            }
        };
    }

    /**
     * 若factory尚未创建则创建
     *
     * @param enbaleVad       是否启用语音活动检测
     * @param enableSimulcast 是否启用UnifiedPlan（用于simulcast）
     */
    public void reuse(boolean enbaleVad, boolean enableSimulcast)
    {
        // Does nothing when a factory already exists, so the VAD and simulcast flags take effect
        // only when no factory is present, as after the first constructor or after reset.
        if (factory == null) {
            isUnifiedPlan = enableSimulcast;
            factory = new PeerConnFactoryMock(pcParams.videoCodecHwAcceleration,
                    pcParams.disableBuiltInAEC,
                    pcParams.disableBuiltInNS,
                    isUnifiedPlan,
                    enbaleVad ? createVadListener() : null);
        }
    }
    public void reuse()
    {
        // Creates a factory without voice activity detection and with the unified-plan flag off.
        reuse(false, false);
    }

    public boolean isUnifiedPlan()
    {
        return isUnifiedPlan;
    }
    /**
     * Changes only the flag; the factory keeps what it was created with, while later Peers and
     * later addStream/removeStream calls read the new value.
     */
    public void setUnifiedPlan(boolean enable)
    {
        isUnifiedPlan = enable;
    }
    /**
     * 打开摄像头并创建本地媒体流，视频参数取自PeerParameters。
     *
     * @param front 是否使用前置摄像头
     */
    public void setCamera(boolean front)
    {
        // Needs a factory, from the second constructor or from reuse.
        localMS = factory.createLocalMediaStream();

        // Video is added only when enabled; otherwise the stream carries audio alone.
        if (pcParams.videoCallEnabled) {
            MediaConstraints videoConstraints = new MediaConstraints();
            // Size limits are added only when both are positive; 640x480 at 15 fps yields maxWidth
            // "640", maxHeight "480" and maxFrameRate "15", while zero values leave that limit
            // out.
            if (pcParams.videoWidth > 0 && pcParams.videoHeight > 0) {
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(pcParams.videoWidth)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(pcParams.videoHeight)));
            }
            if (pcParams.videoFps > 0) {
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(pcParams.videoFps)));
            }

            // Uses the camera events handler set earlier, if any.
            videoCapturer = getVideoCapturer(front);
            if (videoCapturer != null) {
                VideoSource src = factory.createVideoSource(videoCapturer.isScreencast());
                videoCapturer.output(src, videoConstraints);
                VideoTrack vt = factory.createVideoTrack(src);
                localMS.addTrack(vt);
            }
            else {
                Log.w(TAG, (front ? "Front" : "Back") + " camera cannot open!");
                // Clearing the flag records that video is unavailable, so isAllowVideo reports
                // false after a failed open.
                pcParams.videoCallEnabled = false;
            }
        }
        // An audio track is always added, and the listener gets the stream even when no camera
        // opened.
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        AudioTrack at = factory.createAudioTrack(audioSource);
        localMS.addTrack(at);
        mListener.onLocalStream(localMS);
    }
    /**
     * 以指定的视频参数打开摄像头并创建本地媒体流。
     *
     * @param front 是否使用前置摄像头
     */
    public void setCamera(boolean front, int videoWidth, int videoHeight, int videoFps)
    {
        // Same as setCamera(boolean), but with explicit limits and without consulting
        // videoCallEnabled, so a camera is opened even when video was disallowed.
        localMS = factory.createLocalMediaStream();

        MediaConstraints videoConstraints = new MediaConstraints();

        if (videoWidth > 0 && videoHeight > 0) {
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(videoWidth)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(videoHeight)));
        }
        if (videoFps > 0) {
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(videoFps)));
        }

        videoCapturer = getVideoCapturer(front);
        if (videoCapturer != null) {
            VideoSource src = factory.createVideoSource(videoCapturer.isScreencast());
            videoCapturer.output(src, videoConstraints);
            VideoTrack vt = factory.createVideoTrack(src);
            localMS.addTrack(vt);
        }
        else {
            Log.w(TAG, (front ? "Front" : "Back") + " camera cannot open!");
            pcParams.videoCallEnabled = false;
        }

        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        AudioTrack at = factory.createAudioTrack(audioSource);
        localMS.addTrack(at);
        mListener.onLocalStream(localMS);
    }

    /**
     * 切换前后摄像头。
     */
    public void switchCamera()
    {
        if (videoCapturer != null) {
            // Passes no handler, so the outcome of the switch is not reported.
            videoCapturer.switchCamera(null);
        }
    }
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler)
    {
        if (videoCapturer != null) {
            videoCapturer.switchCamera(handler);
        }
    }

    /**
     * 允许/禁止视频，禁止时释放摄像头和本地视频轨道。
     */
    public void setAllowVideo(boolean enabled)
    {
        // Enabling only sets the flag; it does not reopen a camera, which takes stopCamera
        // followed by setCamera or start.
        if (enabled) {
            pcParams.videoCallEnabled = true;
        }
        else {
            pcParams.videoCallEnabled = false;
            // Video tracks are removed only when a capturer existed; the audio track stays in
            // localMS.
            if (videoCapturer != null) {
                videoCapturer.release();
                videoCapturer = null;

                // 移除并释放本地视频轨道
                ArrayList<VideoTrack> tracks = (ArrayList<VideoTrack>) localMS.videoTracks;
                // Always takes index 0 because removeTrack drops the track from videoTracks,
                // shrinking the list until the loop ends.
                while (!tracks.isEmpty()) {
                    VideoTrack track = tracks.get(0);
                    localMS.removeTrack(track);
                    track.dispose();
                }
            }
        }
    }
    public boolean isAllowVideo()
    {
        return pcParams.videoCallEnabled;
    }
    public boolean isCameraOn()
    {
        return localMS != null;
    }
    /**
     * Returns null when no camera faces the requested way, which setCamera treats as a camera that
     * cannot open.
     */
    private VideoCapturerMock getVideoCapturer(boolean front) {
        String cameraDeviceName = front ? VideoCapturerMock.getNameOfFrontFacingDevice() : VideoCapturerMock.getNameOfBackFacingDevice();
        if (cameraDeviceName == null) {
            return null;
        }
        return VideoCapturerMock.create(cameraDeviceName, mCameraEventsHandler);
    }

    /**
     * 设置采集帧拦截器，传入null则移除
     *
     * @return 是否设置成功
     */
    public boolean setInterceptor(CapturerInterceptor interceptor)
    {
        // Returns true only when a non-null interceptor was installed; passing null removes the
        // interceptor and returns false, as does having no camera.
        if (videoCapturer != null) {
            if (interceptor != null) {
                CapturerObserverWrapper cow = CapturerObserverWrapper.create(videoCapturer);
                if (cow != null) {
                    cow.setInterceptor(interceptor);
                    return true;
                }
            }
            else {
                CapturerObserverWrapper.reset(videoCapturer);
            }
        }
        return false;
    }
    public CapturerInterceptor getInterceptor() {
        // Null when no camera is open.
        return videoCapturer != null ? CapturerObserverWrapper.checkInterceptor(videoCapturer) : null;
    }

    /**
     * 获得视频采集输出对象
     *
     * @return 无摄像头时返回null
     */
    public CapturerObserver getObserver()
    {
        return videoCapturer != null ? CapturerObserverWrapper.checkObserver(videoCapturer) : null;
    }

    /**
     * 设置屏幕共享 （MediaProjection）
     *
     * @param permissionResultData 从 onActivityResult 传递的 Intent
     * @return MediaStream 屏幕共享的媒体流
     */
    public MediaStream setScreencast(Intent permissionResultData)
    {
        // Builds a separate stream whose single video track is fed by the screen capture helper;
        // the helper is stored so content peers created afterwards can send this stream.
        MediaStream ms = factory.createLocalMediaStream();
        VideoSource src = factory.createVideoSource(true);
        VideoTrack vt = factory.createVideoTrack(src);
        ms.addTrack(vt);
        screencastHelper = new ScreencastHelper(permissionResultData);
        screencastHelper.setMediaStream(ms);
        screencastHelper.output(src);
        return ms;
    }

    public MediaStream setExtCamera(Intent permissionResultData, CameraVideoCapturer.CameraEventsHandler handler) {
        MediaStream ms = factory.createLocalMediaStream();
        VideoSource src = factory.createVideoSource(true);
        VideoTrack vt = factory.createVideoTrack(src);
        ms.addTrack(vt);
        // Same as setScreencast, but the helper also receives a camera events handler.
        screencastHelper = new ScreencastHelper(permissionResultData, handler);
        screencastHelper.setMediaStream(ms);
        screencastHelper.output(src);
        return ms;
    }

    public MediaStream getContentStream()
    {
        // Returns the stream built by setScreencast or setExtCamera, or null when no helper is
        // active.
        return screencastHelper != null ? screencastHelper.getMediaStream() : null;
    }
    public void changeCapture() {
        if (screencastHelper != null) screencastHelper.changeCapture();
    }
    public void onResumeContent()
    {
        if (screencastHelper != null)  screencastHelper.start();
    }
    @Deprecated
    public void setContentCameraHandler(CameraVideoCapturer.CameraEventsHandler handler) {
        if (screencastHelper != null) screencastHelper.setCameraEvent(handler);
    }
    public void stopScreencast()
    {
        if (screencastHelper != null) {
            screencastHelper.release();
            screencastHelper = null;
        }
    }
    public boolean hasScreencast()
    {
        return screencastHelper != null;
    }
    public boolean isConnected() {
        // Tied to the id assigned by signaling, not to the state of any peer connection.
        return localId != null;
    }
    public boolean isReadyStream() {
        // True once setName has announced a name, until disconnect or setName(null).
        return localName != null;
    }
    public boolean isVideoLive() {
        boolean enabled = false;
        if (videoCapturer != null) {
            VideoSource src = videoCapturer.getVideoSource();
            // True only when a capturer exists and its source reports LIVE; a stopped or missing
            // camera yields false.
            if (src != null && src.state() == MediaSource.State.LIVE) {
                enabled = true;
            }
        }
        return enabled;
    }
    public void setLocalId(String v)
    {
        localId = v;
    }
    public void setLocalName(String v)
    {
        localName = v;
    }
    public String getId() {
        return localId;
    }
    public String getName() {
        return localName;
    }
    /**
     * Drives the name state: null to a name announces readiness, one name to another sends an
     * update, a name to null leaves, and an unchanged name or null to null does nothing.
     */
    public void setName(String name) {
        if (name != null) {
            if (localName != null) { // Modify?
                // An unchanged name returns before any emit, so nothing is sent twice.
                if (name.equals(localName)) return;
                emitUpdate(name);
            }
            else { // Create
                emitReadyToStream(name);
            }
        }
        else if (localName != null) {
            emitLeave();
        }
        else {
            return;
        }
        // Updated only after the matching emit, so the emit methods still see the previous value
        // in localName.
        localName = name;
    }
    /**
     * Wraps the arguments into one object with "to", "type" and "payload"; org.json drops a key
     * whose value is null, and JSON errors are logged rather than thrown.
     */
    public void send(String to, String type, JSONObject payload) {
        try {
            JSONObject message = new JSONObject();
            message.put("to", to);
            message.put("type", type);
            message.put("payload", payload);
            send(message);
        }
        catch (Exception ex) {
            Log.e(TAG, "sendMessage", ex);
        }
    }
    /**
     * All outgoing signaling from call, onCreateSuccess and onIceCandidate ends here; the body is
     * empty in this class, so delivery depends on a subclass overriding it.
     */
    public void send(JSONObject message) {}
    /**
     * 通知可开始推流。
     *
     * @param name
     *            用户名字
     */
    public void emitReadyToStream(String name) {
    }
    public void emitUpdate(String name)
    {
    }
    public void emitLeave()
    {
    }

    public void emitCall(String name) {
    }

    /**
     * @param payload
     *            额外的信息，全部合并到payload里面
     * */
    public void emitCallSyn(String to, String payload) {
        // Packs the target and payload string into an object with "to" and "payload" and hands it
        // to the JSONObject overload; errors are logged.
        try {
            JSONObject jso = new JSONObject();
            jso.put("to", to);
            jso.put("payload", payload);

            emitCallSyn(jso);
        }
        catch (Exception ex) {
            Log.e(TAG, "eimtCallSyn", ex);
        }
    }
    public void emitCallSyn(JSONObject message) {}

    /**
     * @param payload
     *            额外的信息，全部合并到payload里面
     * */
    public void emitCallAck(String to, String payload) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("to", to);
            jso.put("payload", payload);

            emitCallAck(jso);
        }
        catch (Exception ex) {
            Log.e(TAG, "eimtCallAck", ex);
        }
    }
    public void emitCallAck(JSONObject message) {
    }

    /**
     * @param payload
     *            额外的信息，全部合并到payload里面
     */
    public void emitCallOut(String to, String payload) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("to", to);
            jso.put("payload", payload);

            emitCallOut(jso);
        }
        catch (Exception ex) {
            Log.e(TAG, "eimtCallOut", ex);
        }
    }
    public void emitCallOut(JSONObject message) {
    }

    /**
     * 创建与对方的连接
     * @param remoteName       对方端号
     * @param streamDirection  0：双音视频，收发不控制; 1: 都不接收; 2: 仅音频; 3: 仅视频
     * @param streamUrl        流地址
     * @return false：不能创建链接。
     */
    public boolean createPeer(String remoteName, int streamDirection, String streamUrl) {
        // One connection per remote id: a second request for the same id returns false and leaves
        // the existing peer untouched.
        if (peers.containsKey(remoteName)) {
            return false;
        }
        // Fails when all 30 slots are taken.
        int index = findEndPoint();
        if (index == MAX_PEER) {
            return false;
        }
        // Null when there is no factory or the connection could not be created; the slot then
        // stays free.
        Peer peer = addPeer(remoteName, index, streamDirection, streamUrl);
        if (peer != null) {
            // Content peers send the screen-share stream only if one exists; other peers with
            // direction both (0) or none (1) send the local camera stream, while audio-only and
            // video-only receivers (2, 3) send nothing. The direction checked is the one after the
            // id prefix rules.
            if (peer.isContent) {
                if (screencastHelper != null) peer.addStream(null);
            }
            else if (localMS != null && peer.streamDirection < DIRECTION_RECV_AUDIO) {
                peer.addStream(localMS);
            }
            return true;
        }
        return false;
    }

    /**
     * 创建与对方的双向音视频连接
     *
     * @param remoteName
     *            对方端号
     * @return false：不能创建链接。
     */
    public boolean createPeer(String remoteName) {
        // Bidirectional peer with no stream URL; an id prefix can still change the direction.
        return createPeer(remoteName, DIRECTION_RECV_BOTH, null);
    }

    /**
     * Synchronized with findEndPoint and removePeer, so the slot table and the map are updated
     * together.
     */
    private synchronized Peer addPeer(String id, int endPoint, int streamDirection, String streamUrl) {
        Peer peer = new Peer(id, endPoint, streamDirection, streamUrl);
        // The Peer constructor leaves pc null when there is no factory or creation fails; such a
        // peer is discarded and never registered.
        if (peer.pc == null) {
            Log.w(TAG, "no Peer Connection: " + id + " " + endPoint);
            peer = null;
        }
        else {
            peers.put(id, peer);
            endPoints[endPoint] = true;
        }
        return peer;
    }

    /**
     * 移除与对方的连接
     *
     * @param remoteName
     *            对方端号
     */
    public synchronized void removePeer(String remoteName) {
        // Does nothing for an unknown id, so a second removal of the same peer from another
        // callback has no effect.
        Peer peer = peers.get(remoteName);
        if (peer != null) {
            peers.remove(peer.id);
            // The slot is freed before disposal so it can be reused at once.
            endPoints[peer.endPoint] = false;
            // The listener hears about the removal before the connection is disposed; the stream
            // may be null if none was received or its weak reference was cleared.
            mListener.onRemoveRemoteStream(peer.pc,
                    peer.remoteMsRef != null ? peer.remoteMsRef.get() : null,
                    peer.endPoint,  peer.id);
            if (localMS != null) {
                peer.removeStream(localMS);
            }
            // Disposal is serialized with factory disposal; see disposeLocked.
            disposeLocked(peer.pc);
        }
    }

    // 在factory锁内释放peer connection，factory已释放时不再释放
    private void disposeLocked(PeerConnection pc)
    {
        // Checked twice: once to avoid locking on a null reference, and again inside the lock
        // because reset may null the factory while this thread waits.
        if (factory != null) {
            synchronized (factory) {
                if (factory != null) {
                    Log.i(TAG, "peer@" + pc.hashCode() + " dispose start");
                    pc.dispose();
                    Log.i(TAG, "peer@" + pc.hashCode() + " dispose end");
                    return;
                }
            }
        }
        // Reached when the factory is gone; the connection is then left undisposed.
        Log.i(TAG, "peer@" + pc.hashCode() + " don't dispose");
    }

    public void removePeer() {
        // Removes whichever peer getFirstPeer returns, which follows hash order, not creation
        // order.
        String first = getFirstPeer();
        if (first != null) {
            removePeer(first);
        }
    }

    public void call(String remoteName) {
        if (createPeer(remoteName)) {
            // The remote side is expected to reply to init with an offer; nothing is sent if the
            // peer could not be created.
            send(remoteName, SIGNAL_INIT, null);
        }
    }

    /**
     * 开始音视频，摄像头未打开时先打开。
     *
     * @param front 是否使用前置摄像头
     * @param name
     *            非null时设置本地名字
     */
    public void start(boolean front, String name) {
        // The camera is opened only when there is no local stream; a given name is set in both
        // cases.
        if (isCameraOn()) {
            if (name != null) setName(name);
        }
        else {
            setCamera(front);
            if (name != null) setName(name);
        }
    }
    public void start(boolean front) {
        start(front, null);
    }
    public void start(boolean front, int videoWidth, int videoHeight, int videoFps) {
        // Does nothing when a local stream already exists, so new limits do not reach an open
        // camera; changeCameraCapture does that.
        if (!isCameraOn()) {
            setCamera(front, videoWidth, videoHeight, videoFps);
        }
    }

    public LinkedList<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
    /**
     * A fresh list so each RTCConfiguration owns its list; the server objects themselves are
     * shared.
     */
    public LinkedList<PeerConnection.IceServer> copyIceServers()
    {
        LinkedList<PeerConnection.IceServer> iceServersCopy = new LinkedList<>();
        iceServersCopy.addAll(iceServers);
        return iceServersCopy;
    }

    public MediaConstraints getPeerConstraints() {
        return pcConstraints;
    }
    /**
     * Starts from a copy of the base constraints: RECV_NONE sets both receive flags to "false" and
     * adds optional opus_red=2, RECV_AUDIO sets only OfferToReceiveVideo to "false", RECV_VIDEO
     * only OfferToReceiveAudio, and any other value returns the copy unchanged.
     */
    public MediaConstraints copyPeerConstraints(int streamDirection)
    {
        MediaConstraints pcConstraints = copyPeerConstraints();
        switch (streamDirection) {
            case DIRECTION_RECV_NONE:
                updateMediaConstraints(pcConstraints, "OfferToReceiveAudio", "false");
                updateMediaConstraints(pcConstraints, "OfferToReceiveVideo", "false");
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("opus_red", "2"));
                break;
            case DIRECTION_RECV_AUDIO:
                updateMediaConstraints(pcConstraints, "OfferToReceiveVideo", "false");
                break;
            case DIRECTION_RECV_VIDEO:
                updateMediaConstraints(pcConstraints, "OfferToReceiveAudio", "false");
                break;
        }
        return pcConstraints;
    }
    public MediaConstraints copyPeerConstraints()
    {
        MediaConstraints pcConstraints = new MediaConstraints();
        // The pair objects are shared with the base lists; updateMediaConstraints replaces list
        // entries instead of editing pairs, so the base lists stay unchanged.
        pcConstraints.mandatory.addAll(this.pcConstraints.mandatory);
        pcConstraints.optional.addAll(this.pcConstraints.optional);
        return pcConstraints;
    }
    public MediaConstraints updateMediaConstraints(MediaConstraints c, String key, String pair)
    {
        // Replaces only the first mandatory entry with that key; optional entries are not searched
        // and a missing key is not added.
        for (int i = 0; i < c.mandatory.size(); i++) {
            MediaConstraints.KeyValuePair kv = c.mandatory.get(i);
            if (key.equals(kv.getKey())) {
                c.mandatory.set(i, new MediaConstraints.KeyValuePair(key, pair));
                break;
            }
        }
        return c;
    }

    public PeerParameters getCameraParams() {
        return pcParams;
    }

    public boolean isMuteMicrophone() {
        // Reports false when there is no factory.
        return factory != null ? factory.isMuteMicrophone() : false;
    }
    public void setMicrophoneMute(boolean mute) {
        if (factory != null) factory.setMicrophoneMute(mute);
    }

    public boolean isMuteSpeaker() {
        return factory != null ? factory.isMuteSpeaker() : false;
    }
    public void setSpeakerMute(boolean mute) {
        if (factory != null) factory.setSpeakerMute(mute);
    }

    /**
     * 获取音频采样率
     */
    public int getSampleRate() {
        // Requires a factory to exist.
        return factory.getSampleRate();
    }
    /**
     * 获取音频声道数
     */
    public int getChannelCount() {
        return factory.getChannelCount();
    }

    /**
     * 获得全部连接的对方端号
     */
    public Set<String> getAllPeers() {
        // Returns a live view of the map's keys, so it changes as peers are added and removed.
        return ((AbstractMap<String, Peer>) peers).keySet();
    }

    public String getFirstPeer() {
        String first = null;
        if (!peers.isEmpty()) {
            Set<String> ks = ((AbstractMap<String, Peer>) peers).keySet();
            if (ks.size() > 0) {
                // Copies the keys and takes the first in the map's iteration order, which is not
                // the order peers were added; null when there are no peers.
                String[] list = ks.toArray(new String[ks.size()]);
                first = list[0];
            }
        }
        return first;
    }

    public boolean containsPeer(String id) {
        return peers.containsKey(id);
    }

    public int getMaxPeer() {
        return MAX_PEER;
    }

    public int getPeerCount() {
        return peers.size();
    }

    public MediaStream getLocalMediaStream()
    {
        return localMS;
    }
    public void removeLocalVideoRenders()
    {
        if (localMS != null) {
            removeVideoRenderers(localMS);
        }
    }

    public MediaStream getRemoteMediaStream(String remoteId)
    {
        Peer peer = peers.get(remoteId);
        return peer != null && peer.remoteMsRef != null ? peer.remoteMsRef.get() : null;
    }
    public MediaStream getRemoteMediaStream()
    {
        String first = getFirstPeer();
        return first != null ? getRemoteMediaStream(first) : null;
    }
    public void removeRemoteVideoRenders(String remoteId)
    {
        MediaStream ms = getRemoteMediaStream(remoteId);
        if (ms != null) {
            removeVideoRenderers(ms);
        }
    }
    public void removeRemoteVideoRenders()
    {
        MediaStream ms = getRemoteMediaStream();
        if (ms != null) {
            removeVideoRenderers(ms);
        }
    }

    public PeerConnection getPeerConnection(String remoteId) {
        Peer peer = peers.get(remoteId);
        return peer != null ? peer.pc : null;
    }
    public PeerConnection getPeerConnection() {
        String first = getFirstPeer();
        return first != null ? getPeerConnection(first) : null;
    }

    /** 通过factory投递执行 */
    public boolean post(Runnable r)
    {
        // Returns false when there is no factory, and the task is not run.
        return factory != null ? factory.post(r) : false;
    }

    /** 通过factory延迟投递执行 */
    public boolean post(Runnable r, long delayMillis)
    {
        return factory != null ? factory.post(r, delayMillis) : false;
    }

    /**
     * 在SDP的每个fmtp行上强制设置最小、最大和起始码率
     */
    public static String forceSetBitrate(String sdp)
    {
        // Appends the three bitrate parameters to every a=fmtp line, so "a=fmtp:111 minptime=10"
        // becomes "a=fmtp:111
        // minptime=10;x-google-min-bitrate=5000;x-google-max-bitrate=8000;x-google-start-bitrate=6000";
        // other lines are untouched.
        return sdp.replaceAll("a=fmtp:[^\\r\\n]+",
                "$0;x-google-min-bitrate=5000;x-google-max-bitrate=8000;x-google-start-bitrate=6000");
    }

    /**
     * Device API
     */
    public static int getDeviceCount() {
        return VideoCapturerMock.getDeviceCount();
    }
    public static String getDeviceName(int index) {
        return VideoCapturerMock.getDeviceName(index);
    }
    public static String[] getDeviceNames() {
            return VideoCapturerMock.getDeviceNames();
    }
    /**
     * Each format becomes an object with "width", "height" and "framerate"; any error is logged
     * and the array built so far is returned.
     */
    public static JSONArray getSupportedFormats(int index) {
        JSONArray json_formats = new JSONArray();
        try {
            List<CameraEnumerationAndroid.CaptureFormat> formats = VideoCapturerMock.getSupportedFormats(index);
            if (formats != null) {
                for (CameraEnumerationAndroid.CaptureFormat format: formats) {
                    JSONObject json_format = new JSONObject();
                    json_format.put("width",         format.width);
                    json_format.put("height",        format.height);
                    // The library gives frame rates in thousandths of a frame per second; adding
                    // 999 before dividing rounds up, so 30000 gives 30 and 29970 also gives 30.
                    json_format.put("framerate", (format.framerate.max + 999) / 1000);
                    json_formats.put(json_format);
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "getSupportedFormats error", ex);
        }
        return json_formats;
    }
    public static JSONArray getSupportedFormats() {
        JSONArray json = new JSONArray();
        int c = getDeviceCount();
        for (int i = 0; i < c; i++) {
            // One inner array per device, in device index order; a device whose query fails
            // contributes an empty or partial array.
            json.put(getSupportedFormats(i));
        }
        return json;
    }

    public static VideoRendererGui getVideoRendererGui()
    {
        return VideoRendererGui.getInstance();
    }
    public static ArrayList<VideoRenderer.Callbacks> getRendererCallbacks() {
        ArrayList<YuvImageRenderer> o = VideoRendererGui.getYuvImageRenderers();
        // Reinterprets the renderer list as a list of callbacks through an Object cast.
        return (ArrayList<VideoRenderer.Callbacks>)(Object)o;
    }
    public static boolean disposeRendererCallbacks(VideoRenderer.Callbacks cb) {
        cb.release();
        return true;
    }
    public static void removeRendererCallbacks(VideoRenderer.Callbacks cb) {
        ArrayList<VideoRenderer.Callbacks> l = getRendererCallbacks();
        if (l != null) {
            // Releases the callback only when it was in the list.
            if (l.remove(cb)) {
                disposeRendererCallbacks(cb);
            }
        }
    }
    public static void disposeVideoRendererGui() {
        ArrayList<VideoRenderer.Callbacks> l = getRendererCallbacks();
        if (l != null) {
            // Releases every callback, then clears the list and disposes the renderer GUI.
            for (VideoRenderer.Callbacks cb : l) {
                if (!disposeRendererCallbacks(cb)) {
                    break;
                }
            }
            l.clear();
        }
        VideoRendererGui.dispose();
    }

    /**
     * 获得指定media stream已关联的视频窗口
     *
     * @return 如没有关联窗口将返回null
     */
    public static LinkedList<VideoRenderer> getVideoRenderers(MediaStream ms)
    {
        // Only the first video track is inspected; with no video track the result is null.
        if (ms.videoTracks.size() > 0) {
            VideoTrack vt = ms.videoTracks.get(0);
            try {
                // Reads the private "sinks" field of VideoTrack by reflection.
                Field f = VideoTrack.class.getDeclaredField("sinks");
                f.setAccessible(true);
                // The field holds a map keyed by sink; only keys that are VideoRenderer instances
                // are collected, so the list can be empty when other sinks are attached.
                Map<?,?> map = (Map<?,?>) f.get(vt);
                if (map.size() > 0) {
                    LinkedList<VideoRenderer> list = new LinkedList<>();
                    Iterator<?> ite = map.keySet().iterator();
                    while (ite.hasNext()) {
                        Object o = ite.next();
                        if (o instanceof VideoRenderer) {
                            list.add((VideoRenderer)o);
                        }
                    }
                    return list;
                }
            } catch (Exception e) {
            }
        }
        // Null also covers an empty sink map and any reflection failure, whose exception is
        // swallowed.
        return null;
    }
    /**
     * 在指定media stream上关联视频流的窗口
     *
     * @return 创建的VideoRenderer对象
     */
    public static VideoRenderer createVideoRenderer(MediaStream ms, VideoRenderer.Callbacks cb)
    {
        VideoRenderer vr = null;
        // Returns null and attaches nothing when the stream has no video track.
        if (ms.videoTracks.size() > 0) {
            vr = new VideoRenderer(cb);
            VideoTrack vt = ms.videoTracks.get(0);
            vt.addSink(vr);
        }
        return vr;
    }
    /** 移除media stream上指定的窗口 */
    public static void removeVideoRenderer(MediaStream ms, VideoRenderer vr)
    {
        if (ms.videoTracks.size() > 0) {
            VideoTrack vt = ms.videoTracks.get(0);
            vt.removeSink(vr);
        }
    }
    /** 移除media stream已关联的所有窗口 */
    public static void removeVideoRenderers(MediaStream ms)
    {
        // Detaches each renderer found by getVideoRenderers from the first video track; nothing
        // happens when none are found.
        LinkedList<VideoRenderer> ll = getVideoRenderers(ms);
        if (ll != null && ll.size() > 0) {
            VideoTrack vt = ms.videoTracks.get(0);
            while (!ll.isEmpty()) {
                vt.removeSink(ll.removeFirst());
            }
            ll.clear();
        }
    }

    /** 设置摄像头事件监听  */
    public void setCameraEventsHandler(CameraVideoCapturer.CameraEventsHandler handler) {
        // The handler is passed to a capturer only when one is created, so it must be set before
        // setCamera to take effect.
        this.mCameraEventsHandler = handler;
    }
    /** 设置simulcast编码参数  */
    public void setSimulcastEncoding(List<Map<String, Object>> list) {
        // The list is held by reference and may later be shortened to the capturer's layer limit.
        mRtpList = list;
    }
    /** 设置摄像头 api  */
    public void setCameraApi(int api) {
        VideoCapturerMock.setCameraApi(api);
    }
    /** 获取视频设备名称  */
    public String getDeviceName() {
        return videoCapturer != null ? videoCapturer.getDeviceName() : null;
    }
    /** 启动摄像头  */
    public void startCamera(String deviceName) {
        if (videoCapturer != null) {
            videoCapturer.start(deviceName);
        }
    }
    /**
     * 改变摄像头采集
     *
     * @param width 视频宽
     * @param height 视频高度
     * @param fps 采集帧率
     */
    public void changeCameraCapture(int width, int height, int fps) {
        if (videoCapturer != null) {
            videoCapturer.changeCapture(width, height, fps);
        }
    }

    /**
     * One remote party: owns its PeerConnection, observes both SDP creation and connection events
     * for it, and reports them to the manager's listener under its slot index.
     */
    private class Peer implements SdpObserver, PeerConnection.Observer {
        private String id;
        private int endPoint;
        private int streamDirection;
        private String streamUrl;
        private boolean isContent;
        private PeerConnection pc;
        // 远程媒体流的弱引用
        private WeakReference<MediaStream> remoteMsRef;

        /**
         * Creates the connection with per-direction constraints and Plan B or Unified Plan
         * semantics, then applies the id prefix and reports CONNECTING, or NO_CONNECTION when no
         * connection exists.
         */
        public Peer(String id, int endPoint, int streamDirection, String streamUrl) {
            Log.d(TAG, "new Peer: " + id + " " + endPoint);

            if (factory != null) {
                PeerConnection.RTCConfiguration rtcConfig =
                        new PeerConnection.RTCConfiguration(copyIceServers());
                // Semantics are fixed for the connection here; later changes to isUnifiedPlan do
                // not alter it.
                rtcConfig.sdpSemantics = isUnifiedPlan ? PeerConnection.SdpSemantics.UNIFIED_PLAN : PeerConnection.SdpSemantics.PLAN_B;
                pc = factory.createPeerConnection(rtcConfig, copyPeerConstraints(streamDirection), this);
            }

            this.id = id;
            this.endPoint = endPoint;
            this.streamDirection = streamDirection;
            this.streamUrl = streamUrl;

            // Runs after the fields are set, so a recognised prefix overrides the direction and
            // URL given by the caller.
            setDirection(id);

            if (pc != null) {
                mListener.onStatusChanged(STATUS_CONNECTING, endPoint, id);
            }
            else {
                mListener.onStatusChanged(STATUS_NO_CONNECTION, endPoint, id);
            }
        }

        // 根据对方id的前缀确定收发方向
        private void setDirection(String id) {
            // Prefix rules: "p:" makes a send-only peer, marked as content when "content:"
            // follows, as in "p:content:1"; "a:" and "v:" make audio-only or video-only receivers
            // and use the whole id as the stream URL, as in "a:room1". Other ids keep the given
            // values.
            if (id.startsWith("p:")) {
                this.streamDirection = DIRECTION_RECV_NONE;
                this.isContent = id.startsWith("content:", 2);
            }
            else if (id.startsWith("a:")) {
                this.streamDirection = DIRECTION_RECV_AUDIO;
                this.streamUrl = id;
            }
            else if (id.startsWith("v:")) {
                this.streamDirection = DIRECTION_RECV_VIDEO;
                this.streamUrl = id;
            }
        }

        private void removeStream(MediaStream ms) {
            // Under Unified Plan nothing is removed; the tracks stay until the connection is
            // disposed.
            if (isUnifiedPlan) return;
            if (isContent) {
                if (screencastHelper != null) {
                    // Removing a content peer's stream also releases the shared screen-share
                    // helper, which ends screen sharing for the whole manager.
                    pc.removeStream(screencastHelper.getMediaStream());
                    screencastHelper.release();
                    screencastHelper = null;
                }
            }
            else {
                pc.removeStream(ms);
            }
        }

        private void addStream(MediaStream ms) {
            // Unified Plan adds one transceiver per track; Plan B adds the whole stream at once.
            if (isUnifiedPlan) {
                if (isContent) {
                    MediaStream mediaStream = screencastHelper.getMediaStream();
                    // Screen-share tracks are sent one-way with a single full-scale layer capped
                    // at 1,024,000 bps.
                    List<RtpParameters.Encoding> encodings = Arrays.asList(getRtpParametersEncoding("720p", true, 1.0, 1024*1000));
                    for (int i=0; i<mediaStream.videoTracks.size(); i++) {
                        // Stream ids follow the pattern ARDAMSv0, ARDAMSv1 and so on by track
                        // index.
                        pc.addTransceiver(mediaStream.videoTracks.get(i),
                                new RtpTransceiver.RtpTransceiverInit(
                                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                                        Arrays.asList("ARDAMSv" + i),
                                        encodings));
                    }
                } else {
                    RtpTransceiver.RtpTransceiverDirection direction;
                    // A receive-none peer only sends; every other direction both sends and
                    // receives.
                    if (streamDirection == DIRECTION_RECV_NONE) {
                        direction = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
                    } else {
                        direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
                    }
                    for (int i=0; i<ms.audioTracks.size(); i++) {
                        pc.addTransceiver(ms.audioTracks.get(i),
                                new RtpTransceiver.RtpTransceiverInit(direction, Arrays.asList("ARDAMSa" + i)));
                    }
                    for (int i=0; i<ms.videoTracks.size(); i++) {
                        // Camera video tracks get the layers from getSimulcastEncoding.
                        pc.addTransceiver(ms.videoTracks.get(i),
                                new RtpTransceiver.RtpTransceiverInit(direction, Arrays.asList("ARDAMSv" + i), getSimulcastEncoding()));
                    }
                }
            } else {
                // Content peers ignore the argument and send the screen-share stream, which must
                // exist at this point.
                pc.addStream(isContent ? screencastHelper.getMediaStream() : ms);
            }
        }
        /**
         * 获取simulcast编码参数
         */
        private List<RtpParameters.Encoding> getSimulcastEncoding() {
            List<RtpParameters.Encoding> encodings;
            // A configured list takes precedence over the defaults.
            if (mRtpList != null) {
                // Drops layers beyond what the capturer supports, from the end: 3 entries with a
                // limit of 2 removes index 2, and this shortens the list stored by
                // setSimulcastEncoding.
                if (videoCapturer != null && mRtpList.size() > videoCapturer.getMaxLayers()) {
                    for (int i = mRtpList.size() - 1; i >= videoCapturer.getMaxLayers(); i--) {
                        mRtpList.remove(i);
                    }
                }

                encodings = new ArrayList<>(mRtpList.size());
                for (Map<String, Object> map : mRtpList) {
                    // Values go through String.valueOf before parsing, so numbers and strings both
                    // work; a missing "active" parses as false, while a missing "scale" or "bps"
                    // throws NumberFormatException.
                    String rid = String.valueOf(map.get("rid"));
                    String active = String.valueOf(map.get("active"));
                    String scale = String.valueOf(map.get("scale"));
                    String bps = String.valueOf(map.get("bps"));
                    encodings.add(getRtpParametersEncoding(rid, Boolean.parseBoolean(active), Double.valueOf(scale), Integer.valueOf(bps)));
                }
            } else {
                // Defaults: three layers (720p at full scale with 1,024,000 bps, 480p at half
                // scale with 512,000 bps, 240p at quarter scale with 256,000 bps) when the
                // capturer supports more than two, otherwise two layers starting at 480p; without
                // a capturer the two-layer set is used.
                if (videoCapturer != null && videoCapturer.getMaxLayers() > 2) {
                    encodings = Arrays.asList(getRtpParametersEncoding("720p", true, 1.0, 1024 * 1000),
                            getRtpParametersEncoding("480p", true, 2.0, 512 * 1000),
                            getRtpParametersEncoding("240p", true, 4.0, 256 * 1000));
                } else {
                    encodings = Arrays.asList(getRtpParametersEncoding("480p", true, 1.0, 512 * 1000),
                            getRtpParametersEncoding("240p", true, 2.0, 256 * 1000));
                }
            }
            return encodings;
        }
        private RtpParameters.Encoding getRtpParametersEncoding(String rid, boolean active, Double scaleResolutionDownBy, Integer maxBitrateBps) {
            RtpParameters.Encoding e = new RtpParameters.Encoding(rid, active, scaleResolutionDownBy);
            e.maxBitrateBps = maxBitrateBps;
            // Every layer is capped at 15 fps regardless of the capture rate.
            e.maxFramerate = 15;
            return e;
        }

        // Implement SdpObserver
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            try {
                // With fixRtcpFb, every "a=rtcp-fb:<payload> ..." line ending in CRLF is stripped,
                // such as "a=rtcp-fb:96 nack pli\r\n"; lines ending in a bare LF do not match.
                if (pcParams.fixRtcpFb) {
                    // 去掉SDP中所有的 'a=rtcp-fb:' 属性行
                    String desc = sdp.description.replaceAll("a=rtcp-fb:(\\d+?) [^\\r]+?\\r\\n", "");
                    sdp = new SessionDescription(sdp.type, desc);
                }
                // The possibly edited description is both applied locally and sent, so both sides
                // get the same text.
                pc.setLocalDescription(Peer.this, sdp);
                JSONObject payload = new JSONObject();

                payload.put("sdp", sdp.description);
                // One-way peers do not signal their SDP; it goes to the listener as
                // STATUS_LOCAL_SDP with the JSON in the remoteId argument, carrying streamUrl when
                // known, else streamId "1" for content and "0" otherwise.
                if (streamDirection != DIRECTION_RECV_BOTH) {
                    if (streamUrl != null) {
                        payload.put("streamUrl", streamUrl);
                    }
                    else {
                        payload.put("streamId", isContent ? "1" : "0");
                    }

                    mListener.onStatusChanged(STATUS_LOCAL_SDP, endPoint, payload.toString());
                }
                else {
                    // Bidirectional peers send the SDP through signaling, with its type ("offer"
                    // or "answer") as both message type and payload field, which
                    // CreateAnswerCommand and SetRemoteSDPCommand read back.
                    payload.put("type", sdp.type.canonicalForm());
                    send(id, sdp.type.canonicalForm(), payload);
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "onCreateSuccess", ex);
            }
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "onSetSuccess");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.d(TAG, "onCreateFailure: " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(TAG, "onSetFailure: " + s);
        }

        // Implement PeerConnection.Observer
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "onSignalingChange: " + signalingState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            // Disconnection is handled on the factory's thread: the peer is removed and disposed,
            // then DISCONNECTED is reported with the old slot index.
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                factory.post(new Runnable() {
                    @Override
                    public void run() {
                        removePeer(id);
                        remoteMsRef = null;
                        mListener.onStatusChanged(STATUS_DISCONNECTED, endPoint, id);
                    }
                });
            } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                // CONNECTED is reported at once; a listener exception is logged so the stream
                // notification below is still posted.
                try {
                    mListener.onStatusChanged(STATUS_CONNECTED, endPoint, id);
                }
                catch (Exception ex) {
                    Log.e(TAG, "onIceConnectionChange", ex);
                }
                // 通过factory投递通知远程流
                factory.post(new Runnable() {
                    @Override
                    public void run() {
                        // The remote stream is read when the posted task runs; being weakly held
                        // it may already be gone, and then only a warning is logged.
                        if (remoteMsRef != null && remoteMsRef.get() != null) {
                            mListener.onAddRemoteStream(pc, remoteMsRef.get(), endPoint, id);
                        } else {
                            Log.w(TAG, "remote media is null after ice connected!");
                        }
                    }
                });
            }
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            Log.d(TAG, "onConnectionChange: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.d(TAG, "onIceConnectionReceivingChange: " + b);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "onIceGatheringChange: " + iceGatheringState);
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Only bidirectional peers send their candidates through signaling; one-way peers send
            // none.
            if (streamDirection == DIRECTION_RECV_BOTH) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("label",         iceCandidate.sdpMLineIndex);
                    payload.put("id",            iceCandidate.sdpMid);
                    // The keys "label", "id" and "candidate" match what AddIceCandidateCommand
                    // reads.
                    payload.put(SIGNAL_CANDIDATE, iceCandidate.sdp);
                    send(id, SIGNAL_CANDIDATE, payload);
                }
                catch (Exception ex) {
                    Log.e(TAG, "onIceCandidate", ex);
                }
            }
        }
        @Override
        public void onIceCandidateError(IceCandidateErrorEvent event) {
        }
        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }
        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }
        @Override
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d(TAG, "onAddStream " + mediaStream.getId());
            // Plan B delivers the remote stream here; it is held weakly, so this Peer does not
            // keep it alive.
            remoteMsRef = new WeakReference<>(mediaStream);
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
            // Losing the remote stream tears down the whole peer on the factory's thread.
            factory.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onRemoveStream " + mediaStream.getId());
                    removePeer(id);
                    remoteMsRef = null;
                }
            });
        }
        @Override
        public void onTrack(RtpTransceiver rtpTransceiver) {
        }
        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            // Under Unified Plan onAddStream is not called, so the remote stream is taken from
            // here.
            if (isUnifiedPlan && mediaStreams != null && mediaStreams.length > 0) {
                // Under Unified Plan only the first stream of the track is kept.
                remoteMsRef = new WeakReference<>(mediaStreams[0]);
            }
        }
        @Override
        public void onRemoveTrack(RtpReceiver receiver) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 消息处理管理

    public interface Command {
        /**
         * One handler per signaling type; exceptions propagate to MessageHandler.onMessage, which
         * logs them.
         */
        void execute(String peerId, JSONObject payload) throws Exception;
    }

    /**
     * Handles "init": this side creates the offer, with constraints for the peer's direction after
     * the prefix rules.
     */
    public class CreateOfferCommand implements Command {
        @Override
        public void execute(String peerId, JSONObject payload) throws Exception {
            Log.d(TAG, "CreateOfferCommand");
            Peer peer = peers.get(peerId);
            // peerId must be in peers; onMessage only calls commands for known or just-added ids.
            peer.pc.createOffer(peer, copyPeerConstraints(peer.streamDirection));
        }
    }

    /**
     * Handles "offer": applies the remote offer, then creates the answer.
     */
    public class CreateAnswerCommand implements Command {
        @Override
        public void execute(String peerId, JSONObject payload) throws Exception {
            Log.d(TAG, "CreateAnswerCommand");
            Peer peer = peers.get(peerId);
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp")
            );
            peer.pc.setRemoteDescription(peer, sdp);
            // The answer uses the base constraints regardless of the peer's direction.
            peer.pc.createAnswer(peer, copyPeerConstraints());
        }
    }

    /**
     * Handles "answer" by applying it as the remote description; nothing else follows.
     */
    public class SetRemoteSDPCommand implements Command {
        @Override
        public void execute(String peerId, JSONObject payload) throws Exception {
            Log.d(TAG, "SetRemoteSDPCommand");
            Peer peer = peers.get(peerId);
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp")
            );
            peer.pc.setRemoteDescription(peer, sdp);
        }
    }

    /**
     * Handles candidate payloads built as in Peer.onIceCandidate.
     */
    public class AddIceCandidateCommand implements Command {
        @Override
        public void execute(String peerId, JSONObject payload) throws Exception {
            Log.d(TAG, "AddIceCandidateCommand");
            Peer peer = peers.get(peerId);
            PeerConnection pc = peer.pc;
            // Candidates arriving before the remote description are dropped, not queued.
            if (pc.getRemoteDescription() != null) {
                IceCandidate candidate = new IceCandidate(
                        payload.getString("id"),
                        payload.getInt("label"),
                        payload.getString(SIGNAL_CANDIDATE)
                );
                pc.addIceCandidate(candidate);
            }
        }
    }

    /**
     * Message Handler
     */
    public class MessageHandler {
        /**
         * Maps the four signaling types to commands; onMessage ignores any other type.
         */
        public ConcurrentHashMap<String, Command> commandMap;
        public MessageHandler() {
            commandMap = new ConcurrentHashMap<>();
            commandMap.put(SIGNAL_INIT,      new CreateOfferCommand());
            commandMap.put(SIGNAL_OFFER,     new CreateAnswerCommand());
            commandMap.put(SIGNAL_ANSWER,    new SetRemoteSDPCommand());
            commandMap.put(SIGNAL_CANDIDATE, new AddIceCandidateCommand());
        }
        /**
         * Expects exactly one argument, a JSONObject with "from", "type" and an optional
         * "payload"; anything else returns silently, and parse or command errors are logged.
         */
        public void onMessage(Object... args) {
            if (args == null || args.length != 1) return;
            try {
                JSONObject data    = (JSONObject)args[0];
                String     from    = data.getString("from");
                String     type    = data.getString("type");
                JSONObject payload = data.optJSONObject("payload");

                Log.d(TAG, "received " + type + " from " + from);
                if (payload != null) Log.d(TAG, payload.toString());

                Command command = commandMap.get(type);
                if (command != null) {
                    // A known sender's message goes straight to its command.
                    if (peers.containsKey(from)) { //已连接上
                        command.execute(from, payload);
                    }
                    else if (SIGNAL_INIT.equals(type)) { //收到直接呼叫邀请
                        // From an unknown sender only "init" is accepted, and only while a slot is
                        // free; other types are dropped.
                        int endPoint = findEndPoint();
                        if (endPoint != MAX_PEER) { //尝试分配资源
                            // The caller may request a direction and a stream URL; the defaults
                            // are bidirectional and no URL.
                            int streamDirection = data.optInt("direction", DIRECTION_RECV_BOTH);
                            String streamUrl = data.optString("url", null);

                            Peer peer = addPeer(from, endPoint,  streamDirection, streamUrl);
                            if (peer != null) {
                                if (peer.isContent) {
                                    if (screencastHelper != null) peer.addStream(null);
                                }
                                else if (localMS != null && peer.streamDirection < DIRECTION_RECV_AUDIO) {
                                    peer.addStream(localMS);
                                }
                                // The outgoing stream is attached first, by the same rules as
                                // createPeer, so the offer the command creates includes it.
                                command.execute(from, payload);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "onMessage", ex);
            }
        }

        public void onCall(Object... args) {
            // Null arguments are forwarded as a call notification with null id and payload and
            // mode 0; an empty array is ignored.
            if (args == null) {
                mListener.onCall(null, null, 0);
                return;
            }
            if (args.length <= 0) return;

            String id = (String)args[0];
            String payload = args.length > 1 && args[1] instanceof String ? (String)args[1] : null;
            // Payload and mode are taken only when present with the right type, otherwise null and
            // 0.
            int mode = args.length > 2 && args[2] instanceof Number ? ((Number)args[2]).intValue() : 0;

            // An empty id is passed on as null.
            mListener.onCall(id.length() > 0 ? id : null, payload, mode);
        }

        public void onCallSyn(Object... args) {
            if (args == null || args.length != 1) return;
            try {
                JSONObject data    = (JSONObject)args[0];
                String     from    = data.getString("from");
                String     name    = data.optString("name");
                String     payload = data.optString("payload");

                Log.d(TAG, "call SYN from " + from);
                if (payload != null) Log.d(TAG, payload);
                // The call count is always reported as 0 from here.
                mListener.onCallSyn(from, name, payload, 0);
            }
            catch (Exception ex) {
                Log.e(TAG, "onCallSyn", ex);
            }
        }

        public void onCallAck(Object... args) {
            if (args == null || args.length != 1) return;
            try {
                JSONObject data = (JSONObject)args[0];
                String from    = data.getString("from");
                String name    = data.optString("name");
                String payload = data.optString("payload");

                Log.d(TAG, "call ACK from " + from);
                if (payload != null) Log.d(TAG, payload);
                mListener.onCallAck(from, name, payload);
            }
            catch (Exception ex) {
                Log.e(TAG, "onCallAck", ex);
            }
        }

        public void onCallOut(Object... args) {
            if (args == null || args.length != 1) return;
            try {
                JSONObject data    = (JSONObject)args[0];
                String     from    = data.getString("from");
                String     name    = data.optString("name");
                String     payload = data.optString("payload");

                Log.d(TAG, "call OUT from " + from);
                if (payload != null) Log.d(TAG, payload);
                mListener.onCallOut(from, name, payload);
            }
            catch (Exception ex) {
                Log.e(TAG, "onCallOut", ex);
            }
        }

        public void onId(Object... args) {
            if (args == null || args.length != 1) return;
            // Stores the id given by signaling, which makes isConnected true.
            localId = (String)args[0];
            mListener.onConnect(localId);
        }

        public void onDisconnect(Object... args) {
            localId = null;
            localName = null;
            // Clears both id and name, so isConnected and isReadyStream turn false; without
            // arguments the reason passed is the Integer 0.
            mListener.onDisconnect(args != null && args.length > 0 ? args[0] : 0);
        }
    }
}
