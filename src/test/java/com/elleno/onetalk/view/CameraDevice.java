/*
 * Shadows Camera so that takePicture answers at once. It fires the shutter callback, then hands
 * the JPEG callback a 64×48 single-colour image compressed at quality 90, with the real Camera as
 * its camera. The raw and postview callbacks are never called.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The phone's camera for the tests: Robolectric's camera, plus the shot the sensor hands back,
 * a small JPEG given to the picture callback as the device's camera service does.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    @RealObject
    private Camera real;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // MediaJobsTest checks that the uploaded photo is 64 pixels wide.
        if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), real);
    }
}
