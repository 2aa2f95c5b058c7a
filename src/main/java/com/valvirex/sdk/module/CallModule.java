/*
 * Connects an event bus to a CallModuleProcessor. The constructor starts two handler threads and
 * builds the processor and a JNI listener. It then subscribes handleMessage to the codes from
 * getSupportedMessageCodes, on a scheduler bound to the CALL_THREAD looper. handleMessage switches
 * on the message code and forwards each payload to the processor. Helpers build a Provision from
 * ConfigStore, post content-share events and answer incoming calls. callIndex is shared state:
 * starting or accepting a call sets it, and later per-call commands from the bus and from
 * setAudioMute read it. The public methods outside handleMessage call the processor directly on
 * whatever thread calls them.
 */
package com.valvirex.sdk.module;

import android.content.Context;
import android.log.L;
import android.text.TextUtils;
import android.util.ThreadedHandler;

import com.valvirex.event.MessageFactory;
import com.valvirex.event.RxBus;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.FECCCommand;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.module.call.data.Provision;
import com.valvirex.sdk.module.config.ConfigStore;
import com.valvirex.sdk.module.rest.model.UserConfig;
import com.valvirex.sdk.otf.AudioDataListener;
import com.valvirex.sdk.otf.CustomLayout;
import com.valvirex.sdk.otf.GpuInfoResult;
import com.valvirex.util.Booleans;
import com.valvirex.util.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vulture.module.call.CallModuleProcessor;
import vulture.module.call.sdk.CallSdkJniListener;

public class CallModule implements CallModuleProcessor.CallModuleLifecycle {
    /**
     * Read only by showConferenceActivity, which skips the call when this is null.
     */
    com.valvirex.sdk.ui.ConferenceUiListener uiListener;
    protected CallSdkJniListener jniListener;

    /**
     * Built from callHandler's looper, so every message delivered through the bus subscription is
     * handled on CALL_THREAD.
     */
    private final Scheduler callScheduler;
    private CallModuleProcessor callManager;
    private ThreadedHandler moduleHandler;
    private RxBus eventBus;
    private ThreadedHandler callHandler;
    /**
     * Index of the current call. Case 3000 sets it from startCall, and an accepted incoming call
     * sets it from the message's index. Cases 3082, 3091, 3110, 3111 and 5000, and setAudioMute,
     * read it.
     */
    private int callIndex;
    private final ConfigStore configStore;
    private CallStateListener callStateListener;
    private boolean threadCheckEnabled;

    public CallModule(Context context, RxBus eventBus, ConfigStore storage) {
        this.configStore = storage;
        this.eventBus = eventBus;
        // This thread is handed to the JNI listener and is the thread that isOffCallThread
        // compares against.
        moduleHandler = ThreadedHandler
                .create("CallModuleThread", android.os.Process.THREAD_PRIORITY_DEFAULT);

        // A separate thread from moduleHandler; its looper backs callScheduler, not the JNI
        // listener.
        callHandler = ThreadedHandler.create("CALL_THREAD", android.os.Process.THREAD_PRIORITY_DEFAULT);

        vulture.module.call.ThreadChecker threadChecker = threadCheckEnabled ? this::isOffCallThread : null;
        // The processor gets the bus, the config store and this object as its lifecycle callback.
        callManager = new CallModuleProcessor(context, this.eventBus,
                threadChecker, storage, this);
        jniListener = new CallSdkJniListener(moduleHandler, callManager, eventBus);
        callScheduler = AndroidSchedulers.from(callHandler.getLooper());
        // callManager is already assigned here, which every case of handleMessage relies on
        // because each one dereferences it.
        this.eventBus.subscribe2(getSupportedMessageCodes(), this::handleMessage, callScheduler);
        callManager.applyNemoLayout();
        callManager.enableAudioFeature();
    }


    public void setCallStateListener(CallStateListener callStateListener) {
        this.callStateListener = callStateListener;
    }

    public NewStatisticsInfo getStatisticsInfo() {
        return callManager.getCallStatisticsInfo();
    }

