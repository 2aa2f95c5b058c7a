/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public enum VideoCodecMimeType {
    VP8("video/x-vnd.on2.vp8"), VP9("video/x-vnd.on2.vp9"), H264("video/avc"), AV1("video/av01");
    private final String mimeType;
    VideoCodecMimeType(String mimeType) { this.mimeType = mimeType; }
    public String mimeType() { return mimeType; }
}
