// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf) and its cloud
// account service. It runs the app's own call module (CallModule, CallModuleProcessor, audio,
// camera, whiteboard) over the stand-in native engine (vulture.module.call.sdk.CallSdkImpl):
// commands go on the module's bus, and call events come back to the listeners on the main thread.
// Login accepts any non-empty external id and gives the account a call number made from it.
package com.valvirex.sdk.otf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.utils.PrivateCloudUtils;

import com.valvirex.event.MessageFactory;
import com.valvirex.event.RxBus;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.module.call.data.LayoutChange;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.module.call.data.RemoteUri;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.sdk.module.CallModule;
import com.valvirex.sdk.module.NetworkStateMonitor;
import com.valvirex.sdk.module.config.SoftConfig;
import com.valvirex.sdk.module.whiteboard.WhiteBoardManager;
import com.valvirex.util.Booleans;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vulture.module.call.sdk.CallSdkJniListener;

public class NemoSDK {

    public interface OnStateChangeListener {
        void onConnectStateChanged(boolean connected);
        void unauthorized();
        void onTokenExpired();
    }

    /** Inner engine state, reached by the app through reflection (i.g.g.a.v is the orientation). */
    private static class Node {
        Node g;
        Node a;
        int v;
    }

    private static final NemoSDK INSTANCE = new NemoSDK();
    private static int defaultCameraId = 1;

    private final Node i = new Node();
    /** The call's videos and the engine's layout, read by the app through reflection. */
    private List<VideoInfo> t = new ArrayList<>();
    private List<SDKLayoutInfo> u = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private RxBus bus;
    private SoftConfig config;
    private CallModule callModule;
    private WhiteBoardManager whiteBoardManager;
    private boolean loggedIn;
    private long userId;
    private String userName;
    private int callIndex;
    private CallInfo incomingCall;
    private String contentSourceId;
    private CallSdkJniListener.PostRosterInfo rosterInfo;
    private LayoutPolicy.LayoutBuilder layoutBuilder;
    private NemoSDKListener sdkListener;
    private NemoReceivedCallListener receivedCallListener;
    private OnStateChangeListener stateListener;
    private WhiteboardChangeListener whiteboardListener;

    private NemoSDK() {
        i.g = new Node();
        i.g.g = new Node();
        i.g.g.a = new Node();
    }

    public static NemoSDK getInstance() {
        return INSTANCE;
    }

    public static int defaultCameraId() {
        return defaultCameraId;
    }

    public static String getLocalVideoStreamID() {
        return INSTANCE.callModule == null ? null : INSTANCE.callModule.getCallId();
    }

    public String version() {
        return "stand-in";
    }

    public void init(Context context, Settings settings) {
        defaultCameraId = settings.defaultCameraId;
        PrivateCloudUtils.setPrivateCloudAddress(settings.privateCloudAddress);
        if (callModule != null) return;
        bus = new RxBus.Builder().build();
        config = new SoftConfig(context, "soft");
        callModule = new CallModule(context, bus, config);
        callModule.setDataListener(this::onCallEvent);
        bus.subscribe2(new Integer[]{3025, 3026, 3093, 3104, 3106, 3115, 15001, 15002, 15003, 15005},
                this::onBusEvent, AndroidSchedulers.mainThread());
        whiteBoardManager = new WhiteBoardManager(bus);
        new NetworkStateMonitor(context, bus);
    }

    public void loginExternalAccount(String displayName, String externalId, ConnectNemoCallback callback) {
        if (callModule == null || externalId == null || externalId.isEmpty()) {
            callback.onFailed(callModule == null ? "E-1000" : "E-1001");
            return;
        }
        userName = displayName;
        userId = (externalId.hashCode() & 0x7fffffff) % 100000000L;
        String callNumber = String.valueOf(800000000L + userId);
        config.setCallNumber(callNumber);
        config.setDeviceDisplayName(displayName);
        config.setUserId(userId);
        loggedIn = true;
        bus.post(MessageFactory.create(4000));
        callback.onSuccess(new LoginResponseData(callNumber, userId, displayName), false);
        if (stateListener != null) stateListener.onConnectStateChanged(true);
    }

