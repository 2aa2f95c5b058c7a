/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.media.MediaCodecInfo;

public class MediaCodecUtils {
    /**
     * Only the two standard formats are listed; the library also lists vendor-specific semi-planar
     * formats.
     */
    public static final int[] ENCODER_COLOR_FORMATS = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar };
    public static boolean codecSupportsType(MediaCodecInfo info, VideoCodecMimeType type) {
        for (String t : info.getSupportedTypes()) if (type.mimeType().equals(t)) return true;
        return false;
    }
    public static Integer selectColorFormat(int[] supportedColorFormats, MediaCodecInfo.CodecCapabilities capabilities) {
        for (int s : supportedColorFormats) for (int c : capabilities.colorFormats) if (c == s) return c;
        return null;
    }
}
