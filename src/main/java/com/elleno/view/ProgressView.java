/*
 * Draws a circular progress ring made of a filled backing disc, a ring split into maxProgress
 * evenly spaced segments with the first progress of them recoloured, and an optional centred
 * percentage. The Paint and RectF are created on the first size change and reused by every onDraw,
 * which draws nothing until then. The setters only store values, and none of them requests a
 * redraw, so callers must invalidate the view themselves.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ProgressView extends View {
    public ProgressView(Context context) {
        super(context);
    }
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Created together with rect in onSizeChanged; a null paint tells onDraw that no size is known
     * yet.
     */
    private Paint paint;
    private RectF rect;
    private int roundBackground = 0xCCFFFFFF;
    private int roundColor = 0xCC222222;
    private int roundProgressColor = 0xCC1782D0;
    private int textColor = 0xFF222222;
    private float textSize = 25f;
    private float roundRadius = 50f;
    private float roundWidth = 25f;

    private int maxProgress = 100;
    private int progress = 0;
    private int displayStyle = 1;

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        if (paint == null) {
            paint = new Paint();
            // The text size is copied into the paint only here, when the paint is first created.
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            rect = new RectF();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) return;

        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        // Draw round background
        float radius = roundRadius > roundWidth ? roundRadius : centerX;
        // A roundRadius no larger than roundWidth falls back to half the view width. Half the
        // stroke is then removed so the stroke's outer edge lands on that radius; for example,
        // radius 50 and width 25 give a path radius of 37.5, with the stroke covering 25 to 50.
        radius -= roundWidth/2f;
        rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        float halfStoke = roundWidth/2f;
        paint.setColor(roundBackground);
        // The rect is grown by half a stroke so the backing disc reaches the ring's outer edge,
        // then shrunk back for the segments. The style here is FILL (the default at first, and
        // reset at the end of each draw), so the 360° arc fills a disc.
        rect.inset(-halfStoke, -halfStoke);
        canvas.drawArc(rect, 0f, 360f, false, paint);
        rect.inset(halfStoke, halfStoke);

        // Draw round block
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor);
        float startAngle = -90f;
        // Each of the maxProgress slots spans twice sweepAngle, and a segment fills only the first
        // half of its slot, leaving equal gaps. With maxProgress 100, each segment is 1.8° and
        // starts 3.6° after the previous one, beginning at -90°, the top of the circle.
        float sweepAngle = 360f/(2*maxProgress);

        for (int i = 0; i < maxProgress; i++) {
            canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
            startAngle = 2*sweepAngle*(i+1) - 90;
        }

        // Draw progress block
        paint.setColor(roundProgressColor);
        startAngle = -90f;

        // Progress segments reuse the same slot angles from the top, one per unit of progress, and
        // are painted over the grey ones.
        for (int i = 0; i < progress; i++) {
            canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
            startAngle = 2*sweepAngle*(i+1) - 90;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);

        // Draw percent text
        if (displayStyle > 0) {
            paint.setColor(textColor);
            // The value is truncated to an integer, so progress 1 of 3 shows 33%.
            int percent = (int) ((progress / (float) maxProgress) * 100f);
            float textWidth = paint.measureText(percent + "%");
            // Adding 0.35 of the text size to the centre moves the baseline down so the digits sit
            // roughly centred vertically.
            canvas.drawText(percent + "%", centerX - textWidth / 2f,
                    centerY + textSize * 0.35f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are never consumed, so they pass on to the parent.
        return false;
    }

    public void setRoundBackground(int color) {
        this.roundBackground = color;
    }
    public void setRoundColor(int color) {
        this.roundColor = color;
    }
    public void setRoundProgressColor(int color) {
        this.roundProgressColor = color;
    }
    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }
    public void setRoundRadius(float radius) {
        this.roundRadius = radius;
    }
    public void setRoundWidth(float width) {
        this.roundWidth = width;
    }
    public void setMaxProgress(int progress) {
        this.maxProgress = progress;
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }
    public void setDisplayStyle(int display) {
        this.displayStyle = display;
    }

    /* "DIP_" is density independent pixels based pixel size
     * Therefore need convert to physical pixel before use */
    public static final int DIP_TEXT_SIZE = 25;
    public static final int DIP_ROUND_RADIUS = 50;
    public static final int DIP_ROUND_WIDTH = 5;
}