    public void logout() {
        loggedIn = false;
    }

    public void shutdown() {
        loggedIn = false;
        if (whiteBoardManager != null) whiteBoardManager.disconnect();
    }

    public void makeCall(String number, String password, MakeCallResponse response) {
        if (!loggedIn) {
            response.onCallFail("E-1001", "not logged in");
            return;
        }
        if (number == null || number.isEmpty()) {
            response.onCallFail("E-1002", "no number");
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("callee_uri", number);
        map.put("password", password);
        map.put("micMute", false);
        map.put("videoMute", false);
        map.put("hide_id", false);
        bus.post(MessageFactory.create(3000, map));
        response.onCallSuccess();
    }

    public void answerCall(int index, boolean accept) {
        bus.post(MessageFactory.create(3095, Booleans.b2i(accept), index, 1, incomingCall));
    }

    public void hangup() {
        if (bus != null) bus.post(MessageFactory.create(3082, "STATE:200"));
    }

    public void enableMic(boolean mute, boolean click) {
        if (callModule != null) callModule.setAudioMute(mute, click);
    }

    public void setVideoMute(boolean mute) {
        if (bus != null) bus.post(MessageFactory.create(5000, Booleans.b2i(mute), 1, "MeidaType_PeopleVideo"));
    }

    public void switchSpeakerOnModle(boolean on) {
        if (bus != null) bus.post(MessageFactory.create(3100, Booleans.b2i(on)));
    }

    public boolean isSpeakerOnModeDefault() {
        return true;
    }

    public void switchCamera(int cameraId) {
        if (bus != null) bus.postSticky(MessageFactory.create(4160, cameraId));
    }

    public void requestCamera() {
        if (callModule != null) callModule.startCall();
    }

    public void releaseCamera() {
        if (callModule != null) callModule.hangUp();
    }

    public void forceLayout(int participantId) {
        if (bus != null) bus.post(MessageFactory.create(3096, participantId));
    }

    public void setLayoutBuilder(LayoutPolicy.LayoutBuilder builder) {
        layoutBuilder = builder;
        if (rosterInfo != null) applyLayout();
    }

    public void releaseLayout() {
        t = new ArrayList<>();
        u = new ArrayList<>();
    }

    public void setVideoConfiguration(String resolution) {
        if (config == null) return;
        config.setVideoMaxResolutionTx(resolution);
        bus.post(MessageFactory.create(4006));
    }

    public void setOrientation(int orientation) {
        i.g.g.a.v = orientation;
        if (callModule != null) callModule.setMediaPreference(orientation);
    }

    public NewStatisticsInfo getStatisticsInfo() {
        return callModule.getStatisticsInfo();
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDataSourceId() {
        return contentSourceId;
    }

    public void dualStreamStart(int type, boolean enableSdcp) {
        callModule.setResolution(callIndex, type, 0, enableSdcp);
    }

    public void dualStreamStop(int type) {
        callModule.setCameraParams(callIndex, type, 0);
    }

    public void startWhiteboard() {
        callModule.setCallMode(callIndex);
    }

    public void stopWhiteboard() {
        callModule.setMaxBitrate(callIndex);
    }

    public void sendWhiteboardData(String message) {
        whiteBoardManager.sendMessage(message);
    }

    public void setNemoSDKListener(NemoSDKListener listener) {
        sdkListener = listener;
    }

    public void setNemoReceivedCallListener(NemoReceivedCallListener listener) {
        receivedCallListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    public void registerWhiteboardChangeListener(WhiteboardChangeListener listener) {
        whiteboardListener = listener;
    }

    /** Call state events of the call processor, on the call module's thread. */
    private void onCallEvent(MessageFactory event) {
        if (event.getId() != 3004) return;
        final CallSession session = (CallSession) event.getObject();
        final NemoSDKListener.CallState state;
        if ("CALL_STATE_CONNECTED".equals(session.state())) {
            callIndex = session.callIndex;
            state = NemoSDKListener.CallState.CONNECTED;
        } else if ("CALL_STATE_DISCONNECTED".equals(session.state())) {
            state = NemoSDKListener.CallState.DISCONNECTED;
        } else {
            state = NemoSDKListener.CallState.CONNECTING;
        }
        main.post(() -> {
            if (state == NemoSDKListener.CallState.DISCONNECTED) {
                rosterInfo = null;
                contentSourceId = null;
                releaseLayout();
            }
            if (sdkListener != null) sdkListener.onCallStateChange(state, session.getReason());
        });
    }

    private void onBusEvent(MessageFactory event) {
        switch (event.getId()) {
            case 3026:
                rosterInfo = (CallSdkJniListener.PostRosterInfo) event.getObject();
                ArrayList<Roster> rosters = new ArrayList<>();
                for (CallSdkJniListener.MiniRosterInfo info : rosterInfo.getPeopleRosterElements()) {
                    rosters.add(new Roster(info.getParticipantId(), info.getDeviceId(), info.getDisplayName()));
                }
                if (sdkListener != null) sdkListener.onRosterChange(new RosterWrapper(rosters));
                if (layoutBuilder != null) applyLayout();
                break;
            case 3025:
                LayoutChange change = (LayoutChange) event.getObject();
                u = change.layoutInfos;
                List<VideoInfo> videos = new ArrayList<>();
                for (SDKLayoutInfo layout : change.layoutInfos) {
                    videos.add(videoOf(layout));
                }
                t = videos;
                if (sdkListener != null) sdkListener.onVideoDataSourceChange(videos, contentSourceId != null);
                break;
            case 3106:
                if (sdkListener != null) sdkListener.onNetworkIndicatorLevel(event.getArg1());
                break;
            case 3115:
                Message message = (Message) event.getObject();
                int dualState = message.getData().getInt("dualStreamState");
                contentSourceId = dualState == 1 ? "content-local-" + callIndex : null;
                if (sdkListener != null) {
                    sdkListener.onDualStreamStateChange(NemoSDKListener.NemoDualState.values()[dualState],
                            message.getData().getString("dualStreamReason"), message.getData().getInt("dualStreamType"));
                }
                break;
            case 3093:
                String data = ((Message) event.getObject()).getData().getString("whiteboardData");
                whiteBoardManager.fetchWhiteBoard(String.valueOf(userId), data, null);
                break;
            case 3104:
                incomingCall = (CallInfo) event.getObject();
                if (receivedCallListener != null) {
                    receivedCallListener.onReceivedCall(incomingCall.getRemoteURI(), incomingCall.getRemoteURI(), event.getArg2());
                }
                break;
            case 15002:
                if (whiteboardListener != null) whiteboardListener.onWhiteboardStart();
                break;
            case 15003:
                if (whiteboardListener != null) whiteboardListener.onWhiteboardStop();
                break;
            case 15001:
                if (whiteboardListener != null) whiteboardListener.onWhiteboardMessage((String) event.getObject());
                break;
            case 15005:
                if (whiteboardListener != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> list = (ArrayList<String>) event.getObject();
                    whiteboardListener.onWhiteboardMessages(list);
                }
                break;
            default:
                break;
        }
    }

    private void applyLayout() {
        List<LayoutElement> elements = layoutBuilder.compute(new LayoutPolicy(rosterInfo));
        callModule.setCustomLayout(new CustomLayout(elements));
    }

    private VideoInfo videoOf(SDKLayoutInfo layout) {
        VideoInfo info = new VideoInfo();
        info.setParticipantId(layout.getParticipantId());
        info.setDataSourceID(layout.getDataSourceID());
        info.setLayoutVideoState(layout.getLayoutVideoState());
        String name = "";
        String deviceId = String.valueOf(layout.getParticipantId());
        if (rosterInfo != null) {
            for (CallSdkJniListener.MiniRosterInfo roster : rosterInfo.getPeopleRosterElements()) {
                if (roster.getParticipantId() == layout.getParticipantId()) {
                    name = roster.getDisplayName();
                    deviceId = roster.getDeviceId();
                }
            }
        }
        info.setRemoteID(RemoteUri.generateUri(deviceId, "SOFT"));
        info.setRemoteName(name);
        info.setRemoteAlias(deviceId);
        return info;
    }
}