    public Map<String, Object> getCallExtras() {
        return callManager.getCallStatistics();
    }


    public boolean isSessionActive() {
        return callManager.isAudioPlaying();
    }

    /**
     * 设置静音状态
     *
     * @param mute
     */
    public void setCallAudioEnabled(boolean mute) {
        callManager.setAudioMute(mute);
    }

    public void setUiListener(com.valvirex.sdk.ui.ConferenceUiListener uiListener) {
        this.uiListener = uiListener;
    }

    public void setThreadCheckEnabled(boolean threadCheckEnabled) {
        this.threadCheckEnabled = threadCheckEnabled;
    }

    /**
     * Codes the constructor subscribes to. Each listed code has a case in handleMessage; 3081 is
     * accepted and then ignored.
     */
    public static Integer[] getSupportedMessageCodes() {
        return new Integer[]{1000, 2000, 2005, 3000, 3067, 3078, 3110, 3111, 3081, 3082, 3083, 3085, 3091, 3095, 3096,
                3100, 4000, 4005, 4036, 4006, 4125, 4161, 5000, 3044
        };
    }

    /**
     * Dispatches one bus message on CALL_THREAD. Payloads are cast without checks, so a message
     * whose object has the wrong type throws ClassCastException in the matching case. Codes
     * without a case are only logged.
     */
    public void handleMessage(final MessageFactory message) {
        L.i("CallModule", "[handleMessage start]: " + message.getCode());

        switch (message.getCode()) {

            case 1000:
                // The payload must be a NetworkState; NetworkStateMonitor posts code 1000 with
                // exactly that type.
                callManager.setNetworkState((android.util.NetworkState) message.getObject());
                break;
            case 2000:
                L.i("CallModule", "PUSH_STATE_CHANGED: " + message.getArg1() + ", obj: " + message.getObject());
                // arg1 is turned into a flag with Booleans.i2b; a null object is passed through as
                // a null address.
                callManager.updateLocalAddress(Booleans.i2b(message.getArg1()),
                        message.getObject() != null ? (InetAddress)message.getObject() : null);
                break;
            case 2005:
                L.i("CallModule", "WS_SIGNALING");
                // Text payloads go to sendCallMessage and byte arrays go to sendCallMessageBytes;
                // any other payload type is dropped without a log.
                if(message.getObject() instanceof String){
                    callManager.sendCallMessage(message.getObject().toString());
                } else if(message.getObject() instanceof byte[]){
                    callManager.sendCallMessageBytes((byte[]) message.getObject());
                }

                break;
            case 3000:
                // The message's own map is changed in place: caller_number is added and the five
                // control keys are removed from it.
                HashMap<String, Object> map = (HashMap<String, Object>) message.getObject();
                map.put("caller_number", configStore.getCallNumber());
                String callUri = (String) map.get("callee_uri");
                String password = (String) map.get("password");
                // The three flags are unboxed from the map, so a missing micMute, videoMute or
                // hide_id entry throws NullPointerException before the call starts.
                boolean mute = (boolean) map.get("micMute");
                boolean disVideoMute = (boolean) map.get("videoMute");
                boolean hideId = (boolean) map.get("hide_id");
                // These keys become direct arguments to startCall, so they are removed to keep
                // them out of the extra JSON.
                map.remove("password");
                map.remove("callee_uri");
                map.remove("micMute");
                map.remove("videoMute");
                map.remove("hide_id");
                // Example: {callee_uri, password, micMute, videoMute, hide_id, room:"a"} becomes
                // extra JSON holding only room and caller_number.
                String extra = JsonUtil.toJson(map);

                // The index returned here becomes the target for later per-call commands, until
                // another call starts or is accepted.
                callIndex = callManager.startCall(callUri, password, extra, mute, disVideoMute, hideId);
                break;
            case 3113:
                callManager.sendDtmfTone(callIndex, (String) message.getObject(), (String) message.getObject());
            case 3044:
                callManager.sendFarEndHardwareControl(message.getArg1(),
                        (FECCCommand) message.getObject(), message.getArg2());
                break;
            case 3067:
                // Turns the content-share state into follow-up events on the bus, not into a
                // processor call.
                handleContentState(message);
                break;
            case 3078:
                callManager.setContentSupport(Booleans.i2b(message.getArg1()));
                break;
            case 3081:
                break;
            case 3082:
                // Ends the call at the stored index; the payload string is passed as the second
                // argument.
                callManager.endCallByUser(callIndex, (String) message.getObject());
                break;
            case 3083:
                showConferenceActivity(message.getArg1());
                break;
            case 3085:
                callManager.dropAllCalls((String) message.getObject());
                break;
            case 3091:
                // Applies to the call at callIndex; the boolean comes from arg1.
                callManager.switchCallMode(callIndex, Booleans.i2b(message.getArg1()));
                break;
            case 3095:
                // arg1 is the accept flag, arg3 the video flag and arg2 the call index. Note that
                // arg3 comes before arg2 in the parameter order.
                handleIncomingCallAnswer((CallInfo) message.getObject(),
                        Booleans.i2b(message.getArg1()), Booleans.i2b(message.getArg3()), message.getArg2()
                );
                break;
            case 3096:
                callManager.forceLayoutTarget(message.getArg1());
                break;
            case 3100:
                callManager.switchSpeakerOnMode(Booleans.i2b(message.getArg1()));
                break;
            case 3110:
                L.i("CallModule", "user drop callModule index == " + callIndex + "remoteUri==" + (String) message.getObject());
                callManager.startCallRecording(callIndex, (String) message.getObject());
                L.i("CallModule", "user drop callModule index == " + callIndex + "remoteUri==" + (String) message.getObject());
                break;
            case 3111:
                callManager.stopCallRecording(callIndex, (String) message.getObject());
                break;
            case 4000:
                // Codes 4000, 4006 and 4036 all rebuild the full provision from the current
                // ConfigStore values.
                updateProvision();
                break;
            case 4005:
                callManager.resetProvision();
                break;
            case 4006:
                updateProvision();
                break;
            case 4036:
                updateProvision();
                break;
            case 5000:
                // arg1 and arg2 are turned into the two mute flags, and the payload string is the
                // media type, all applied to the current callIndex.
                callManager.requestMediaMute(callIndex, Booleans.i2b(message.getArg1()), Booleans.i2b(message.getArg2()), (String) message.getObject());
                break;
            case 4125:
                callManager.setEnableNewFc(message.getArg1());
                break;
            case 4161:
                // arg1 picks which pair of fixed link limits applyBandwidthLimit sends.
                applyBandwidthLimit(Booleans.i2b(message.getArg1()));
                break;
            default:
                L.d("CallModule", "unHandle msg = " + message.getCode());
                break;
        }
        L.i("CallModule", "[handleMessage end]: " + message.getCode());
    }

