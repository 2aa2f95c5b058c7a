/*
 * An ImageView that is always clickable and paints PRESS_COLOR over its drawn content while
 * pressed.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按下时加一层半透明遮罩的图片按钮（不占用 alpha 和颜色滤镜，调用方可自行设置）。
 */
public class PressImageView extends ImageView {
    public static int PRESS_COLOR = 0x33000000;

    public PressImageView(Context context) {
        super(context);
        setClickable(true);
    }

    public PressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public PressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A redraw is forced on every state change, because onDraw reads the pressed state and
        // would otherwise keep a stale overlay.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The colour is drawn after super, so it covers the image; PRESS_COLOR is a static field
        // shared by every instance.
        if (isPressed()) canvas.drawColor(PRESS_COLOR);
    }
}
