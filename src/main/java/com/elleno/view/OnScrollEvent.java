package com.elleno.view;

/**
 * 滑动滚屏监视事件
 */
public interface OnScrollEvent {

    /**
     * 当视图的滑动状态发生变化时执行回调方法
     */
    public void onScrollChanged(int left, int top, int right, int bottom);

}
