// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): the events of a logged-in account and its call.
package com.valvirex.sdk.otf;

import com.valvirex.sdk.model.AICaptionInfo;
import com.valvirex.sdk.model.AIParam;
import com.valvirex.sdk.model.ConfMgmtState;
import com.valvirex.sdk.model.InOutMeetingInfo;

import java.util.List;

public interface NemoSDKListener {
    enum CallState { CONNECTING, CONNECTED, DISCONNECTED }

    enum NemoDualState { NEMO_DUAL_STAT_IDLE, NEMO_DUAL_STATE_RECEIVING, NEMO_DUAL_STATE_SENDING }

    void onCallStateChange(CallState state, String reason);
    void onVideoDataSourceChange(List<VideoInfo> infos, boolean hasDualStream);
    void onConfMgmtStateChanged(ConfMgmtState confMgmtState);
    void onRecordStatusNotification(int status, boolean isStart, String displayName);
    void onKickOut(int type, int subType);
    void onRosterChange(RosterWrapper rosterWrapper);
    void onNetworkIndicatorLevel(int level);
    void onVideoStatusChange(int status);
    void onIMNotification(int status, String displayName, String text);
    void onCallReceive(String displayName, String number, int callIndex);
    void onDualStreamStateChange(NemoDualState state, String reason, int type);
    void onAiCaption(AICaptionInfo aiCaptionInfo);
    void onAiFace(AIParam aiParam, boolean faceStatus);
    void onCallInvite(CallState state, int callIndex, String callNumber, String callName);
    void onSpeakerChanged(List<Speaker> speakerList);
    void onCaptionNotification(String a, String b, String c, String d, String e, String f, String g, String h, String i);
    void onGpuInfoResult(List<String> gpuInfoList);
    void onHowlingDetected(boolean detected);
    void onInOutReminder(List<InOutMeetingInfo> list);
    void onMeetingLocked(String meetingId, boolean isMeetingLocked);
    void onVideoStreamInfo(VideoStreamInfo videoStreamInfo);
}
