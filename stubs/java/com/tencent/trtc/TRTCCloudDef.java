/* Stand-in for Tencent TRTC (LiteAVSDK_TRTC), a vendor cloud: no room service here. */
package com.tencent.trtc;

public class TRTCCloudDef {
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public String strRoomId;
        public int role;
    }
    public static class TRTCVideoEncParam {
        public int videoResolution;
        public int videoResolutionMode;
        public int videoFps;
        public int videoBitrate;
    }
    public static class TRTCQuality {
        public String userId;
        public int quality;
    }
    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }
    public static class TRTCSpeedTestResult {
        public String ip;
        public int quality;
        public float upLostRate;
        public float downLostRate;
        public int rtt;
    }
}
