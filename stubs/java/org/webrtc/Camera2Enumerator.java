/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) { }
    /**
     * This always returns false here; WebRTC checks whether the device supports the camera2 API.
     */
    public static boolean isSupported(Context context) { return false; }
}
