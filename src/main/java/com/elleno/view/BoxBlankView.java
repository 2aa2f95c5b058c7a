/*
 * Draws up to two optional cascade layers over a plain view's normal drawing. onSizeChanged hands
 * this view to each attached CascadeCanvas and CascadeStyle through init, and onDraw paints the
 * canvas layer and then the style layer after the base drawing.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 附加样式的空白视图类
 *
 */
public class BoxBlankView extends View {
    private CascadeCanvas cascadeCanvas;
    private CascadeStyle cascadeStyle;

    public BoxBlankView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BoxBlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxBlankView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Setters do not call init, so a layer attached after sizing is only initialised on the
        // next size change.
        if (cascadeCanvas != null) cascadeCanvas.init(this);
        if (cascadeStyle != null) cascadeStyle.init(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cascadeCanvas != null) cascadeCanvas.draw(canvas);
        // Style is drawn last, so it sits over the canvas layer.
        if (cascadeStyle != null) cascadeStyle.draw(canvas);
    }

    public CascadeCanvas getCascadeCanvas() {
        return cascadeCanvas;
    }

    public void setCascadeCanvas(CascadeCanvas cascadeCanvas) {
        this.cascadeCanvas = cascadeCanvas;
    }

    public CascadeStyle getCascadeStyle() {
        return cascadeStyle;
    }

    public void setCascadeStyle(CascadeStyle cascadeStyle) {
        this.cascadeStyle = cascadeStyle;
    }
}
