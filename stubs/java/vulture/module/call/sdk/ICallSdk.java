// Stand-in for the conferencing vendor's native call SDK (libcall_sdk): the commands the app's
// call processor gives the native engine.
package vulture.module.call.sdk;

import com.valvirex.module.call.data.FECCCommand;
import com.valvirex.module.call.data.MuteFlag;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.sdk.otf.CustomLayout;
import com.valvirex.sdk.otf.GpuInfoResult;

import java.util.List;
import java.util.Map;

public interface ICallSdk {
    void setLayoutConfig(String mode);
    void setAudioFeature(int feature, int a, int b);
    int generateCallIndex();
    void startCall(int callIndex, String remoteUri, String password, int callType, String remoteDid,
                   String remoteAlias, String source, List<MuteFlag> muteFlags, boolean audioCall);
    void endCall(int callIndex, String reason);
    void changeCallMode(int callIndex, int audioOnly, boolean micMute, boolean videoMute);
    void acceptCall(int callIndex, String remoteUri, int callMode, boolean micState);
    NewStatisticsInfo getStatisticsInfo();
    Map<String, Object> getStatistics();
    void farEndHardwareControl(int callIndex, FECCCommand command, int preDefIndex);
    void sendDtmf(int callIndex, String tone, String did);
    void setLayoutForceTarget(int participantId);
    void notifyNetworkChanged(android.util.NetworkState state);
    void setContentSupport(boolean supportContent);
    void notifyCDRResult(boolean result, int interval);
    void setAudioConfig(String key, int value);
    void subscribeInOutReminder(boolean subscribe);
    void startRecording(int callIndex, String remoteUri, boolean audioOnly);
    void stopRecording(int callIndex, String remoteUri);
    void mute(int callIndex, String mediaType, boolean mute);
    void setAudioEvent(String event);
    void setAudioPeakMeterEnabled(boolean enabled);
    void notifyCallMsgReceived(String message);
    void notifyCallMsgReceived(byte[] message);
    void setConfig(String json);
    void customLayout(CustomLayout customLayout);
    void setEnableGPUs(GpuInfoResult gpuInfoResult);
    void getGpusInfo();
    void validateSocksProxy(String ip, int port, String username, String password);
    void whiteboardStart(int callIndex);
    void whiteboardStop(int callIndex);
    void dualStreamStart(int callIndex, int type, int num, boolean enableSdcp);
    void dualStreamStop(int callIndex, int type, int num);
    String getSigVersion();
    void subscribeRoster(List<String> rosterList);
    void requestRoster(int callIndex, int pageIndex);
    void setMicDataByAEEnabled(boolean enabled);
    void annotationStart(int callIndex);
    void annotationStop(int callIndex);
}
