/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

/** the desugared companion of EglBase's static interface methods */
public class EglBase$$CC {
    public static EglBase create$$STATIC$$() { return EglBase.create(); }
}
