/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;
    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) { this.timestampUs = timestampUs; this.stats = stats; }
    public double getTimestampUs() { return timestampUs; }
    public Map<String, RTCStats> getStatsMap() { return stats; }
    @Override public String toString() { return stats.toString(); }
}
