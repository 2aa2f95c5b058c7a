// Stand-in for the conferencing vendor's native call SDK (libcall_sdk) and its cloud: a plain
// engine in Java. The meetings it knows are the numbers of the system property "xylink.meetings"
// (comma separated, default "10001,10002"); each has two other attendees. Calling a known meeting
// connects at once (audio and video streams, roster); any other number ends with reason
// "INVALID_NUMBER". Media goes through NativeDataSourceManager, where the attendees echo the
// local microphone.
package vulture.module.call.sdk;

import com.valvirex.module.call.data.FECCCommand;
import com.valvirex.module.call.data.MuteFlag;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.sdk.otf.CustomLayout;
import com.valvirex.sdk.otf.GpuInfoResult;
import com.valvirex.sdk.otf.LayoutElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import vulture.module.call.nativemedia.NativeDataSourceManager;

public class CallSdkImpl implements ICallSdk {

    private static final AtomicInteger CALL_INDEX = new AtomicInteger();

    private final Map<Integer, String> calls = new HashMap<>();

    private static boolean isMeeting(String number) {
        String meetings = System.getProperty("xylink.meetings", "10001,10002");
        return number != null && Arrays.asList(meetings.split(",")).contains(number);
    }

    private static void dispatch(CallSdkJniListener.Callback callback) {
        CallSdkJniListener listener = CallSdkJni.getListener();
        if (listener != null) listener.dispatch(callback);
    }

    public int generateCallIndex() {
        return CALL_INDEX.incrementAndGet();
    }

    public void startCall(final int callIndex, final String remoteUri, String password, int callType, final String remoteDid,
                          String remoteAlias, String source, List<MuteFlag> muteFlags, boolean audioCall) {
        if (!isMeeting(remoteUri)) {
            dispatch(o -> o.onCallStateChanged(callIndex, "CALL_STATE_DISCONNECTED", "INVALID_NUMBER",
                    remoteUri, remoteUri, remoteDid, null));
            return;
        }
        calls.put(callIndex, remoteUri);
        NativeDataSourceManager.openSource("audio-people-" + callIndex);
        dispatch(o -> o.onCallStateChanged(callIndex, "CALL_STATE_CONNECTED", "", remoteUri, remoteUri, remoteDid,
                "{\"confAuxProperties\":\"{\\\"inoutReminder\\\":false}\"}"));
        dispatch(o -> o.onAudioStreamRequested("audio-local-" + callIndex, 0));
        dispatch(o -> o.onAudioStreamReceived("audio-people-" + callIndex, 1));
        dispatch(o -> o.onVideoStreamRequested("video-local-" + callIndex, 640, 360, 15f));
        final List<CallSdkJniListener.MiniRosterInfo> people = new ArrayList<>();
        people.add(new CallSdkJniListener.MiniRosterInfo(2, remoteUri + "-2", "Attendee 2"));
        people.add(new CallSdkJniListener.MiniRosterInfo(3, remoteUri + "-3", "Attendee 3"));
        dispatch(o -> o.onRosterChanged(new CallSdkJniListener.PostRosterInfo(people,
                Collections.<CallSdkJniListener.MiniRosterInfo>emptyList(), 0)));
        dispatch(o -> o.onNetworkIndicatorLevel(4));
    }

    public void endCall(final int callIndex, String reason) {
        final String number = calls.remove(callIndex);
        final String why = reason == null || reason.startsWith("STATE:200") ? "STATUS_OK"
                : "busy".equalsIgnoreCase(reason) ? "BUSY" : reason;
        dispatch(o -> o.onAudioStreamRemoved("audio-people-" + callIndex, 1));
        dispatch(o -> o.onAudioStreamReleased("audio-local-" + callIndex, 0));
        dispatch(o -> o.onCallStateChanged(callIndex, "CALL_STATE_DISCONNECTED", why, number, number, null, null));
    }

    /**
     * Each requested participant's video is sent from a data source of its own.
     */
    public void customLayout(CustomLayout customLayout) {
        final ArrayList<SDKLayoutInfo> infos = new ArrayList<>();
        for (LayoutElement element : customLayout.getElements()) {
            infos.add(new SDKLayoutInfo(element.getParticipantId(), "video-remote-" + element.getParticipantId(),
                    "kLayoutStateReceived"));
        }
        dispatch(o -> o.onLayoutChanged(true, true, false, 0, infos));
    }

    public void acceptCall(final int callIndex, String remoteUri, int callMode, boolean micState) {
        calls.put(callIndex, remoteUri);
        dispatch(o -> o.onCallStateChanged(callIndex, "CALL_STATE_CONNECTED", "", remoteUri, remoteUri, null, null));
    }

