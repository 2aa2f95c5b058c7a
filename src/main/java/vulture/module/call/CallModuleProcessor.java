/*
 * Sits between the app and the native call SDK. Commands from the app update the local session
 * table where needed and are then forwarded through ICallSdk. SDK callbacks arriving through
 * ICallSdkObserver update that table and are re-posted as RxBus events or passed to the
 * CallEventListener. The sessions SparseArray is the shared state: createSession opens the camera,
 * and removeSession closes audio and camera once the table is empty. Several entry points call
 * checkProcessThread first, so they must run on the process handler thread. The stored network
 * state reaches the SDK only while the websocket flag is set.
 */
package vulture.module.call;

import android.content.Context;
import android.log.L;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.valvirex.event.MessageFactory;
import com.valvirex.event.RxBus;
import com.valvirex.module.call.camera.CameraOrientationHelper;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.module.call.data.CdrEvent;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.FECCCommand;
import com.valvirex.module.call.data.LayoutChange;
import com.valvirex.module.call.data.MuteFlag;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.module.call.data.Provision;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.module.call.model.CallReplaceEvent;
import com.valvirex.sdk.model.AICaptionInfo;
import com.valvirex.sdk.otf.AudioDataListener;
import com.valvirex.sdk.otf.CallEventListener;
import com.valvirex.sdk.otf.CustomLayout;
import com.valvirex.sdk.otf.GpuInfoResult;
import com.valvirex.sdk.otf.RecordingState;
import com.valvirex.util.Booleans;
import com.valvirex.util.JsonUtil;
import com.valvirex.util.Optionals;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vulture.module.audio.AudioModule;
import vulture.module.audio.CallConfig;
import vulture.module.call.nativemedia.NativeDataSourceManager;
import vulture.module.call.sdk.CallSdkImpl;
import vulture.module.call.sdk.CallSdkJni;
import vulture.module.call.sdk.CallSdkJniListener;
import vulture.module.call.sdk.ICallSdk;
import vulture.module.call.sdk.ICallSdkObserver;

public class CallModuleProcessor implements ICallSdkObserver {
    private static final String TAG = "CallModuleProcessor";
    /**
     * Active calls keyed by call index. Entries are added by startCall, addCallSession and
     * onCallReplace, and removed by removeSession or onCallReplace. Every put stores a non-null
     * object, so the loops below can read values without null checks.
     */
    private final SparseArray<CallSession> sessions = new SparseArray<>();
    /**
     * The previous list from onLayoutChanged, kept so the next callback can detect leaving the
     * all-observing state. It may be null or empty.
     */
    private ArrayList<SDKLayoutInfo> layoutInfos = null;
    private ICallSdk callSdk = new CallSdkImpl();
    private Context context;
    private RxBus messageBus;
    private ProcessHandler processHandler;
    private CallConfig callConfig;
    private AudioModule audioStreamManager;
    private CameraOrientationHelper cameraManager;
    private android.util.NetworkState networkState;
    private CallEventListener callEventListener;
    /**
     * Gates notifyNetworkState: while this is false the SDK receives NetworkState.NONE, whatever
     * networkState holds.
     */
    private boolean websocketConnected;
    /**
     * Set only by setAudioOnlyMode. While true, acceptCall, switchCallMode and requestMediaMute
     * keep the camera muted.
     */
    private boolean audioOnlyMode;
    /**
     * Id from the last onVideoStreamRequested, returned by getVideoStreamId. It is null until the
     * first request arrives.
     */
    private String videoStreamId;


    public CallModuleProcessor(Context context, RxBus messageBus, ProcessHandler processHandler,
                               CallConfig callConfig, CallModuleLifecycle vSDKCallAdapter) {
        this.context = context;
        this.messageBus = messageBus;
        this.processHandler = processHandler;
        this.callConfig = callConfig;
        // The audio and camera helpers are created once here and no other assignment to them
        // appears in this class.
        this.audioStreamManager = new AudioModule(context, callConfig);
        this.cameraManager = new CameraOrientationHelper(context);
        // Bus codes 3078, 4120 and 4160 are routed to the handlers below. Each handler reads its
        // values from the event's arg1, and arg2 for the CDR interval.
        this.messageBus.observeSticky(3078)
                .subscribe(this::onContentSupportEvent);
        this.messageBus.observeSticky(4120)
                .subscribe(this::onCdrResultEvent);
        this.messageBus.observeSticky(4160)
                .subscribe(this::onSwitchCameraEvent);
        // The face detection model is loaded from the app assets at construction. The virtual
        // background callback is then set with null and false.
        CallSdkJni.initFaceDetectModel(context.getAssets());
        NativeDataSourceManager.setVirtualBgCallback(null, false);
    }


    /*
     * 内部消息通知
     */
    private void onContentSupportEvent(MessageFactory messageEvent) throws Exception {
        // arg1 is an int flag converted to boolean by Booleans.i2b before it reaches the SDK.
        this.setContentSupport(Booleans.i2b(messageEvent.getArg1()));
    }

    private void onCdrResultEvent(MessageFactory messageEvent) throws Exception {
        // arg1 becomes the result flag through Booleans.i2b; arg2 is passed unchanged as the
        // interval.
        this.notifyCdrResult(Booleans.i2b(messageEvent.getArg1()), messageEvent.getArg2());
    }

    private void onSwitchCameraEvent(MessageFactory messageEvent) throws Exception {
        L.e(TAG, "try to switch camera");
        // arg1 is handed straight to the camera helper as its switch argument.
        this.cameraManager.switchCamera(messageEvent.getArg1());
    }


    /*
     * 外部接口定义
     */
    public void applyNemoLayout() {
        // checkProcessThread throws IllegalArgumentException when the handler reports the wrong
        // thread, so this must run on the process thread. A fixed layout mode string is then sent
        // to the SDK.
        checkProcessThread();
        this.callSdk.setLayoutConfig("kLayoutModeNemoApp");
    }

