/*
 * Single-method callback that receives a layout, a quick view, its RelativeLayout params and one
 * JsonModal item.
 */
package com.elleno.view;

import android.widget.RelativeLayout;

import com.elleno.util.JsonModal;

/**
 * 列表内快速呈现视图的外观绘制事件接口
 */
public interface QuickRender {
    void onRender(BaseLayout mLayout, WebQuickView mView, RelativeLayout.LayoutParams mParams, JsonModal mItem);
}
