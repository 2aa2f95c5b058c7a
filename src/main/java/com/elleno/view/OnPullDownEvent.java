package com.elleno.view;

/**
 * 下拉刷新事件
 */
public interface OnPullDownEvent {

    /**
     * 是否应该被锁定不再检测下拉手势
     */
    public void onPullLock();

    /**
     * 当开始下拉手势时执行回调方法
     */
    public void onPullStart();

    /**
     * 当下拉手势中等待执行时执行回调方法
     */
    public void onPullWait();

    /**
     * 当开始执行一次下拉刷新
     */
    public void onPullOver(boolean force);

    /**
     * 当下拉时距离的移动变化
     * @param distance 当前的层距离与静止时的差
     */
    public void onPullMove(int distance);

    /**
     * 当下拉手势抬起执行回调方法
     */
    public void onPullEnd();

}
