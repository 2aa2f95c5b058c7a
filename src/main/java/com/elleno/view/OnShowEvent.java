package com.elleno.view;

import android.view.View;

/**
 * 当视图显示执行时
 */
public interface OnShowEvent {

    /**
     * 当视图的显示发生变化时执行回调方法
     * @param view 视图
     */
    public void onShow(View view);

}