    public void enableAudioFeature() {
        // The three numeric arguments are fixed and passed to the SDK unchanged.
        this.callSdk.setAudioFeature(1, 478, 100);
    }


    /*
     * start call
     */
    public int startCall(String remoteUri, String remoteDid, String remoteAlias,
                         boolean disableMicrophone, boolean disableCamera, boolean isAudioCall) {
        checkProcessThread();
        // If any session is connected, the SDK is asked to end every session with reason
        // "STATE:200" before a new index is taken. The old sessions leave the table only when
        // their disconnect callbacks arrive.
        if (this.hasConnectedCall()) {
            this.dropAllCalls("STATE:200");
        }
        int callIndex = this.callSdk.generateCallIndex();
        // The session is stored before the SDK call, with direction 0, mode 0 and state
        // CALL_STATE_INIT, and storing it opens the camera. hasActiveCall does not count INIT, so
        // this session is not active until the SDK reports a new state.
        this.createSession(callIndex, 0, 0, remoteUri);
        List<MuteFlag> muteFlags = new ArrayList<>();
        // The type 0 flag carries disableMicrophone and the type 2 flag carries disableCamera.
        muteFlags.add(new MuteFlag(0, disableMicrophone));
        muteFlags.add(new MuteFlag(2, disableCamera));
        this.callSdk.startCall(callIndex, remoteUri, null, 0, remoteDid, remoteAlias, "app_contact", muteFlags, isAudioCall);
        // The generated index is returned so the caller can address this call later, for example
        // in endCallByUser.
        return callIndex;
    }

    /**
     * 用户主动挂断
     */
    public void endCallByUser(int callIndex, String message) {
        L.i(TAG, "user drop call index == " + callIndex);
        // A session with an empty remote URI is removed locally and the SDK is not told. Otherwise
        // SDK endCall is sent, even when no session exists. An existing session is only marked
        // disconnected here and stays in the table until onCallStateChanged removes it.
        CallSession callSession = this.sessions.get(callIndex);
        if (callSession != null && TextUtils.isEmpty(callSession.getRemote())) {
            removeSession(callIndex);
        } else {
            this.callSdk.endCall(callIndex, message);
            if (callSession != null) {
                callSession.setState("CALL_STATE_DISCONNECTED");
            }
        }
    }

    public void switchCallMode(int callIndex, boolean audioMode) {
        // An unknown index is ignored with a log line.
        CallSession callSession = this.sessions.get(callIndex);
        if (callSession == null) {
            L.i(TAG, "changeCallModule callSession is null");
            return;
        }

        int preMode = callSession.callMode();
        int audioOnly = 0;

        // The code treats mode 1 as audio and mode 0 as video. A request for the mode already in
        // use returns early. Other modes, such as 3 set elsewhere, pass both checks.
        if (audioMode) {

            if (1 == preMode) {
                L.e(TAG, "ignore this request because is already in audioMode and callMode is " + preMode);
                return;
            }
            this.cameraManager.muteCamera();
            audioOnly = 1;

        } else {

            if (0 == preMode) {
                L.e(TAG, "ignore this request because is already in videoMode and callMode is " + preMode);
                return;
            }

            // When returning to video, the camera is unmuted only if audio-only mode is off;
            // otherwise it stays muted.
            if (audioOnlyMode) {
                this.cameraManager.muteCamera();
            } else {
                this.cameraManager.unmuteCamera();
            }
        }

        // The SDK gets the new mode together with the session's current mute flags, and the local
        // mode is updated afterwards. Example: preMode 0 with audioMode true mutes the camera,
        // sends changeCallMode(index, 1, mic, video), and stores callMode 1.
        this.callSdk.changeCallMode(callIndex, audioOnly, callSession.isMicMute(), callSession.isVideoMute());
        callSession.setCallMode(audioOnly);
    }

    public void dropAllCalls(String message) {
        int sessionSize = this.sessions.size();
        L.i(TAG, "dropCurrentCall sessions size == " + sessionSize);
        // With no sessions at all, the listener still receives 3004 with a placeholder session:
        // index 0, empty remote and CALL_STATE_DISCONNECTED.
        if (sessionSize == 0) {
            if (this.callEventListener != null) {
                CallSession callSession = new CallSession(0, "", 0, 0, "CALL_STATE_DISCONNECTED");
                this.callEventListener.onCallEvent(MessageFactory.create(3004, callSession));
            }
        } else {
            // The loop walks from the last entry to the first, so a removeSession inside it cannot
            // shift entries not yet visited.
            for (int i = sessionSize - 1; i >= 0; --i) {
                CallSession callSession = this.sessions.get(this.sessions.keyAt(i));
                L.i(TAG, "dropCurrentCall callSession: " + callSession);
                if (callSession != null && TextUtils.isEmpty(callSession.getRemote())) {
                    removeSession(this.sessions.keyAt(i));
                } else {
                    // Sessions ended through the SDK remain in the table until their disconnect
                    // callback arrives.
                    this.callSdk.endCall(this.sessions.keyAt(i), message);
                }
            }
        }
    }

    public void acceptCall(int callIndex, CallInfo callInfo, boolean micState) {
        // The camera is opened only outside audio-only mode. callInfo must be non-null, since its
        // remote URI and mode are read for the SDK call.
        if (!this.audioOnlyMode) {
            cameraManager.open();
        }
        this.callSdk.acceptCall(callIndex, callInfo.getRemoteURI(), callInfo.getCallMode(), micState);
    }


