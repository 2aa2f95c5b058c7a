// Stand-in for the conferencing vendor's native call SDK (libcall_sdk): the callbacks the native
// engine makes into the app's call processor.
package vulture.module.call.sdk;

import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CdrEvent;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.module.call.model.CallReplaceEvent;
import com.valvirex.sdk.model.AICaptionInfo;
import com.valvirex.sdk.otf.GpuInfoResult;
import com.valvirex.sdk.otf.RecordingState;

import java.util.ArrayList;

public interface ICallSdkObserver {
    void onCallException(int callIndex, String[] strings, String exception);
    void onConfCall(int i, CallInfo callInfo);
    void onConfereeStateChanged(String s, boolean b, String s1);
    void onCallStateChanged(int callIndex, String state, String reason, String meetingNumber, String phoneNumber, String did, String callInfoJson);
    void onIncommingCall(int callIndex, CallInfo callInfo, boolean enableMic);
    void onCallReplace(CallReplaceEvent callReplaceEvent);
    void onConfMgmtStateChanged(CallSdkJniListener.ConferenceMuteStateInput conferenceMuteStateInput);
    void onVideoStreamRequested(String idx, int width, int height, float framerate);
    void onVideoStreamReleased(String s);
    void onRecordStatusNotification(int index, boolean isStart, String displayname);
    void onRecordingStateChanged(String reason, RecordingState recordingState, String recordMode);
    void onAudioStreamRequested(String socket, int mode);
    void onAudioStreamReleased(String socket, int mode);
    void onAudioStreamReceived(String socket, int mode);
    void onAudioStreamRemoved(String socket, int mode);
    void onCDRReport(CdrEvent cdrEvent);
    void onLayoutChanged(boolean visibility, boolean main, boolean observing, int someInt, ArrayList<SDKLayoutInfo> layoutInfos);
    void onRosterChanged(CallSdkJniListener.PostRosterInfo postRosterInfo);
    void onVideoStatusChange(int videoStatus);
    void onEventReport(String s);
    void onCallEventReport(int i, String s, String s1);
    void onContentStateChanged(ContentStateInfo contentStateInfo);
    void onNetworkIndicatorLevel(int networkIndicatorLevel);
    void onIMNotification(int callIndex, String notificationType, String notificationValues);
    void onDualStreamStateChanged(int callIndex, int state, int mode, String reason, int streamType);
    void onWhiteboardStateChanged(String whiteBoardData);
    void onInOutReminder(CallSdkJniListener.InOutReminder inOutReminder);
    void onGPUInfoResult(GpuInfoResult gpuInfoResult);
    void switchSpeakerOnMode(boolean flag);
    void setSpeakerMute(boolean mute);
    void onAiFaceRecv(String aiParam);
    void onLocalFaceDetected(String localAiParam);
    void onAiCaptionInfo(AICaptionInfo aiCaptionInfo);
    void onSpeakersChanged(CallSdkJniListener.Speakers speakers);
    void onAnnotationStateChanged(CallSdkJniListener.AnnotationStateChanged annotationStateChanged);
    void onVideoStreamInfo(CallSdkJniListener.VideoStreamInfo videoStreamInfo);
}
