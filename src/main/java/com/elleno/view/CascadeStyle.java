/*
 * Draws a border over a host view's canvas. It is either one stroked rectangle round the whole
 * view, optionally with rounded corners, or separate filled bars on any of the four sides, each
 * with its own width and colour. init must bind the view before draw, which otherwise returns.
 * draw reads the view's current size on every call, so borders follow resizes. A positive uniform
 * border width takes precedence, and the per-side settings are ignored while it is set.
 */
package com.elleno.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.View;

/**
 * 面板渐叠中间层
 *   对视图加边框
 */
@SuppressWarnings("unused")
public class CascadeStyle {
    private View view;
    private RectF rectF;
    /**
     * Shared by every border part; draw switches its style and colour per part.
     */
    private Paint paint;

    /**
     * border is the uniform stroke width; borderRadius is the corner radius for it and also the
     * inward offset of each side bar.
     */
    private int border, borderRadius;
    private int borderLeft, borderLeftColor = Color.GRAY;
    private int borderRight, borderRightColor = Color.GRAY;
    private int borderTop, borderTopColor = Color.GRAY;
    private int borderBottom, borderBottomColor = Color.GRAY;
    private int borderColor = Color.GRAY;

    @SuppressWarnings("UnusedReturnValue")
    public CascadeStyle init(View target) {
        this.view = target;
        if (paint == null) paint = new Paint();
        paint.setAntiAlias(true);
        return this;
    }

    public void draw(Canvas canvas) {
        if (paint == null) return;
        if (border > 0) {
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(border);
            paint.setColor(borderColor);
            if (rectF == null) rectF = new RectF();
            // The stroke is centred on the rectangle edge, so insetting by half the width keeps it
            // inside the view: width 6 gives (3, 3, w-3, h-3). Integer division makes width 5
            // inset by 2.
            int hb = border / 2;
            rectF.set(hb, hb, view.getWidth() - hb, view.getHeight() - hb);
            if (borderRadius > 0) {
                canvas.drawRoundRect(rectF, borderRadius, borderRadius, paint);
            } else {
                canvas.drawRect(rectF, paint);
            }
            // The side bars below never set a style, so fill is restored for later calls in which
            // the uniform border is zero.
            paint.setStyle(Style.FILL);
        } else {
            // Each bar is a filled rectangle spanning its whole side and shifted inward along its
            // own axis by borderRadius: left width 2 with radius 4 covers x 4 to 6.
            if (borderLeft > 0) {
                paint.setColor(borderLeftColor);
                canvas.drawRect(borderRadius, 0,
                        borderLeft + borderRadius, view.getHeight(), paint);
            }
            if (borderRight > 0) {
                paint.setColor(borderRightColor);
                canvas.drawRect(view.getWidth() - borderRight - borderRadius, 0,
                        view.getWidth() - borderRadius, view.getHeight(), paint);
            }
            if (borderTop > 0) {
                paint.setColor(borderTopColor);
                canvas.drawRect(0, borderRadius,
                        view.getWidth(), borderRadius + borderTop, paint);
            }
            if (borderBottom > 0) {
                paint.setColor(borderBottomColor);
                canvas.drawRect(0, view.getHeight() - borderBottom - borderRadius,
                        view.getWidth(), view.getHeight() - borderRadius, paint);
            }
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public int getBorder() {
        return border;
    }

    public void setBorder(int value) {
        this.border = value;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int value) {
        this.borderColor = value;
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    public void setBorderRadius(@SuppressWarnings("SameParameterValue") int value) {
        this.borderRadius = value;
    }

    @SuppressWarnings("unused")
    public void setBorder(int border, int color, int radius) {
        // Any positive width set here makes draw skip every per-side bar.
        this.border = border;
        this.borderRadius = radius;
        this.borderColor = color;
    }

    public int getBorderLeft() {
        return borderLeft;
    }

    public void setBorderLeft(int value) {
        this.borderLeft = value;
    }

    public int getBorderLeftColor() {
        return borderLeftColor;
    }

    @SuppressWarnings("SameParameterValue")
    public void setBorderLeftColor(int value) {
        this.borderLeftColor = value;
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public void setBorderLeft(int width, int color) {
        this.borderLeft = width;
        this.borderLeftColor = color;
    }

    public int getBorderRight() {
        return borderRight;
    }

    public void setBorderRight(int value) {
        this.borderRight = value;
    }

    public int getBorderRightColor() {
        return borderRightColor;
    }

    @SuppressWarnings("SameParameterValue")
    public void setBorderRightColor(int value) {
        this.borderRightColor = value;
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public void setBorderRight(int width, int color) {
        this.borderRight = width;
        this.borderRightColor = color;
    }

    public int getBorderTop() {
        return borderTop;
    }

    public void setBorderTop(@SuppressWarnings("SameParameterValue") int value) {
        this.borderTop = value;
    }

    public int getBorderTopColor() {
        return borderTopColor;
    }

    public void setBorderTopColor(int value) {
        this.borderTopColor = value;
    }

    public void setBorderTop(int width, int color) {
        this.borderTop = width;
        this.borderTopColor = color;
    }

    public int getBorderBottom() {
        return borderBottom;
    }

    public void setBorderBottom(@SuppressWarnings("SameParameterValue") int value) {
        this.borderBottom = value;
    }

    public int getBorderBottomColor() {
        return borderBottomColor;
    }

    public void setBorderBottomColor(int value) {
        this.borderBottomColor = value;
    }

    public void setBorderBottom(int width, int color) {
        this.borderBottom = width;
        this.borderBottomColor = color;
    }
}