    /**
     * Only two state strings cause a post: idle posts 3098 and receiving posts 3097. Every other
     * state is logged and dropped. A null payload throws when getState is called.
     */
    private void handleContentState(MessageFactory message) {
        ContentStateInfo contentShareState = (ContentStateInfo) message.getObject();
        if ("CONTENT_STATE_IDLE".equals(contentShareState.getState())) {
            L.i("CallModule", "on content share stop");
            eventBus.postSticky(MessageFactory.obtain(3098));
        } else if ("CONTENT_STATE_RECEIVING".equals(contentShareState.getState())) {
            L.i("CallModule", "on receiving content");
            eventBus.postSticky(MessageFactory.obtain(3097));
        } else {
            L.i("CallModule", "ignore other content state, state is " + contentShareState.getState());
        }
    }

    /**
     * Builds a Provision from ConfigStore and hands it to the processor in one call. The media
     * settings branch on the transmit resolution string: "320_180", then "640_360", then every
     * other value, including null.
     */
    private void updateProvision() {
        L.i("CallModule", "updateProvision");
        String deviceCode = configStore.getDeviceUri();
        String deviceName = configStore.getDeviceDisplayName();
        long partnerId = configStore.getAdminId();
        long serverId = configStore.getDeviceId();
        Provision provision = new Provision(deviceCode, deviceName, partnerId, serverId);
        provision.setDeviceType(configStore.getClientType());
        provision.setEnableIce(configStore.isIceEnabled());
        provision.setEnableOpus(configStore.isOpusEnabled());
        provision.setEnableMulti720P(configStore.isMulti720pEnabled());
        provision.setToggleCustomLayout(configStore.isCustomLayoutEnabled());
        L.i("CallModule", "updateProvision, userConfig:" + configStore.getUserConfig());
        // Only whether a security key exists is logged, not the key itself.
        L.i("CallModule", "updateProvision, getSecurityKey set:" + (configStore.getSecurity() != null));
        L.i("CallModule", "updateProvision, getMatrixApplicationServer:" + ((configStore.getServerConfig() == null) ? "" : configStore.getServerConfig().getMatrixApplicationServer()));
        // When there is no server config, an empty string is passed instead of calling through
        // null.
        provision.setMatrixApplicationServer((configStore.getServerConfig() == null) ? "" : configStore.getServerConfig().getMatrixApplicationServer());
        UserConfig userConfig = configStore.getUserConfig();
        String videoMaxResolutionTx = configStore.getVideoMaxResolutionTx();
        L.i("CallModule", "jordan video config MaxResolutionTx is: " + videoMaxResolutionTx);
        Gson gson = new GsonBuilder().create();
        // Fixed-resolution path: transmit is capped at 320_180 and receive at 1280_720, while
        // frame rates still come from the store. The media config here is built in code, not taken
        // from UserConfig.
        if ("320_180".equals(videoMaxResolutionTx)) {
            provision.setMaxFrameRateTx(configStore.getTxFrameRate());
            provision.setMaxResolutionTx("320_180");//maxResolutionTx
            provision.setMaxFrameRateRx(configStore.getRxFrameRate());
            provision.setMaxResolutionRx("1280_720");//maxResolutionRx

            Map<String, Object> mediaConfig = new HashMap<>();
            // The same one-element list is placed under four encoder-group keys; Gson writes it
            // out separately for each key.
            ArrayList<String> encodeGroupList = new ArrayList<>(Collections.singletonList("320_180"));
            mediaConfig.put("cvtxEncoderGroups", encodeGroupList);
            mediaConfig.put("pvrxFrameRate265", 15);
            mediaConfig.put("pvtxFrameRate265", "");
            mediaConfig.put("pvtxResolution", "320_180");
            mediaConfig.put("pvtxEncoderGroups265", encodeGroupList);
            mediaConfig.put("pvrxFrameRate", "15");

            mediaConfig.put("cvrxResolution", "");

            mediaConfig.put("enableArbitraryResolutionNew", "true");

            mediaConfig.put("pvrxResolution265", "1280_720");
            mediaConfig.put("enableLowBandwidthContentPrefer", "false");
            mediaConfig.put("pvtxEncoderGroups265V2", encodeGroupList);
            mediaConfig.put("pvtxResolution265V2", "320_180");
            mediaConfig.put("pvrxResolution265V2", "1280_720");
            mediaConfig.put("pvtxFrameRate", 30);
            mediaConfig.put("pvtxResolution265", "");
            mediaConfig.put("enableArbitraryResolution", "false");
            mediaConfig.put("cvtxResolution", "");
            mediaConfig.put("pvrxFrameRate265V2", 30);
            mediaConfig.put("cvrxFrameRate", "");
            mediaConfig.put("pvtxFrameRate265V2", 30);
            mediaConfig.put("pvrxResolution", "1280_720");
            mediaConfig.put("pvtxEncoderGroups", encodeGroupList);
            mediaConfig.put("cvtxFrameRate", "");
            // The mixed types above stay in the JSON as they are, e.g. pvrxFrameRate becomes the
            // string "15" while pvtxFrameRate becomes the number 30.
            provision.setMediaConfig(gson.toJson(mediaConfig));


        } else if ("640_360".equals(videoMaxResolutionTx)) {
            // Middle path: resolutions and frame rates all come from the store, with encoder
            // groups 640_360 and 320_180.
            provision.setMaxFrameRateTx(configStore.getTxFrameRate());
            provision.setMaxResolutionTx(configStore.getTxResolution());
            provision.setMaxFrameRateRx(configStore.getRxFrameRate());
            provision.setMaxResolutionRx(configStore.getRxResolution());
            provision.setEncoderGroups(new ArrayList<String>(Arrays.asList(
                    "640_360", "320_180")));

            // Without a UserConfig, this path sets no media config at all.
            if (userConfig != null) {
                provision.setMediaConfig(userConfig.getMediaConfig());
            }
        } else {
            // Default path: only the receive frame rate comes from the store, and three encoder
            // groups are offered, from 1280_720 down to 320_180.
            provision.setMaxFrameRateRx(configStore.getRxFrameRate());
            provision.setEncoderGroups(new ArrayList<String>(Arrays.asList(
                    "1280_720", "640_360", "320_180")));


            Map<String, Object> mediaConfig = new HashMap<>();
            ArrayList<String> encodeGroupList = new ArrayList<>(Arrays.asList("1280_720",
                    "640_360", "320_180"));
            // Unlike the other encoder-group keys, which carry all three resolutions,
            // cvtxEncoderGroups holds only 1280_720.
            mediaConfig.put("cvtxEncoderGroups", new ArrayList<>(Collections.singletonList("1280_720")));
            mediaConfig.put("pvrxFrameRate265", 15);
            mediaConfig.put("pvtxFrameRate265", "");
            mediaConfig.put("pvtxResolution", "1280_720");
            mediaConfig.put("pvtxEncoderGroups265", encodeGroupList);
            mediaConfig.put("pvrxFrameRate", "15");

            mediaConfig.put("cvrxResolution", "");

            mediaConfig.put("enableArbitraryResolutionNew", "true");

            mediaConfig.put("pvrxResolution265", "320_180");
            mediaConfig.put("enableLowBandwidthContentPrefer", "false");
            mediaConfig.put("pvtxEncoderGroups265V2", encodeGroupList);
            mediaConfig.put("pvtxResolution265V2", "1280_720");
            mediaConfig.put("pvrxResolution265V2", "1280_720");
            mediaConfig.put("pvtxFrameRate", 30);
            mediaConfig.put("pvtxResolution265", "");
            mediaConfig.put("enableArbitraryResolution", "false");
            mediaConfig.put("cvtxResolution", "");
            mediaConfig.put("pvrxFrameRate265V2", 30);
            mediaConfig.put("cvrxFrameRate", "");
            mediaConfig.put("pvtxFrameRate265V2", 30);
            mediaConfig.put("pvrxResolution", "1280_720");
            mediaConfig.put("pvtxEncoderGroups", new ArrayList<String>(Arrays.asList(
                    "1280_720", "640_360", "320_180")));
            mediaConfig.put("cvtxFrameRate", "");
            provision.setMediaConfig(gson.toJson(mediaConfig));
        }
        // Face detection and the remote SDK config are applied on every branch, but only when a
        // UserConfig exists.
        if (userConfig != null) {
            provision.setEnableFaceDetect(userConfig.getEnableFaceDetect());
            provision.setRemoteSDKConfig(userConfig.getRemoteSDKConfig());
        }
        provision.setSecurityKey(configStore.getSecurity());
        provision.setUiNeedSpeakers(configStore.isUiNeedSpeakers());
        String socksProxyIp = configStore.getSocketProxyIp();
        // TextUtils.isEmpty is true for both null and "", so each proxy field is set only when the
        // store has a non-empty value, and is otherwise left at the Provision default.
        if (!TextUtils.isEmpty(socksProxyIp)) {
            provision.setSocksProxyIp(socksProxyIp);
        }
        String socksProxyPort = configStore.getSocketProxyPort();
        if (!TextUtils.isEmpty(socksProxyPort)) {
            provision.setSocksProxyPort(socksProxyPort);
        }
        String socketProxyUserName = configStore.getSocketProxyUserName();
        if(!TextUtils.isEmpty(socketProxyUserName)){
            provision.setSocksProxyUserName(socketProxyUserName);
        }

        String socketProxyPassword = configStore.getSocketProxyPassword();
        if(!TextUtils.isEmpty(socketProxyPassword)){
            provision.setSocksProxyPassword(socketProxyPassword);
        }

        // The complete provision is passed over in one call after every field has been set.
        callManager.setProvisionConfig(provision);
    }


