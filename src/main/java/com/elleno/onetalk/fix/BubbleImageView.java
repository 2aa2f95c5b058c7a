/*
 * Draws the image cropped to fill the view and clipped to a rounded rectangle with a 6 dp radius.
 * It then paints an optional centred drawable and an optional right-aligned white text on top.
 * Both overlays are drawn after the clip is restored, so the corners do not cut them. Each setter
 * triggers a redraw.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of an image or video message, drawn inside a rounded bubble; a video preview also
 * gets an inner drawable (the play mark) in its middle and a text (the length) at its foot.
 */
public class BubbleImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable inner;
    private String text;

    public BubbleImageView(Context context) {
        this(context, null);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // A 12 sp size, scaled through scaledDensity so it follows the user's font scale.
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setInnerDrawable(int resId) {
        // A resource id of 0 clears the drawable.
        inner = resId != 0 ? getContext().getResources().getDrawable(resId) : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 6 * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        // The clip path is rebuilt on every draw, so it follows size changes.
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (inner != null) {
            // Uses the drawable's own size, or a third of the view when it reports none, never
            // larger than the view; a 300-wide view and a drawable with no intrinsic width give a
            // 100-wide box at left 100.
            int w = Math.min(inner.getIntrinsicWidth() > 0 ? inner.getIntrinsicWidth() : getWidth() / 3, getWidth());
            int h = Math.min(inner.getIntrinsicHeight() > 0 ? inner.getIntrinsicHeight() : getHeight() / 3, getHeight());
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            inner.setBounds(left, top, left + w, top + h);
            inner.draw(canvas);
        }
        if (text != null && text.length() > 0) {
            // With right alignment this point is the right end of the text on its baseline, one
            // corner radius in from the right and bottom edges.
            canvas.drawText(text, getWidth() - radius, getHeight() - radius, textPaint);
        }
    }
}
