/*
 * A ColorDrawable background that swaps between a normal and a pressed color as view state
 * changes. The constructors store both colors and, when they are equal, initDarkenColor derives
 * the pressed one. onStateChange then shows the pressed color only while the state is both enabled
 * and pressed.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import com.elleno.util.AppUtil;

/**
 * 按钮点击的颜色
 *
 */
public class ButtonColor extends ColorDrawable {
    /**
     * 透明颜色
     */
    public ButtonColor() {
        // Both colors 0 are equal, so the pressed color becomes 0x33000000, a translucent black.
        this(0, 0);
    }

    /**
     * 自动暗化
     *
     * @param color 颜色
     */
    public ButtonColor(int color) {
        this(color, color);
    }

    /**
     * @param color    定义颜色
     * @param darkened 暗化颜色，与定义颜色相同时自动暗化
     */
    public ButtonColor(int color, int darkened) {
        super(color);
        defaultColor = color;
        darkenColor = darkened;
        initDarkenColor();
    }


    private int defaultColor;
    private int darkenColor;

    private void initDarkenColor() {
        if (darkenColor == defaultColor) { //key is same
            // A color with alpha 0 keeps its RGB and gains alpha 0x33 instead of being darkened,
            // e.g. 0x00ff0000 becomes 0x33ff0000; other colors go through AppUtil.darkenColor.
            if ((defaultColor & 0xff000000) == 0) {
                darkenColor = defaultColor | 0x33000000;
            } else {
                darkenColor = AppUtil.darkenColor(defaultColor);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        this.mutate();
        // Without state_enabled the current color is left as it is, so a drawable disabled while
        // pressed keeps the pressed color.
        if (enabled) {
            if (pressed) {
                setColor(darkenColor);
            } else {
                setColor(defaultColor);
            }
        }
        invalidateSelf();
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        // Setters only store values; they do not rederive the other color or repaint until the
        // next state change.
        this.defaultColor = defaultColor;
    }

    public int getDarkenColor() {
        return darkenColor;
    }

    public void setDarkenColor(int darkenColor) {
        this.darkenColor = darkenColor;
    }
}
