/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;
        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid; this.active = active; this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }
    public final List<Encoding> encodings = new ArrayList<>();
}