    public void addCallSession(int callIndex, CallInfo callInfo) {
        // A duplicate index throws IllegalStateException, so each index holds at most one session.
        // Incoming sessions are stored with direction 1 and with the mode and state taken from
        // callInfo.
        checkProcessThread();
        CallSession callSession = this.sessions.get(callIndex);
        if (callSession != null) {
            throw new IllegalStateException("call index is duplicated: " + callIndex);
        }

        int state = callInfo.getCallMode();
        String remoteUri = callInfo.getRemoteURI();
        String callState = callInfo.getCallState();

        this.sessions.put(callIndex,
                new CallSession(callIndex, remoteUri, 1, state, callState));

    }

    public NewStatisticsInfo getCallStatisticsInfo() {
        return this.callSdk.getStatisticsInfo();
    }

    public Map<String, Object> getCallStatistics() {
        return this.callSdk.getStatistics();
    }

    public void sendFarEndHardwareControl(int callIndex, FECCCommand command, int preDefIndex) {
        L.i(TAG, " farEndHardwareControl user drop callModuleProcessor index == "
                + callIndex + "command==" + command + "angle==" + preDefIndex);
        this.callSdk.farEndHardwareControl(callIndex, command, preDefIndex);
    }

    public void sendDtmfTone(int index, String tone, String did) {
        this.callSdk.sendDtmf(index, tone, did);
    }

    public boolean isAudioPlaying() {
        // Returns the audio helper's recording flag unchanged.
        return this.audioStreamManager.isRecording();
    }

    public void setAudioMute(boolean mute) {
        // The mute value is passed directly as the recording flag, the same mapping
        // requestMediaMute uses.
        this.audioStreamManager.setRecording(mute);
    }

    public void resetProvision() {
        // A provision with null fields and -1 for both numbers is serialized through
        // setProvisionConfig like any other provision.
        Provision provision = new Provision(null, null, -1L, -1L);
        this.setProvisionConfig(provision);
    }

    public void setNetworkState(android.util.NetworkState networkState) {
        // The state is stored and then reported through notifyNetworkState. It reaches the SDK
        // only while the websocket is connected; otherwise NONE is sent.
        checkProcessThread();
        this.networkState = networkState;
        this.notifyNetworkState();
    }

    public void forceLayoutTarget(int participantId) {
        L.i(TAG, "setLayoutForceTarget called, participantID=" + participantId);
        this.callSdk.setLayoutForceTarget(participantId);
    }

    /**
     * Update local address according to wss info
     */
    public void updateLocalAddress(boolean wsconnected, InetAddress address) {
        checkProcessThread();
        if (this.networkState != null) {
            this.websocketConnected = wsconnected;
            L.i(TAG, "onPushStateChanged mNetworkState: " + networkState);
            if (this.websocketConnected && address != null&& !TextUtils.isEmpty(address.getHostAddress())&&(networkState.address==null||
                    !address.getHostAddress().equalsIgnoreCase(networkState.address.getHostAddress()))) {
                L.i(TAG,"onPushStateChanged: reset localAddress according to websocket callback. original is " + (this.networkState.address == null ? "" : this.networkState.address.getHostAddress()) + ", current is " + address.getHostAddress());
                networkState = new android.util.NetworkState(networkState.type, address);
            }
            // The SDK is notified even when the address is unchanged, so a change in the websocket
            // flag alone still reaches it.
            this.notifyNetworkState();
        }
    }

    public void notifyNetworkState() {
        // While the websocket is down, NONE is reported instead of the stored state.
        android.util.NetworkState state = this.websocketConnected ? this.networkState : android.util.NetworkState.NONE;
        this.callSdk.notifyNetworkChanged(state);
    }

    public void setContentSupport(boolean supportContent) {
        this.callSdk.setContentSupport(supportContent);
    }

    public void notifyCdrResult(boolean result, int interval) {
        this.callSdk.notifyCDRResult(result, interval);
    }

    public void setEnableNewFc(int mode) {
        this.callSdk.setAudioConfig("enableNewFc", mode);
    }

