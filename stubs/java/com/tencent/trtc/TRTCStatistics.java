/* Stand-in for Tencent TRTC (LiteAVSDK_TRTC), a vendor cloud: no room service here. */
package com.tencent.trtc;

public class TRTCStatistics {
    public int appCpu;
    public int systemCpu;
    public int rtt;
    public int upLoss;
    public int downLoss;
    public long sendBytes;
    public long receiveBytes;
}
