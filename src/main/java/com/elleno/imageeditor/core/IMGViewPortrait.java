/*
 * Defines the geometry that a sticker view exposes: position, scale, rotation, pivot and size.
 * Sticker code reads and changes a view through this contract. The x and y values are relative to
 * the parent layout, not to the screen.
 */
package com.elleno.imageeditor.core;

public interface IMGViewPortrait {

    /**
     * @return 视图在其父布局坐标系中的 x 坐标
     * <p>注意！！该坐标基于父布局坐标系，若要获取视图在屏幕中的绝对坐标，
     * 需自行调用该方法 {@link android.view.View#getLocationOnScreen(int[])}
     */
    public float getX();

    /**
     * 设置视图在其父布局坐标系中的 x 坐标
     */
    public void setX(float x);

    public float getY();

    public void setY(float y);

    public float getScale();

    public void setScale(float scale);

    public void addScale(float scale);

    public float getRotation();

    public void setRotation(float rotation);

    public float getScaleX();

    public void setScaleX(float scaleX);

    public float getScaleY();

    public void setScaleY(float scaleY);

    public float getPivotX();

    public float getPivotY();

    public int getWidth();

    public int getHeight();
}