    public boolean hasOutgoingCall() {
        int sessionSize = this.sessions.size();
        // Returns true at the first session whose isOutgoing reports true.
        for (int i = 0; i < sessionSize; ++i) {
            CallSession callSession = this.sessions.valueAt(i);
            if (callSession != null && callSession.isOutgoing()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasConnectedCall() {
        // Only CALL_STATE_CONNECTED counts here.
        for (int i = 0, n = this.sessions.size(); i < n; ++i) {
            if ("CALL_STATE_CONNECTED".equals(this.sessions.valueAt(i).state())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasActiveCall() {
        int sessionSize = this.sessions.size();
        // CONNECTED, PROCESSING, OFFERING and IDLE count as active. INIT, which startCall uses for
        // new sessions, and DISCONNECTED do not.
        for (int i = 0; i < sessionSize; ++i) {
            CallSession callSession = this.sessions.valueAt(i);
            if ("CALL_STATE_CONNECTED".equals(callSession.state())
                    || "CALL_STATE_PROCESSING".equals(callSession.state())
                    || "CALL_STATE_OFFERING".equals(callSession.state())
                    || "CALL_STATE_IDLE".equals(callSession.state())
            ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllLayoutObserving(ArrayList<SDKLayoutInfo> layouts) {
        // The method iterates a copy of the list and returns true for an empty list. A null list
        // throws NullPointerException from the copy constructor, so callers check for emptiness
        // first, as onLayoutChanged does.
        ArrayList<SDKLayoutInfo> tempLayouts = new ArrayList<>(layouts);

        for (SDKLayoutInfo layout : tempLayouts) {
            if (!"kLayoutStateObserving".equals(layout.getLayoutVideoState())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onCallException(int callIndex, String[] strings, String exception) {
        checkProcessThread();
        // Exceptions for an unknown index are ignored.
        CallSession callSession = this.sessions.get(callIndex);
        if (callSession == null) {
            L.i(TAG, "session is null");
            return;
        }

        // NO_MEDIA_EXCEPTION is matched ignoring case and is only logged; the session is kept.
        if ("NO_MEDIA_EXCEPTION".equalsIgnoreCase(exception)) {
            L.i(TAG, "CMP, handleCallException, NO_MEDIA_EXCEPTION");
        } else {
            // Every other exception is posted sticky as 3024 with the exception string; only the
            // log text differs between the branches.
            if ("EXCEPTION_CONFIG_ERROR".equals(exception)) {
                L.i(TAG, "onCallException, EXCEPTION_CONFIG_ERROR");
                this.messageBus.postSticky(MessageFactory.create(3024, exception));
            } else if ("SIGNAL_TIMEOUT".equals(exception)) {
                L.i(TAG, "onCallException, EXCEPTION_SIGNAL_TIMEOUT");
                this.messageBus.postSticky(MessageFactory.create(3024, exception));
            } else if ("MEDIA_TIMEOUT".equals(exception)) {
                L.i(TAG, "onCallException, EXCEPTION_MEDIA_TIMEOUT");
                this.messageBus.postSticky(MessageFactory.create(3024, exception));
            } else {
                this.messageBus.postSticky(MessageFactory.create(3024, exception));
                L.i(TAG, "onCallException, callIndex=" + callIndex);
            }
            // Only outgoing sessions are dropped here. The session is removed first, which closes
            // audio and camera if it was the last one, and the detached object is then marked
            // disconnected. Incoming sessions stay until a state callback arrives.
            if (callSession.isOutgoing()) {
                removeSession(callIndex);
                callSession.setState("CALL_STATE_DISCONNECTED");
            }
        }
    }

    @Override
    public void onConfCall(int i, CallInfo callInfo) {

    }

    @Override
    public void onConfereeStateChanged(String s, boolean b, String s1) {

    }

    @Override
    public void onCallStateChanged(int callIndex, String state, String reason,
                                   String meetingNumber, String phoneNumber, String did, String callInfoJson) {
        checkProcessThread();
        // An unknown index is ignored entirely, including the audio notification.
        CallSession callSession = this.sessions.get(callIndex);
        L.i(TAG, "onCallStateChanged session: " + callSession);
        L.i(TAG, "onCallStateChanged callIndex: " + callIndex + ", state: " + state);
        if (callSession != null) {
            // The meeting id, state, reason and number are overwritten on every callback, null
            // values included.
            callSession.setMeetingId(meetingNumber);
            callSession.setState(state);
            callSession.setReason(reason);
            callSession.setVcNumber(did);
            L.i(TAG, "onCallStateChanged call session: " + callSession.toString());
            if ("CALL_STATE_DISCONNECTED".equals(state)) {
                if (this.callEventListener != null) {
                    // arg1 comes from hasActiveCall after this session was set to DISCONNECTED, so
                    // it reflects only the other sessions.
                    this.callEventListener.onCallEvent(MessageFactory.create(3004,
                            Booleans.b2i(this.hasActiveCall()), callSession));
                }
                // The session is removed only after the listener runs. Audio is then told of the
                // disconnect only if no active call remains, so ending one of two calls leaves
                // audio running.
                this.onCallDisconnect(callIndex, reason, callSession);
                if (!this.hasActiveCall()) {
                    L.i(TAG, "isCalling handlerCallStateChanged: " + state);
                    this.audioStreamManager.onCallState(state);
                }
                L.i(TAG, "onCallStateChanged: session size " + this.sessions.size());
            } else {
                // Every state other than disconnect is forwarded to audio before the listener is
                // called.
                this.audioStreamManager.onCallState(state);
                L.i(TAG, "not disconnected state: " + callSession.toString());
                if (this.callEventListener != null) {
                    this.callEventListener.onCallEvent(MessageFactory.create(3004, callSession));
                }
            }

            if ("CALL_STATE_CONNECTED".equals(state)) {
                // callInfoJson must hold confAuxProperties as a JSON text string that contains a
                // boolean inoutReminder. Example: {"confAuxProperties":"{\"inoutReminder\":true}"}
                // leads to subscribeInOutReminder(true). A missing key or malformed JSON throws
                // JSONException, which is printed, and no subscription is made.
                if (!TextUtils.isEmpty(callInfoJson)) {
                    try {
                        JSONObject jsonObject = new JSONObject(callInfoJson);
                        String confAuxProperties = jsonObject.getString("confAuxProperties");
                        JSONObject confAuxPropertiesJson = new JSONObject(confAuxProperties);
                        boolean inoutReminder = confAuxPropertiesJson.getBoolean("inoutReminder");
                        setInOutReminder(inoutReminder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void setInOutReminder(boolean inoutReminder) {
        this.callSdk.subscribeInOutReminder(inoutReminder);
    }

    private void onCallDisconnect(int index, String reason, CallSession callSession) {
        L.i(TAG, "onCallDisconnect called, callIndex=" + index);
        // Removing the session may close audio and camera. If no outgoing or connected call
        // remains and the ended session had its mic muted, the recording flag is reset to false,
        // the same value setAudioMute(false) would pass.
        this.removeSession(index);
        if (!this.hasOutgoingCall() && !this.hasConnectedCall()) {
            if (callSession != null) {
                if (callSession.isMicMute()) {
                    this.audioStreamManager.setRecording(false);
                }
            }
        }
    }

    private void createSession(int callIndex, int direction, int callMode, String remoteUri) {
        this.sessions.put(callIndex,
                new CallSession(callIndex, remoteUri, direction, callMode,
                        "CALL_STATE_INIT"));
        // The camera is opened on every session creation, without checking whether an earlier
        // session already opened it.
        cameraManager.open();
        L.i(TAG, "onSessionCreated callMode " + callMode + ", session size: " + sessions.size());
    }

    private void removeSession(int index) {
        L.i(TAG, "onSessionRemove called, callIndex=" + index);
        this.sessions.remove(index);
        // Audio and camera are released only when the last session leaves; the camera is closed
        // and then destroyed.
        if (this.sessions.size() == 0) {
            this.audioStreamManager.close();

            cameraManager.close();
            cameraManager.destroy();
        }
    }


    @Override
    public void onIncommingCall(int callIndex, CallInfo callInfo, boolean enableMic) {
        // Incoming-call handling is serialized by locking on this instance.
        synchronized (this) {
            L.i(TAG, "onIncommingCall: " + callIndex);
            // callActive is captured before the new session is added, so the incoming call's own
            // state is not counted in it.
            boolean callActive = hasActiveCall();
            addCallSession(callIndex, callInfo);
            // There are three outcomes. If some call is active but none is connected, the new call
            // is rejected as "busy". If a connected call exists, 3201 is posted. Otherwise 3104 is
            // posted. Both posts carry enableMic through Booleans.b2i, together with the index and
            // the call info. hasConnectedCall now includes the new session.
            if (callActive && !hasConnectedCall()) {
                endCallByUser(callIndex, "busy");
            } else if (hasConnectedCall()) {
                L.i(TAG, "in call coming call");
                this.messageBus.postSticky(MessageFactory.create(3201, Booleans.b2i(enableMic), callIndex, callInfo));
            } else {
                L.i(TAG, "normal coming call");
                this.messageBus.postSticky(MessageFactory.create(3104, Booleans.b2i(enableMic), callIndex, callInfo));
            }
        }
    }

    @Override
    public void onCallReplace(CallReplaceEvent callReplaceEvent) {
        // An existing session object is moved from the old key to the new one and marked
        // connected; its own stored index is not changed here. With no old session, a new one is
        // built with direction 1, mode 0 and state CONNECTED. In both cases removeSession is not
        // used, so audio and camera stay open, and 3076 is then posted with the new index.
        CallSession oldSession = this.sessions.get(callReplaceEvent.oldCallIndex);

        if (oldSession != null) {
            L.i(TAG, "oldSession: " + oldSession);
            this.sessions.remove(callReplaceEvent.oldCallIndex);
            oldSession.setState("CALL_STATE_CONNECTED");
            L.i(TAG, "newSession: " + oldSession);
            this.sessions.put(callReplaceEvent.callIndex, oldSession);
        } else {
            CallSession newSessions = new CallSession(callReplaceEvent.callIndex, callReplaceEvent.remoteUri,
                    1, 0, "CALL_STATE_CONNECTED");
            L.i(TAG, "newSessions: " + newSessions);
            this.sessions.put(callReplaceEvent.callIndex, newSessions);

        }
        this.messageBus.postSticky(MessageFactory.create(3076, callReplaceEvent.callIndex));
        this.audioStreamManager.onCallState("CALL_STATE_CONNECTED");
    }

    @Override
    public void onConfMgmtStateChanged(CallSdkJniListener.ConferenceMuteStateInput conferenceMuteStateInput) {
        // The mute-state input travels as the Message's obj.
        Message message = Message.obtain();
        message.obj = conferenceMuteStateInput;
        this.messageBus.postSticky(MessageFactory.create(3103, message));
    }

    @Override
    public void onVideoStreamRequested(String idx, int width, int height, float framerate) {
        this.videoStreamId = idx;
        L.i(TAG, "onVideoStreamRequested videoMaxResolutionTx: " + this.callConfig.getVideoMaxResolutionTx());
        // If the longer side is under 1280, a 1280x720 stream at 30 fps is requested instead of
        // the given size. Example: 640x360 leads to 1280x720 at 30 fps, while 1920x1080 is
        // requested as given.
        if (Math.max(width, height) < 1280) {
            this.cameraManager.requestVideoStream(idx, 1280, 720, 30.0F);
        } else {
            this.cameraManager.requestVideoStream(idx, width, height, framerate);
        }
    }

    @Override
    public void onVideoStreamReleased(String s) {

    }

    @Override
    public void onRecordStatusNotification(int index, boolean isStart, String displayname) {
        Message message = Message.obtain();
        // The bundle keys "callIndex", "isStart" and "displayname" carry the values; what repeats
        // the bus code.
        message.what = 3005;
        message.getData().putInt("callIndex", index);
        message.getData().putBoolean("isStart", isStart);
        message.getData().putString("displayname", displayname);
        this.messageBus.postSticky(MessageFactory.create(3005, message));
    }

    public void startCallRecording(int index, String remoteUri) {
        L.i(TAG, "user drop callModuleProcessor index == "
                + index + "remoteUri==" + remoteUri);
        // The thread check runs after logging. Recording starts with false as the SDK's third
        // argument.
        checkProcessThread();
        this.callSdk.startRecording(index, remoteUri, false);
    }

    public void stopCallRecording(int callIndex, String remoteUri) {
        checkProcessThread();
        this.callSdk.stopRecording(callIndex, remoteUri);
    }

    @Override
    public void onRecordingStateChanged(String reason, RecordingState recordingState, String recordMode) {
        Message message = Message.obtain();
        message.what = 3108;
        // A null reason or mode is replaced by "" before being stored in the bundle.
        message.getData().putString("recordreason", android.utils.ObjectUtil.toString(reason, ""));
        message.getData().putParcelable("record_state", recordingState);
        message.getData().putString("record_mode", android.utils.ObjectUtil.toString(recordMode, ""));
        this.messageBus.postSticky(MessageFactory.create(3108, message));
    }

    @Override
    public void onAudioStreamRequested(String socket, int mode) {
        this.audioStreamManager.onAudioStreamRequested(socket, mode);
    }

    @Override
    public void onAudioStreamReleased(String socket, int mode) {
        this.audioStreamManager.onAudioStreamReleased(socket, mode);
    }

    @Override
    public void onAudioStreamReceived(String socket, int mode) {
        // Bus event 3105 carries the mode and socket and is posted before the audio helper handles
        // the stream.
        this.messageBus.postSticky(MessageFactory.create(3105, mode, socket));
        this.audioStreamManager.onAudioStreamReceived(socket, mode);
    }

    @Override
    public void onAudioStreamRemoved(String socket, int mode) {
        this.audioStreamManager.onAudioStreamRemoved(socket, mode);
    }

    @Override
    public void onCDRReport(CdrEvent cdrEvent) {

    }

    @Override
    public void onLayoutChanged(boolean visibility, boolean main, boolean observing, int someInt,
                                ArrayList<SDKLayoutInfo> layoutInfos) {
        // Nothing is checked for an empty or null list. preLayoutNotObserving is true when the
        // previous list was non-empty and every entry in it was observing.
        if (!Optionals.isEmtpy(layoutInfos)) {
            boolean preLayoutNotObserving = !Optionals.isEmtpy(this.layoutInfos) && isAllLayoutObserving(this.layoutInfos);
            boolean layoutObserving = isAllLayoutObserving(layoutInfos);
            // Only the transition from all observing to not all observing acts. Example: a
            // previous list that was all kLayoutStateObserving, followed by a list with one other
            // state, moves the first connected session with mode 3 back to mode 0.
            if (preLayoutNotObserving && !layoutObserving) {
                for (int i = 0; i < this.sessions.size(); ++i) {
                    CallSession tempSession = this.sessions.valueAt(i);
                    if (tempSession != null
                            && "CALL_STATE_CONNECTED".equals(tempSession.state())
                            && 3 == tempSession.callMode()) {
                        tempSession.setCallMode(0);
                        // A plain, non-sticky 3083 post with the session's index is sent, and the
                        // loop breaks so that at most one session is changed.
                        this.messageBus.post(MessageFactory.create(3083, tempSession.callIndex));
                        break;
                    }
                }
            }
        }
        // Stored even when empty or null. A null list is logged but not posted.
        this.layoutInfos = layoutInfos;
        L.i(TAG, "layout info is " + layoutInfos);

        // The sticky post is made on the single background scheduler, so bus subscribers do not run
        // on the SDK callback thread and layouts reach them in the order they came.
        if (layoutInfos != null) {
            // The observable emits the same list object that was passed in. sendLayoutChange
            // builds the event from the captured callback arguments.
            Observable.just(this.layoutInfos).observeOn(Schedulers.single())
                    .subscribe(layoutInfos1 -> sendLayoutChange(visibility, main, observing,
                            someInt, layoutInfos, layoutInfos1));
        }


    }

    private void sendLayoutChange(boolean visibility, boolean main, boolean observing,
                                  int someInt, ArrayList<SDKLayoutInfo> layoutInfos, ArrayList<SDKLayoutInfo> layoutInfos1) throws Exception {
        // Bus event 3025 wraps all five callback values in a LayoutChange.
        this.messageBus.postSticky(MessageFactory.create(3025,
                new LayoutChange(visibility, main, observing,
                        someInt, layoutInfos)));
    }

    @Override
    public void onRosterChanged(CallSdkJniListener.PostRosterInfo postRosterInfo) {

        // Roster changes use the same single scheduler as layout changes, so their posts run on
        // one thread in arrival order.
        Observable.just(postRosterInfo).observeOn(Schedulers.single())
                .subscribe(postRosterInfo1 -> sendRosterChange(postRosterInfo, postRosterInfo1));

    }

    private void sendRosterChange(CallSdkJniListener.PostRosterInfo postRosterInfo, CallSdkJniListener.PostRosterInfo postRosterInfo1) throws Exception {
        this.messageBus.postSticky(MessageFactory.create(3026, postRosterInfo));
    }

    @Override
    public void onVideoStatusChange(int videoStatus) {
        L.e(TAG, "onVideoStatusChange videoStatus=" + videoStatus);
        // Video status, event reports, content state and network level are posted non-sticky,
        // while most other callbacks here post sticky.
        this.messageBus.post(MessageFactory.create(3107, videoStatus));
    }

    @Override
    public void onEventReport(String s) {
        this.messageBus.post(MessageFactory.create(3029, s));
    }

    @Override
    public void onCallEventReport(int i, String s, String s1) {

    }

    @Override
    public void onContentStateChanged(ContentStateInfo contentStateInfo) {
        L.e(TAG, "content info = " + contentStateInfo.toString());
        this.messageBus.post(MessageFactory.create(3067, contentStateInfo));
    }

    @Override
    public void onNetworkIndicatorLevel(int networkIndicatorLevel) {
        L.e(TAG, "onNetworkIndicatorLevel level=" + networkIndicatorLevel);
        this.messageBus.post(MessageFactory.create(3106, networkIndicatorLevel));
    }

    @Override
    public void onIMNotification(int callIndex, String notificationType, String notificationValues) {
        Message message = Message.obtain();
        // Subscribers must read these bundle keys with exactly the spellings used here.
        message.what = 3112;
        message.getData().putInt("callIndex", callIndex);
        message.getData().putString("nofitication_type", notificationType);
        message.getData().putString("nofitication_values", notificationValues);
        this.messageBus.postSticky(MessageFactory.create(3112, message));
    }

    @Override
    public void onDualStreamStateChanged(int callIndex, int state, int mode, String reason,
                                         int streamType) {
        L.i("onDualStreamStateChange: callIndex " + callIndex + " state " + state + " mode "
                + mode + " reason " + reason);
        Message message = Message.obtain();
        // The bundle carries index, state, mode, reason and stream type.
        message.what = 3115;
        message.getData().putInt("callIndex", callIndex);
        message.getData().putInt("dualStreamState", state);
        message.getData().putInt("dualStreamMode", mode);
        message.getData().putString("dualStreamReason", reason);
        message.getData().putInt("dualStreamType", streamType);
        this.messageBus.postSticky(MessageFactory.create(3115, message));
    }

    @Override
    public void onWhiteboardStateChanged(String whiteBoardData) {
        Message message = Message.obtain();
        message.what = 3093;
        // The whiteboard data string is stored under the key "whiteboardData".
        message.getData().putString("whiteboardData", whiteBoardData);
        this.messageBus.postSticky(MessageFactory.create(3093, message));
    }

    @Override
    public void onInOutReminder(CallSdkJniListener.InOutReminder inOutReminder) {
        // The reminder and GPU results are reposted sticky unchanged, as 3204 and 3205.
        this.messageBus.postSticky(MessageFactory.create(3204, inOutReminder));
    }

    @Override
    public void onGPUInfoResult(GpuInfoResult gpuInfoResult) {
        this.messageBus.postSticky(MessageFactory.create(3205, gpuInfoResult));
    }


    public void forwardCallEvent(String event) {
        // Any event string is reposted sticky as 3206 without involving the SDK.
        this.messageBus.postSticky(MessageFactory.create(3206,
                event));
    }

    @Override
    public void switchSpeakerOnMode(boolean flag) {
        L.e(TAG, "switchSpeakerOnMode flag = " + flag);
        this.audioStreamManager.setSpeakerOnMode(flag);
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        Log.i(TAG, "print setSpeakerMute-->mute =" + mute);
        this.audioStreamManager.setSpeakerMute(mute);
    }

    @Override
    public void onAiFaceRecv(String aiParam) {
        L.i(TAG, "onAiFaceRecv:" + aiParam);
        // Both face callbacks post non-sticky with the raw string in the bundle, under "aiParam"
        // and "localAiParam".
        Message message = Message.obtain();
        message.what = 3116;
        message.getData().putString("aiParam", aiParam);
        L.i(TAG, "onAiFaceRecv, " + (message.getData() == null));
        this.messageBus.post(MessageFactory.create(3116, message));
    }

    @Override
    public void onLocalFaceDetected(String localAiParam) {
        L.i(TAG, "onLocalFaceDetected:" + localAiParam);
        Message message = Message.obtain();
        message.what = 3117;
        message.getData().putString("localAiParam", localAiParam);
        L.i(TAG, "onLocalFaceDetected, " + (message.getData() == null));
        this.messageBus.post(MessageFactory.create(3117, message));
    }

    @Override
    public void onAiCaptionInfo(AICaptionInfo aiCaptionInfo) {
        // Captions are posted from the io scheduler rather than the single one used for layouts
        // and rosters.
        Observable.just(aiCaptionInfo).observeOn(Schedulers.io())
                .subscribe(aiCaptionInfo1 -> sendAiCaption(aiCaptionInfo, aiCaptionInfo1));
    }

    private void sendAiCaption(AICaptionInfo aiCaptionInfo, AICaptionInfo aiCaptionInfo1) throws Exception {
        this.messageBus.postSticky(MessageFactory.create(3119, aiCaptionInfo));
    }

    @Override
    public void onSpeakersChanged(CallSdkJniListener.Speakers speakers) {
        L.e("CallModuleProcessor", "onSpeakersChanged: " + speakers.toString());
        // Speakers, annotation state and stream info are reposted sticky as 3202, 3207 and 3208.
        // Each is logged through toString first, so a null argument throws before posting.
        messageBus.postSticky(MessageFactory.create(3202, speakers));
    }

    @Override
    public void onAnnotationStateChanged(CallSdkJniListener.AnnotationStateChanged annotationStateChanged) {
        L.e("CallModuleProcessor", "onAnnotationStateChanged: " + annotationStateChanged.toString());
        this.messageBus.postSticky(MessageFactory.create(3207, annotationStateChanged));
    }

    @Override
    public void onVideoStreamInfo(CallSdkJniListener.VideoStreamInfo videoStreamInfo) {
        L.e("CallModuleProcessor", "onVideoStreamInfo: " + videoStreamInfo.toString());
        this.messageBus.postSticky(MessageFactory.create(3208, videoStreamInfo));
    }

    public void startAnnotation(int callIndex) {
        this.callSdk.annotationStart(callIndex);
    }

    public void stopAnnotation(int callIndex) {
        this.callSdk.annotationStop(callIndex);
    }

    public void notifyBooleanEvent(boolean hasReconnectTimeout) {
        // The flag is boxed as a Boolean object for the 3203 sticky event.
        this.messageBus.postSticky(MessageFactory.create(3203, Boolean.valueOf(hasReconnectTimeout)));
    }

    public void sendCallMessage(String message) {
        // Text and byte-array messages go to the SDK through overloads of the same
        // notifyCallMsgReceived call.
        this.callSdk.notifyCallMsgReceived(message);
    }

    public void sendCallMessageBytes(byte[] message) {
        this.callSdk.notifyCallMsgReceived(message);
    }

    public void setProvisionConfig(Provision provision) {
        // The provision is serialized twice with the same JsonUtil call: once for the log and once
        // for the SDK config.
        L.i(TAG, "onProvisionChanged:" + JsonUtil.toJson(provision));
        callSdk.setConfig(JsonUtil.toJson(provision));
    }

    public void setNetConfig(String streamInfo) {
        L.i(TAG, "set net config call, config: " + streamInfo);
        // The raw string goes to the same setConfig entry point that provisions use.
        this.callSdk.setConfig(streamInfo);
    }

    public void setCustomLayout(CustomLayout customLayout) {
        this.callSdk.customLayout(customLayout);
    }

    private void checkProcessThread() {
        // No check is made when processHandler is null. A true result from invalidate() throws
        // IllegalArgumentException.
        if (this.processHandler != null && this.processHandler.invalidate()) {
            throw new IllegalArgumentException("Method must be called in process handler thread");
        }
    }

    public void requestMediaMute(int index, boolean mute, boolean isClick, String type) {
        // A null session is only logged. The SDK and bus calls below still run, and only the
        // session flag updates are skipped. type must not be null, because switching on a null
        // String throws NullPointerException.
        CallSession callSession = this.sessions.get(index);
        L.i(TAG, "requestMediaMute: " + callSession +"   mediaType:"+type);
        if (callSession == null) {
            L.e(TAG, "ignore requestMediaMute: session is null, callIndex: " + index);
        }

        switch (type) {
            case "MeidaType_PeopleVideo":
                L.i(TAG, "request video mute call, mute == " + mute);
                // In audio-only mode the camera stays muted even when unmute is requested,
                // although the SDK and the session flag still get the requested value.
                if (!this.audioOnlyMode) {
                    if (mute) {
                        this.cameraManager.muteCamera();
                    } else {
                        this.cameraManager.unmuteCamera();
                    }
                } else {
                    this.cameraManager.muteCamera();
                }

                if (callSession != null) {
                    callSession.setVideoMute(mute);
                }

                this.callSdk.mute(index, type, mute);
                this.messageBus.post(MessageFactory.create(3084, Booleans.b2i(mute), type));

                break;
            case "MeidaType_Audio":
                if (callSession != null) {
                    callSession.setMicMute(mute);
                }

                // For audio, the local recording flag and the SDK audio event always follow mute.
                // The SDK mute call is sent only when isClick is true, and 3084 is posted either
                // way.
                this.audioStreamManager.setRecording(mute);

                L.i(TAG, "request audio mute call, mute == " + mute);

                String audioMediaFlag = mute ? "microphone mute" :
                        "microphone unmute";

                this.callSdk.setAudioEvent(audioMediaFlag);

                if (isClick) {
                    this.callSdk.mute(index, type, mute);
                }

                this.messageBus.post(MessageFactory.create(3084, Booleans.b2i(mute), type));

                break;
            default:
                L.i(TAG, "requestMediaMute: unknown media type: " + type);
                break;
        }
    }

    public void setAudioPeakMeterEnabled(boolean enabled) {
        this.callSdk.setAudioPeakMeterEnabled(enabled);
    }

    public void setAudioDataListener(AudioDataListener dataListener) {
        if (this.audioStreamManager != null) {
            this.audioStreamManager.setDataListener(dataListener);
        }
    }

    public void startVideoStreaming() {
        this.cameraManager.stop();
    }

    public void stopVideoStreaming() {
        if (this.cameraManager != null) {
            this.cameraManager.start();
        }
    }

    public String getVideoStreamId() {
        return videoStreamId;
    }

    public void stopAudioStreams() {
        this.audioStreamManager.restartCapture();
    }

    public void startAudioStreams() {
        this.audioStreamManager.stopCapture();
    }

    public void setAudioOnlyMode(boolean b) {
        if (this.cameraManager != null) {
            // The flag changes only when the camera helper exists. Muting comes with stop and
            // unmuting with start.
            this.audioOnlyMode = b;
            if (this.audioOnlyMode) {
                this.cameraManager.muteCamera();
                this.cameraManager.stop();
            } else {
                this.cameraManager.unmuteCamera();
                this.cameraManager.start();
            }
        }
    }

    public void setVirtualBackground(int mode, String id, int type, int virtualBgChanged) {
        // A null id is sent as an empty string.
        NativeDataSourceManager.setVirtualBgMode(mode, id == null ? "" : id, type, virtualBgChanged);
    }

    public void setEnableGpus(GpuInfoResult gpuInfoResult) {
        this.callSdk.setEnableGPUs(gpuInfoResult);
    }

    public void queryGpusInfo() {
        this.callSdk.getGpusInfo();
    }

    public void validateSocksProxy(String ip,int port,String username,String password) {
        this.callSdk.validateSocksProxy(ip,port,username,password);
    }

    public void startWhiteboard(int callIndex) {
        this.callSdk.whiteboardStart(callIndex);
    }

    public void stopWhiteboard(int callIndex) {
        this.callSdk.whiteboardStop(callIndex);
    }

    public void startDualStream(int callIndex, int type, int num, boolean enableSdcp) {
        this.callSdk.dualStreamStart(callIndex, type, num, enableSdcp);
    }

    public void stopDualStream(int callIndex, int type, int num) {
        this.callSdk.dualStreamStop(callIndex, type, num);
    }

    public String getSigVersion() {
        return this.callSdk.getSigVersion();
    }

    public void setCameraMode(int cameraMode) {
        // Only 0, 2 and 3 are forwarded, each as the same rotation value; 1 and any other value
        // are ignored.
        switch (cameraMode) {
            case 0:
                this.cameraManager.setRotation(0);
                break;
            case 2:
                this.cameraManager.setRotation(2);
                break;
            case 3:
                this.cameraManager.setRotation(3);
                break;
            default:
                break;
        }
    }

    public void resetAudioStream() {
        this.audioStreamManager.startContentAudio();
    }

    public void subscribeRoster(List<String> rosterList) {
        this.callSdk.subscribeRoster(rosterList);
    }

    public void requestRoster(int index, int pageIndex) {
        this.callSdk.requestRoster(index, pageIndex);
    }

    /**
     * 设置是否需要正常音频数据
     */
    public void setMicDataByAe(boolean enabled) {
        this.callSdk.setMicDataByAEEnabled(enabled);
    }

    public void setCallEventListener(CallEventListener callEventListener) {
        // Holds a single listener, replaced on each call; null disables the 3004 callbacks from
        // dropAllCalls and onCallStateChanged.
        this.callEventListener = callEventListener;
    }

    /**
     * An empty interface taken by the constructor but not stored.
     */
    public interface CallModuleLifecycle {
    }

}
