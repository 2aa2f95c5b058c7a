/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;
    public VideoCodecInfo(String name, Map<String, String> params) { this.name = name; this.params = params == null ? new HashMap<String, String>() : params; }
    public String getName() { return name; }
    public Map<String, String> getParams() { return params; }
}
