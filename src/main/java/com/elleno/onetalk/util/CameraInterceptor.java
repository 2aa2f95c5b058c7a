/*
 * Hooks WebRTC frame capture and uses reflection to write a fixed rotation into the private
 * rotation field of each VideoFrame. rotate installs a new interceptor, updates the installed one,
 * or removes it through RtcUtil. If the field cannot be written, the error is logged and the
 * interceptor is removed, so later frames are no longer touched.
 */
package com.elleno.onetalk.util;

import com.elleno.util.Logger;

import java.lang.reflect.Field;

import org.webrtc.CapturerInterceptor;
import org.webrtc.CapturerInterceptorV2;
import org.webrtc.VideoFrame;

@SuppressWarnings("unused")
public class CameraInterceptor extends CapturerInterceptorV2 {
    private int rotation;

    public CameraInterceptor(boolean front) {
        switchCamera(front);
    }

    /**
     * Every call sets rotation to 0, whatever the front value.
     */
    public void switchCamera(boolean front) {
        this.rotation = 0;
    }

    @Override
    public VideoFrame onVideoFrameCaptured(VideoFrame frame) {
        try {
            //noinspection JavaReflectionMemberAccess
            Field field = VideoFrame.class.getDeclaredField("rotation");
            field.setAccessible(true);
            field.setInt(frame, rotation);
        } catch (Exception e) {
            Logger.t("RTC", "camera captured error", e);
            RtcUtil.setInterceptor(null);
        }
        return frame;
    }

    public static void rotate(boolean rotate, boolean front) {
        if (rotate) {
            // An installed interceptor of another type is left as it is.
            CapturerInterceptor interceptor = RtcUtil.getInterceptor();
            if (interceptor == null) {
                RtcUtil.setInterceptor(new CameraInterceptor(front));
            } else if (interceptor instanceof CameraInterceptor) {
                ((CameraInterceptor) interceptor).switchCamera(front);
            }
        } else {
            RtcUtil.setInterceptor(null);
        }
    }
}