    /**
     * Sends one JSON object with matching up and down limits, chosen by the flag.
     */
    private void applyBandwidthLimit(boolean isWifi) {
        L.i("CallModule", "save net=" + isWifi);
        Map<String, Object> mediaConfig = new HashMap<>(2);
        if (isWifi) {
            // When the flag is true: 500 × 1024 = 512000 for each direction.
            mediaConfig.put("KEY_DBA_UP_LINK_LIMIT", 500L * 1024);
            mediaConfig.put("KEY_DBA_DOWN_LINK_LIMIT", 500L * 1024);
        } else {
            // When the flag is false: 10000 × 1024 = 10240000 for each direction, stored as a
            // long.
            long upLimit = 10000L * 1024;
            mediaConfig.put("KEY_DBA_UP_LINK_LIMIT", upLimit);
            mediaConfig.put("KEY_DBA_DOWN_LINK_LIMIT", upLimit);

        }
        callManager.setNetConfig(JsonUtil.toJson(mediaConfig));

    }

    /**
     * Accepting a call replaces callIndex; rejecting it ends the given index and leaves callIndex
     * unchanged.
     */
    private void handleIncomingCallAnswer(CallInfo callInfo, boolean answer, boolean isVideo, int index) {
        L.i("CallModule", "handleIncomingCallAnswer: " + answer + " replace: " + isVideo);
        if (answer) {
            // Set before acceptCall so that later per-call bus commands target the accepted call.
            callIndex = index;
            callManager.acceptCall(index, callInfo, isVideo);
        } else {
            // A rejected call is ended with the fixed reason string "STATE:200".
            callManager.endCallByUser(index, "STATE:200");
        }
    }

