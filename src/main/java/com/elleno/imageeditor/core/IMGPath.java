/*
 * Records one edit stroke as its mode, colour, width and two end points, and draws it onto a
 * canvas in image coordinates. The constructor fixes the start point, and lineTo both extends the
 * free path and moves the end point, so every mode can be drawn from the same recorded data.
 * onDraw then chooses between the mosaic paint, an outline shape spanning the two corners, an
 * arrow, and the free path.
 */
package com.elleno.imageeditor.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * One stroke on the image, in image coordinates: a free path for DOODLE and MOSAIC, a shape from
 * the start to the end point for ARROW, RECT and ROUND.
 */
public class IMGPath {
    /**
     * Stroke width in image pixels for images up to 1000 pixels wide; IMGView scales it up for
     * wider images.
     */
    public static final float BASE_WIDTH = 12f;

    private final IMGMode mode;
    private final int color;
    private final float width;
    private final Path path = new Path();
    /**
     * The start point stays at the touch-down point and the end point follows every lineTo, so
     * RECT, ROUND and ARROW use only these two points.
     */
    private float startX, startY, endX, endY;

    public IMGPath(IMGMode mode, int color, float width, float x, float y) {
        this.mode = mode;
        this.color = color;
        this.width = width;
        startX = endX = x;
        startY = endY = y;
        // The path starts here so that later lineTo calls draw one connected line from the
        // touch-down point.
        path.moveTo(x, y);
    }

    public IMGMode getMode() {
        return mode;
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        endX = x;
        endY = y;
    }

    /**
     * Draws the stroke; mosaic strokes take the given paint, which carries the pixelated image.
     */
    public void onDraw(Canvas canvas, Paint paint, Paint mosaicPaint) {
        if (mode == IMGMode.MOSAIC) {
            // A mosaic stroke is three times as wide as a pen stroke; the width is set on the
            // shared mosaic paint on every draw because each stroke carries its own width.
            mosaicPaint.setStrokeWidth(width * 3);
            canvas.drawPath(path, mosaicPaint);
            return;
        }
        paint.setColor(color);
        paint.setStrokeWidth(width);
        switch (mode) {
            case RECT:
                // min and max put the corners in order, so a drag up or to the left still gives a
                // valid rectangle: start (50,80) and end (10,20) draw from 10,20 to 50,80.
                canvas.drawRect(Math.min(startX, endX), Math.min(startY, endY),
                        Math.max(startX, endX), Math.max(startY, endY), paint);
                break;
            case ROUND:
                canvas.drawOval(new RectF(Math.min(startX, endX), Math.min(startY, endY),
                        Math.max(startX, endX), Math.max(startY, endY)), paint);
                break;
            case ARROW:
                canvas.drawLine(startX, startY, endX, endY, paint);
                // Two head lines leave the end point at plus and minus 150 degrees from the shaft,
                // each three stroke widths long; a shaft pointing right (angle 0) gets heads
                // running back up-left and down-left.
                double angle = Math.atan2(endY - startY, endX - startX);
                float head = width * 3;
                for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
                    canvas.drawLine(endX, endY, endX + (float) (head * Math.cos(angle + side)),
                            endY + (float) (head * Math.sin(angle + side)), paint);
                }
                break;
            default:
                canvas.drawPath(path, paint);
        }
    }
}
