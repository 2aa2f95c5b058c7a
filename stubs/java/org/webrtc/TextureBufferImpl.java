/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final Runnable releaseCallback;
    private int refCount = 1;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
            Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
    }

    public Type getType() { return type; }
    public int getTextureId() { return id; }
    public Matrix getTransformMatrix() { return transformMatrix; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Handler getToI420Handler() { return toI420Handler; }
    public YuvConverter getYuvConverter() { return yuvConverter; }
    public VideoFrame.I420Buffer toI420() { return yuvConverter.convert(this); }

    /**
     * The crop values are ignored and the transform matrix is reused as is; WebRTC's version folds
     * the crop and scale into a new matrix.
     */
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        retain();
        return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, transformMatrix, toI420Handler, yuvConverter, new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    public synchronized void retain() { refCount++; }

    public void release() {
        boolean last;
        synchronized (this) { last = --refCount == 0; }
        if (last && releaseCallback != null) releaseCallback.run();
    }
}