    /**
     * 显示会议界面
     *
     * @param callId
     */
    private void showConferenceActivity(int callId) {
        L.i("CallModule", "showConferenceActivity for " + callId);
        // Without a registered UI listener, the request is only logged.
        if(uiListener!=null) {
            uiListener.showConference(callId);
        }
    }

    /**
     * True on any thread except the CallModuleThread looper's thread. CALL_THREAD also counts as
     * off.
     */
    public boolean isOffCallThread() {
        return Thread.currentThread() != this.moduleHandler.getLooper().getThread();
    }

    public void setAudioMute(boolean enable, boolean senderMute) {
        // Uses the current callIndex and passes the media type string exactly as written.
        callManager.requestMediaMute(callIndex, enable, senderMute, "MeidaType_Audio");
    }

    public void setLocalMute(boolean muteAudioStatus) {
        callManager.setAudioPeakMeterEnabled(muteAudioStatus);
    }

    public void startRecord(int callId, String callUrl) {
        L.i("CallModule", "startRecord for " + callId + "startRecord" + callUrl);
        callManager.startCallRecording(callId, callUrl);
    }

    public void stopRecord(int callId, String callUrl) {
        L.i("CallModule", "stopRecord for " + callId + "stopRecord" + callUrl);
        callManager.stopCallRecording(callId, callUrl);
    }

