/*
 * A one-layer LayerDrawable button skin with a pressed look. If the layer is a ColorDrawable,
 * pressing swaps its color between a normal and a pressed color, derived in initDarkenColor when
 * both are equal. For any other drawable, pressing puts a dimming LightingColorFilter on the whole
 * drawable and releasing clears it. Either change happens only while the state includes
 * state_enabled.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import com.elleno.util.AppUtil;

/**
 * 按钮一般皮肤
 *
 */
public class ButtonDrawable extends LayerDrawable {
    /**
     * @param color    定义颜色
     * @param darkened 暗化颜色，与定义颜色相同时自动暗化
     */
    public ButtonDrawable(int color, int darkened) {
        super(new Drawable[]{new ColorDrawable(color)});
        defaultColor = color;
        darkenColor = darkened;
        initDarkenColor();
    }

    /**
     * 如果是ColorDrawable，则自动暗化
     *
     * @param background 背景皮肤
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ButtonDrawable(Drawable background) {
        // For a non-color background both stored colors stay 0 and only the filter path is used.
        super(new Drawable[]{background});
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            defaultColor = color;
            darkenColor = color;
            initDarkenColor();
        }
    }

    /**
     * 自动暗化
     *
     * @param color 颜色
     */
    public ButtonDrawable(int color) {
        this(color, color);
    }

    /**
     * Multiplies each RGB channel by 0xcc/0xff, about 80 percent, and adds 1 to blue, dimming any
     * drawable.
     */
    private ColorFilter pressedFilter = new LightingColorFilter(0xffcccccc, 0x00000001);
    private int defaultColor;
    private int darkenColor;

    private void initDarkenColor() {
        if (darkenColor == defaultColor) { //key is same
            // A color with alpha 0 keeps its RGB and gains alpha 0x33; others go through
            // AppUtil.darkenColor, as in ButtonColor.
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
        // mutate keeps the color or filter change from reaching other drawables that share this
        // one's constant state.
        this.mutate();
        Drawable bg = getDrawable(0);
        // Layer 0 is read on each change, so the branch follows whatever drawable that layer holds
        // now.
        if (bg instanceof ColorDrawable) {
            if (enabled) {
                if (pressed) {
                    ((ColorDrawable) bg).setColor(darkenColor);
                } else {
                    ((ColorDrawable) bg).setColor(defaultColor);
                }
            }
        } else {
            // States without state_enabled leave any filter already set in place.
            if (enabled) {
                if (pressed) {
                    setColorFilter(pressedFilter);
                } else {
                    setColorFilter(null);
                }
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
        // Stored only; the visible color changes on the next state change.
        this.defaultColor = defaultColor;
    }

    public int getDarkenColor() {
        return darkenColor;
    }

    public void setDarkenColor(int darkenColor) {
        this.darkenColor = darkenColor;
    }
}