    /**
     * Figures of the stand-in media: frame counts of the data sources, no real network.
     */
    public NewStatisticsInfo getStatisticsInfo() {
        Map<String, Object> counts = NativeDataSourceManager.getStatistics();
        NewStatisticsInfo info = new NewStatisticsInfo();
        info.networkInfo = new HashMap<>();
        info.networkInfo.put("rxDetectBw", 2048);
        info.networkInfo.put("txDetectBw", 2048);
        info.networkInfo.put("rxLost", 0);
        info.networkInfo.put("txLost", 0);
        info.networkInfo.put("rtt", 0);
        info.networkInfo.put("rxJitter", 0);
        info.networkInfo.put("txJitter", 0);
        info.people = new HashMap<>();
        info.people.put("audioRxInfo", Collections.singletonList(stream("PCM", counts.get("audioFramesReceived"))));
        info.people.put("audioTxInfo", Collections.singletonList(stream("PCM", counts.get("audioFramesSent"))));
        info.people.put("videoRxInfo", Collections.singletonList(stream("NV21", 0L)));
        info.people.put("videoTxInfo", Collections.singletonList(stream("NV21", counts.get("videoFramesSent"))));
        info.content = new HashMap<>();
        return info;
    }

    private static Map<String, Object> stream(String codec, Object frames) {
        Map<String, Object> map = new HashMap<>();
        map.put("codecType", codec);
        map.put("actBw", 0);
        map.put("frames", frames);
        map.put("resolution", "640_360");
        map.put("frameRate", 15);
        return map;
    }

    public Map<String, Object> getStatistics() {
        return NativeDataSourceManager.getStatistics();
    }

    /**
     * The board is served at the url of the system property "xylink.whiteboard" (none: a board
     * without a socket).
     */
    public void whiteboardStart(final int callIndex) {
        String board = System.getProperty("xylink.whiteboard");
        String data = "{\"action\":\"start\"" + (board == null ? "" : ",\"url\":\"" + board + "\"") + "}";
        dispatch(o -> o.onWhiteboardStateChanged("{\"callIndex\":\"" + callIndex + "\",\"whiteboardData\":"
                + org.json.JSONObject.quote(data) + ",\"whiteboardReason\":\"STATE:200\"}"));
    }

    public void whiteboardStop(final int callIndex) {
        dispatch(o -> o.onWhiteboardStateChanged("{\"callIndex\":\"" + callIndex
                + "\",\"whiteboardData\":\"{\\\"action\\\":\\\"stop\\\"}\",\"whiteboardReason\":\"STATE:200\"}"));
    }

    public void dualStreamStart(final int callIndex, final int type, int num, boolean enableSdcp) {
        dispatch(o -> o.onDualStreamStateChanged(callIndex, 1, 0, "STATE:200", type));
    }

    public void dualStreamStop(final int callIndex, final int type, int num) {
        dispatch(o -> o.onDualStreamStateChanged(callIndex, 0, 0, "STATE:200", type));
    }

    public String getSigVersion() {
        return "stand-in";
    }

    public void setLayoutConfig(String mode) {}
    public void setAudioFeature(int feature, int a, int b) {}
    public void changeCallMode(int callIndex, int audioOnly, boolean micMute, boolean videoMute) {}
    public void farEndHardwareControl(int callIndex, FECCCommand command, int preDefIndex) {}
    public void sendDtmf(int callIndex, String tone, String did) {}
    public void setLayoutForceTarget(int participantId) {}
    public void notifyNetworkChanged(android.util.NetworkState state) {}
    public void setContentSupport(boolean supportContent) {}
    public void notifyCDRResult(boolean result, int interval) {}
    public void setAudioConfig(String key, int value) {}
    public void subscribeInOutReminder(boolean subscribe) {}
    public void startRecording(int callIndex, String remoteUri, boolean audioOnly) {}
    public void stopRecording(int callIndex, String remoteUri) {}
    public void mute(int callIndex, String mediaType, boolean mute) {}
    public void setAudioEvent(String event) {}
    public void setAudioPeakMeterEnabled(boolean enabled) {}
    public void notifyCallMsgReceived(String message) {}
    public void notifyCallMsgReceived(byte[] message) {}
    public void setConfig(String json) {}
    public void setEnableGPUs(GpuInfoResult gpuInfoResult) {}
    public void getGpusInfo() {}
    public void validateSocksProxy(String ip, int port, String username, String password) {}
    public void subscribeRoster(List<String> rosterList) {}
    public void requestRoster(int callIndex, int pageIndex) {}
    public void setMicDataByAEEnabled(boolean enabled) {}
    public void annotationStart(int callIndex) {}
    public void annotationStop(int callIndex) {}
}
