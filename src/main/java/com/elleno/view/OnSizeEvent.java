package com.elleno.view;

/**
 * 大小变化触发事件
 */
public interface OnSizeEvent {

    /**
     * 当视图大小发生变化时执行回调方法
     *
     * @param w     当前宽
     * @param h     当前高
     * @param oldw  原始宽
     * @param oldh  原始高
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh);

}
