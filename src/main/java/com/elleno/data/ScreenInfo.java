/*
 * Mutable holder of the screen's width and height in pixels, its density in dpi and its density
 * scale factor, with plain accessors and no logic beyond JsonClass.
 */
package com.elleno.data;

import com.elleno.util.JsonClass;

/**
 * 屏幕信息（注册设备和页面 getDev 使用）
 */
public class ScreenInfo extends JsonClass {
    private int widthPixels;
    private int heightPixels;
    private int densityDpi;
    /**
     * The scale as a float, separate from densityDpi; both are 0 until set.
     */
    private float density;

    public int getWidthPixels() {
        return widthPixels;
    }

    public void setWidthPixels(int widthPixels) {
        this.widthPixels = widthPixels;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

    public void setHeightPixels(int heightPixels) {
        this.heightPixels = heightPixels;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }
}
