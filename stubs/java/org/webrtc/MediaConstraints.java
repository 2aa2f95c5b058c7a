/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    /**
     * Lacks the library's equals and hashCode, so pairs compare by identity here.
     */
    public static class KeyValuePair {
        private final String key;
        private final String value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
        public String getKey() { return key; }
        public String getValue() { return value; }
        @Override public String toString() { return key + ": " + value; }
    }
    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();
    @Override public String toString() { return "mandatory: " + mandatory + ", optional: " + optional; }
}
