/*
 * Paints PressImageView.PRESS_COLOR over the finished text while the view is pressed. The
 * constructors make the view clickable so touches set the pressed state, and a repaint on each
 * state change makes the overlay appear and vanish with the touch.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 按下时加一层半透明遮罩的文字按钮（不占用 alpha 和背景，调用方可自行设置）。
 */
public class PressTextView extends TextView {
    public PressTextView(Context context) {
        super(context);
        // A TextView that is not clickable does not enter the pressed state when touched, so
        // isPressed would stay false.
        setClickable(true);
    }

    public PressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public PressTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw so the colour lies over the text.
        if (isPressed()) canvas.drawColor(PressImageView.PRESS_COLOR);
    }
}
