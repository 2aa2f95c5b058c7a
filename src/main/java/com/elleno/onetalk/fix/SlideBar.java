/*
 * Paints the 27 index labels in equal vertical cells and maps a touch to a cell index. choose
 * holds the highlighted index and is -1 while no finger is down. onTouchEvent updates it and calls
 * the listener only when the finger enters a different cell, then onDraw colours that cell.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical index bar of the letters A to Z and "#". Touching or dragging over it tells the
 * listener the letter under the finger; lifting the finger tells it once more with isTouch false.
 */
public class SlideBar extends View {
    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(boolean isTouch, String letter);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchLetterChangeListenner listener;
    /**
     * -1 means nothing is pressed; in that state the release callback is skipped.
     */
    private int choose = -1;

    public SlideBar(Context context) {
        this(context, null);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each label gets height/27 pixels. The text size is 80% of the cell or of the width,
        // whichever is smaller, so a label fits both ways.
        float cell = (float) getHeight() / LETTERS.length;
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.BLUE : Color.GRAY);
            // The baseline sits 80% down the cell: in a 540-pixel bar the cell is 20, so "B" is
            // drawn at baseline 36.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The index is the fraction of the height times 27, truncated: y 250 of 540 gives 12.5, so
        // 12, "M". It is clamped because a drag can leave the view above or below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != choose) {
                    choose = index;
                    if (listener != null) listener.onTouchLetterChange(true, LETTERS[index]);
                    invalidate();
                }
                // Returning true for the down event keeps the following move and up events coming
                // to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reports the last chosen letter again with isTouch false, then clears the
                // highlight.
                if (listener != null && choose >= 0) listener.onTouchLetterChange(false, LETTERS[choose]);
                choose = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