    public void setCustomLayout(CustomLayout customLayout) {
        // Logs the state of both looper threads before forwarding the layout.
        L.i("CallModule", "setCustomLayout state:: CALL_THREAD, " + callHandler.getLooper().getThread().getState());
        L.i("CallModule", "setCustomLayout state:: CallModuleThread, " + moduleHandler.getLooper().getThread().getState());
        L.i("CallModule", "set custom layout : " + customLayout);
        callManager.setCustomLayout(customLayout);
    }

    public void setSpeakerMute2(boolean speakerMute) {
        callManager.setSpeakerMute(speakerMute);
    }

    public void sendFarEndControl(int direction, FECCCommand command, int presetOrIndex) {
        L.i("CallModule", "user CallModule farEndHardwareControl " + direction + "command==" + command + "angle==" + presetOrIndex);
        callManager.sendFarEndHardwareControl(direction, command, presetOrIndex);
    }

    public void sendSignalingInfo(int callId, String data, String message) {
        callManager.sendDtmfTone(callId, data, message);
    }

    public void hangUp() {
        callManager.startVideoStreaming();
    }

    public void startCall() {
        L.i("CallModule", "state:: CALL_THREAD" + callHandler.getLooper().getThread().getState());
        if (callManager != null) {
            callManager.stopVideoStreaming();
        }
    }

