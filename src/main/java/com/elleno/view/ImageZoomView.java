/*
 * Shows a bitmap through an image matrix. fitImage resets the matrix to an aspect-fit, centred
 * layout whenever the image or the view size changes. A ScaleGestureDetector applies pinch zoom
 * through onScale, and single-finger moves pan only while zoomed. scale is relative to the fitted
 * size and is clamped between 1 and MAX_SCALE. Lifting the fingers at scale 1 snaps the image back
 * to the centre.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、单指拖动的图片视图：图片先按比例居中适应视图，缩放范围为 1 到 4 倍。
 */
public class ImageZoomView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector detector;
    private Bitmap image;
    private float baseScale = 1f, scale = 1f;
    private float lastX, lastY;

    public ImageZoomView(Context context) {
        this(context, null);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        detector = new ScaleGestureDetector(context, this);
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
        setImageBitmap(bitmap);
        fitImage();
    }

    public Bitmap getImage() {
        return image;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the image, which also discards any zoom and pan.
        fitImage();
    }

    private void fitImage() {
        int vw = getWidth(), vh = getHeight();
        // The method does nothing until both an image and a laid-out view size exist; before
        // layout, onSizeChanged calls it again later.
        if (image == null || vw == 0 || vh == 0) return;
        int bw = image.getWidth(), bh = image.getHeight();
        // Example: a 1000×800 view and a 500×500 bitmap give min(2, 1.6) = 1.6, so the image is
        // drawn at 800×800 and offset by (100, 0) to centre it.
        baseScale = Math.min((float) vw / bw, (float) vh / bh);
        scale = 1f;
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((vw - bw * baseScale) / 2, (vh - bh * baseScale) / 2);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, touches go to the default handling; with one, every event is consumed.
        if (image == null) return super.onTouchEvent(event);
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch and at fitted size, so a fitted image cannot
                // be dragged off centre.
                if (event.getPointerCount() == 1 && !detector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the anchor moves to the other finger, so the next
                // move does not jump; with more than two fingers, this picks index 0 or 1.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                // At scale 1, any pan left over from the pinch is undone by refitting.
                if (scale <= 1f) fitImage();
                performClick();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        // Example: scale 3.5 with a factor of 1.5 clamps to 4, and the applied factor becomes 4 /
        // 3.5 ≈ 1.14, so the matrix and scale stay in step at the limit.
        float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = next / scale;
        scale = next;
        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
