/*
 * Holds the editor's current bitmap, the stroke list drawn over it and a clip frame in bitmap
 * coordinates. Strokes are IMGPath objects, drawn with a shared stroke paint or with a mosaic
 * paint whose shader is a blocky copy of the current bitmap; setBitmap rebuilds that shader and
 * resets the frame whenever the bitmap changes. Clipping runs as a session: startClip flattens the
 * strokes into the bitmap and records clipOrigin, doClip and rotate replace the bitmap, and
 * resetClip or endClip finish it.
 */
package com.elleno.imageeditor.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

/**
 * The edited image: the bitmap, the strokes drawn on it (undone last first) and the clip frame.
 * Rotating and clipping are applied at once to the bitmap, so they start a new stroke list.
 */
public class IMGImage {
    /**
     * Side in pixels of one mosaic cell.
     */
    private static final int MOSAIC_BLOCK = 24;

    private Bitmap image;
    /**
     * The bitmap as it was when the clip session started; null outside a session.
     */
    private Bitmap clipOrigin;
    /**
     * The bitmap given to the constructor, compared by identity in isEdited.
     */
    private final Bitmap original;
    private final ArrayList<IMGPath> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mosaicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF clipFrame = new RectF();

    public IMGImage(Bitmap bitmap) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        mosaicPaint.setStyle(Paint.Style.STROKE);
        mosaicPaint.setStrokeCap(Paint.Cap.ROUND);
        mosaicPaint.setStrokeJoin(Paint.Join.ROUND);
        original = bitmap;
        setBitmap(bitmap);
    }

    private void setBitmap(Bitmap bitmap) {
        image = bitmap;
        // Shrinks to one pixel per block (at least 1) and scales back up without filtering, which
        // gives square blocks: a 1000x480 image goes to 41x20 and back to 1000x480.
        int w = Math.max(1, bitmap.getWidth() / MOSAIC_BLOCK), h = Math.max(1, bitmap.getHeight() / MOSAIC_BLOCK);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, false);
        Bitmap mosaic = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
        mosaicPaint.setShader(new BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Every new bitmap resets the frame to cover it fully.
        clipFrame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void addPath(IMGPath path) {
        paths.add(path);
    }

    public boolean undo() {
        // Removes only the most recent stroke; rotations and clips are not undone here.
        if (paths.isEmpty()) return false;
        paths.remove(paths.size() - 1);
        return true;
    }

    public boolean isEdited() {
        // Edited means strokes are present, a clip session is open, or the bitmap is no longer the
        // original; undoing every stroke after a rotate still reports edited.
        return !paths.isEmpty() || clipOrigin != null || image != original;
    }

    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(image, 0, 0, null);
        // Strokes are drawn over the bitmap in the order added, so later strokes cover earlier
        // ones.
        for (IMGPath path : paths) path.onDraw(canvas, paint, mosaicPaint);
    }

    /**
     * The image with every stroke drawn in.
     */
    public Bitmap render() {
        // Same size as the current bitmap; the current bitmap itself is not changed.
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        onDraw(new Canvas(out));
        return out;
    }

    // 裁剪

    public void startClip() {
        // Strokes are flattened so that clip and rotate act on what the user sees; afterwards the
        // stroke list is empty and undo cannot remove them.
        if (!paths.isEmpty()) {
            Bitmap rendered = render();
            paths.clear();
            setBitmap(rendered);
        }
        // Only the first startClip of a session records the origin; repeated calls keep it.
        if (clipOrigin == null) clipOrigin = image;
    }

    public RectF getClipFrame() {
        return clipFrame;
    }

    public void setClipFrame(float left, float top, float right, float bottom) {
        // Orders swapped corners and clamps them to the bitmap: (300, 50, -10, 400) on a 200x300
        // image gives (0, 50, 200, 300).
        clipFrame.set(Math.max(0, Math.min(left, right)), Math.max(0, Math.min(top, bottom)),
                Math.min(image.getWidth(), Math.max(left, right)),
                Math.min(image.getHeight(), Math.max(top, bottom)));
    }

    public void rotate() {
        Matrix m = new Matrix();
        // A quarter turn; the new bitmap swaps width and height, and setBitmap resets the frame to
        // match.
        m.setRotate(90);
        setBitmap(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true));
    }

    public void doClip() {
        int left = Math.round(clipFrame.left), top = Math.round(clipFrame.top);
        // Width and height are capped so the region stays inside the bitmap after rounding.
        int width = Math.min(Math.round(clipFrame.width()), image.getWidth() - left);
        int height = Math.min(Math.round(clipFrame.height()), image.getHeight() - top);
        // Skipped when the frame is empty or covers the whole bitmap, so no copy is made for a
        // clip that would change nothing.
        if (width > 0 && height > 0 && (width < image.getWidth() || height < image.getHeight())) {
            setBitmap(Bitmap.createBitmap(image, left, top, width, height));
        }
    }

    /**
     * Back to the image as it was when the clip started; cancel also ends the clip.
     */
    public void resetClip(boolean cancel) {
        // If the session changed the bitmap, clipOrigin is restored, which undoes clips and
        // rotations since startClip and also resets the frame; otherwise only the frame is reset
        // to full size.
        if (clipOrigin != null && clipOrigin != image) setBitmap(clipOrigin);
        else clipFrame.set(0, 0, image.getWidth(), image.getHeight());
        // Cancel ends the session; a plain reset keeps clipOrigin, so later resets return to the
        // same starting image.
        if (cancel) clipOrigin = null;
    }

    public void endClip() {
        clipOrigin = null;
    }
}
