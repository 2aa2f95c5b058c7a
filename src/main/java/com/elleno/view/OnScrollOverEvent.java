package com.elleno.view;

/**
 * 滑动边界监视事件
 */
public interface OnScrollOverEvent {

    /**
     * 当视图滑动到边界位置时执行回调方法
     *
     * @param point 边界位置
     * @param isStart 为滑动开始状态,否则为滑动结束状态
     */
    public void onScrollOver(ScrollOverPoint point, boolean isStart);

}
