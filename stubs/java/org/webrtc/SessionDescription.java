/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;
        public String canonicalForm() { return name().toLowerCase(Locale.US); }
        public static Type fromCanonicalForm(String canonical) { return Type.valueOf(Type.class, canonical.toUpperCase(Locale.US)); }
    }
    public final Type type;
    public final String description;
    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
