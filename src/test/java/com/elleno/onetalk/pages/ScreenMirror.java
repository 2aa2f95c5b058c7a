/*
 * Stands in for ImageReader in tests. A reader whose surface is fetched becomes the static last.
 * show draws a View into an ARGB_8888 bitmap the reader's size and keeps the bytes, and
 * acquireLatestImage wraps those bytes in one single-plane Image. show must run before
 * acquireLatestImage, since frame is set only there; each show replaces the kept frame.
 */
package com.elleno.onetalk.pages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * The phone's screen mirroring for the tests (the system's side of a screen capture): Robolectric's
 * ImageReader, plus the frame the system puts on a virtual display's surface: show() draws the
 * screen into the last reader made and hands it over as one RGBA image.
 */
@Implements(ImageReader.class)
public class ScreenMirror extends ShadowImageReader {
    /**
     * Set each time a reader's surface is fetched, so show targets the reader whose surface was
     * asked for most recently.
     */
    private static ScreenMirror last;
    @RealObject
    private ImageReader reader;
    private ByteBuffer frame;

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        last = this;
        return super.nativeGetSurface();
    }

    /** the system shows screen on the virtual display of the last reader made */
    public static void show(View screen) {
        ImageReader r = last.reader;
        Bitmap shot = Bitmap.createBitmap(r.getWidth(), r.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Scales the view's size to the reader's; for example, a 320×480 view in a 160×240 reader
        // draws at 0.5 on both axes.
        canvas.scale((float) r.getWidth() / screen.getWidth(), (float) r.getHeight() / screen.getHeight());
        screen.draw(canvas);
        last.frame = ByteBuffer.allocate(shot.getByteCount());
        shot.copyPixelsToBuffer(last.frame);
        Surface surface = r.getSurface();
        // Posting an empty canvas only signals that a frame arrived; the pixels handed out come
        // from frame.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Implementation
    protected Image acquireLatestImage() {
        final int w = reader.getWidth(), h = reader.getHeight();
        // A fresh wrap for each image gives it its own position over the same bytes.
        final ByteBuffer pixels = ByteBuffer.wrap(frame.array());
        return new Image() {
            @Override public int getFormat() { return reader.getImageFormat(); }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public void close() { }
            @Override public Plane[] getPlanes() {
                return new Plane[]{new Plane() {
                    // ARGB_8888 uses 4 bytes a pixel, and the copied rows are packed, so a row is
                    // 4 × width bytes.
                    @Override public int getRowStride() { return 4 * w; }
                    @Override public int getPixelStride() { return 4; }
                    @Override public ByteBuffer getBuffer() { return pixels; }
                }};
            }
        };
    }
}