    public void resumeCall() {
        callManager.stopAudioStreams();
    }

    public void pauseCall() {
        if (callManager != null) {
            callManager.startAudioStreams();

        }
    }

    public String getCallId() {
        return callManager.getVideoStreamId();
    }

    public void setPreviewEnabled(boolean reset) {
        if (callManager != null) {
            callManager.setAudioOnlyMode(reset);
        }
    }

    public void sendMediaInfo(int flag, String face, int numFaces, int category) {
        if (callManager != null) {
            callManager.setVirtualBackground(flag, face, numFaces, category);
        }
    }

    public void setGpuInfo(GpuInfoResult gpuInfo) {
        if (callManager != null) {
            callManager.setEnableGpus(gpuInfo);
        }
    }

    public void releaseResources() {
        if (callManager != null) {
            callManager.queryGpusInfo();
        }

    }

    public void sendCallFeedback(String feedbackDump, int score, String feedback, String issues) {
        if (callManager != null) {
            callManager.validateSocksProxy(feedbackDump, score, feedback, issues);
        }
    }

    public void setCallMode(int callMode) {
        if (callManager != null) {
            callManager.startWhiteboard(callMode);
        }
    }

    public void setMaxBitrate(int maxBitrate) {
        if (callManager != null) {
            callManager.stopWhiteboard(maxBitrate);
        }
    }

    public void setCallRole(int callRole) {
        if (callManager != null) {
            callManager.startAnnotation(callRole);
        }
    }

    public void setFrameRate(int frameRate) {
        if (callManager != null) {
            callManager.stopAnnotation(frameRate);
        }
    }

    public void setResolution(int flag1, int flag2, int flag3, boolean flag4) {
        if (callManager != null) {
            callManager.startDualStream(flag1, flag2, flag3, flag4);
        }
    }

    public void setCameraParams(int whiteBalance, int exposureTime, int iso) {
        if (callManager != null) {
            callManager.stopDualStream(whiteBalance, exposureTime, iso);
        }
    }

    public void setMediaPreference(int audioChannelType) {
        if (callManager != null) {
            callManager.setCameraMode(audioChannelType);
        }
    }

    public void resetState() {
        callManager.resetAudioStream();
    }

    public void setServerList(List<String> audioDevicesOn) {
        callManager.subscribeRoster(audioDevicesOn);
    }

    public void setVolume(int volume, int x) {
        callManager.requestRoster(volume, x);
    }

    public void setAudioOnly(boolean audioOnly) {
        if (callManager != null) {
            callManager.setMicDataByAe(audioOnly);
        }
    }


    public void setDataListener(com.valvirex.sdk.otf.CallDataListener dataListener) {
        if (callManager != null) {
            callManager.setCallEventListener(dataListener);
        }
    }

    public void setAudioDataListener(AudioDataListener audioDataListener) {
        if (callManager != null) {
            callManager.setAudioDataListener(audioDataListener);
        }
    }

    public void reportSignalVersion() {
        if (callManager != null) {
            String signalVersion = callManager.getSigVersion();
            L.i("CallModule", "sig version: " + signalVersion);
            // Copies the processor's signalling version into ConfigStore; nothing is stored when
            // callManager is null.
            configStore.setSigVersion(signalVersion);
        }
    }
}
