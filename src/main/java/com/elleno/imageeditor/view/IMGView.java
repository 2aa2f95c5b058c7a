/*
 * Holds an IMGImage and maps between view and image coordinates with a centre-fit matrix and its
 * inverse. Drawing concatenates the matrix, so the image and the clip frame render in image space.
 * Touches go back through the inverse, so strokes and clip corners are stored in image pixels. The
 * mode decides whether a touch starts a stroke, drags the clip frame or is ignored. setImageBitmap
 * must come first, because the other calls expect an image to be set.
 */
package com.elleno.imageeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elleno.imageeditor.core.IMGImage;
import com.elleno.imageeditor.core.IMGMode;
import com.elleno.imageeditor.core.IMGPath;

/**
 * Shows the edited image fitted in the view and turns touches into strokes or a clip frame, by
 * the current mode; NONE leaves the image alone.
 */
public class IMGView extends View {
    private IMGImage image;
    private IMGMode mode = IMGMode.NONE;
    private int color = Color.RED;
    /**
     * The image-to-view fit is recomputed before every draw and every touch, so it follows size
     * changes; the inverse maps touch points back into image pixels.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint framePaint = new Paint();
    /**
     * The stroke of the current gesture; it is null between gestures and in CLIP mode.
     */
    private IMGPath current;
    /**
     * The touch-down point in image coordinates, used as the fixed corner of the clip frame.
     */
    private float downX, downY;

    public IMGView(Context context) {
        this(context, null);
    }

    public IMGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3);
    }

    public void setImageBitmap(Bitmap bitmap) {
        image = new IMGImage(bitmap);
        invalidate();
    }

    public IMGImage getImage() {
        return image;
    }

    public IMGMode getMode() {
        return mode;
    }

    public void setMode(IMGMode mode) {
        // Entering CLIP starts the clip and leaving CLIP for any other mode ends it, so a switch
        // between two non-clip modes touches neither.
        if (mode == IMGMode.CLIP) image.startClip();
        else if (this.mode == IMGMode.CLIP) image.endClip();
        this.mode = mode;
        invalidate();
    }

    public void setPenColor(int color) {
        this.color = color;
    }

    public void undo() {
        if (image.undo()) invalidate();
    }

    public void rotate() {
        image.rotate();
        invalidate();
    }

    /**
     * After the clip is applied the view returns to NONE, so touches are ignored until a new mode
     * is set.
     */
    public void doClip() {
        image.doClip();
        image.endClip();
        mode = IMGMode.NONE;
        invalidate();
    }

    public void resetClip() {
        image.resetClip(false);
        invalidate();
    }

    /**
     * Passes true where resetClip passes false, and also leaves CLIP mode.
     */
    public void cancelClip() {
        image.resetClip(true);
        mode = IMGMode.NONE;
        invalidate();
    }

    public Bitmap saveBitmap() {
        return image.render();
    }

    private void fitMatrix() {
        matrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                new RectF(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight())), Matrix.ScaleToFit.CENTER);
        matrix.invert(inverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) return;
        fitMatrix();
        canvas.save();
        canvas.concat(matrix);
        image.onDraw(canvas);
        // The frame is drawn inside the concatenated matrix, so getClipFrame is in image
        // coordinates.
        if (mode == IMGMode.CLIP) canvas.drawRect(image.getClipFrame(), framePaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go on to the parent or to views below.
        if (image == null || mode == IMGMode.NONE) return false;
        fitMatrix();
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = p[0];
                downY = p[1];
                if (mode != IMGMode.CLIP) {
                    // Stroke width grows with image width beyond 1000 pixels: a 3000-pixel-wide
                    // image gives 12 × 3 = 36, while a 600-pixel one keeps 12.
                    float width = IMGPath.BASE_WIDTH * Math.max(1f, image.getWidth() / 1000f);
                    current = new IMGPath(mode, color, width, p[0], p[1]);
                    // The stroke joins the image at touch-down, so it shows while it is still
                    // being drawn.
                    image.addPath(current);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // MOVE and UP both update: the clip frame spans from the down point to the current
                // point, and a stroke extends its line to the current point.
                if (mode == IMGMode.CLIP) image.setClipFrame(downX, downY, p[0], p[1]);
                else if (current != null) current.lineTo(p[0], p[1]);
                // Dropping the stroke at UP means a MOVE that arrives without a new DOWN cannot
                // extend a finished stroke.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) current = null;
                break;
            default:
                // Other actions, such as extra pointers going down, are not consumed and cause no
                // redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
