/* Stand-in for Tencent TRTC (LiteAVSDK_TRTC), a vendor cloud: no room service here. */
package com.tencent.trtc;

import android.os.Bundle;

import java.util.ArrayList;

public class TRTCCloudListener {
    public void onError(int errCode, String errMsg, Bundle extraInfo) { }
    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) { }
    public void onEnterRoom(long result) { }
    public void onExitRoom(int reason) { }
    public void onSwitchRole(int errCode, String errMsg) { }
    public void onConnectOtherRoom(String userId, int errCode, String errMsg) { }
    public void onDisConnectOtherRoom(int errCode, String errMsg) { }
    public void onUserEnter(String userId) { }
    public void onUserExit(String userId, int reason) { }
    public void onUserVideoAvailable(String userId, boolean available) { }
    public void onUserSubStreamAvailable(String userId, boolean available) { }
    public void onUserAudioAvailable(String userId, boolean available) { }
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) { }
    public void onFirstAudioFrame(String userId) { }
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) { }
    public void onStatistics(TRTCStatistics statistics) { }
    public void onConnectionLost() { }
    public void onTryToReconnect() { }
    public void onConnectionRecovery() { }
    public void onSpeedTest(TRTCCloudDef.TRTCSpeedTestResult currentResult, int finishedCount, int totalCount) { }
    public void onCameraDidReady() { }
    public void onMicDidReady() { }
    public void onAudioRouteChanged(int newRoute, int oldRoute) { }
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) { }
    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) { }
    public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) { }
    public void onRecvSEIMsg(String userId, byte[] data) { }
    public void onStartPublishCDNStream(int err, String errMsg) { }
    public void onStopPublishCDNStream(int err, String errMsg) { }
    public void onSetMixTranscodingConfig(int err, String errMsg) { }
}
