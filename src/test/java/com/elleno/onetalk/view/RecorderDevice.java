/*
 * Acts as MediaRecorder in Robolectric tests: stop runs the shadow's stop and then writes a file
 * at the output path, so code that reads the finished take finds one.
 */
package com.elleno.onetalk.view;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's recorder for the tests: Robolectric's MediaRecorder, plus the file the device's
 * encoder leaves at the output path when a take stops (an MP4 header, no media).
 */
@Implements(MediaRecorder.class)
public class RecorderDevice extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // Nothing is written without an output path; the stream replaces any earlier file there,
        // and an IOException reaches the caller as an unchecked exception.
        if (getOutputPath() == null) return;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '2'});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
