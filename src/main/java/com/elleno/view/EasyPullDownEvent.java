/*
 * Reports each stage of a pull-down gesture to a page script by calling the function named in
 * event with a numeric stage code, and makes the core drop its current touch on start and lock.
 */
package com.elleno.view;

/**
 * 操作 - 顶部下拉
 * */
public class EasyPullDownEvent implements OnPullDownEvent {

    public final static int EVENT_END = 0;
    public final static int EVENT_START = 1;
    public final static int EVENT_WAIT = 2;
    public final static int EVENT_OVER_UP = 3;
    public final static int EVENT_OVER_DOWN = 4;

    /* 基础组件 */
    private WebCoreView core;
    private String event;

    /**
     * 构造函数
     *
     * @param core * ( 基础组件 )
     * @param event * ( 脚本事件 )
     * */
    public EasyPullDownEvent(WebCoreView core, String event) {
        this.core = core;
        this.event = event;
    }

    @Override
    public void onPullStart() {
        // For an event of "onPull" this evaluates "onPull(1)"; each stage uses the same pattern
        // with its own code.
        core.evalJavascript(String.format("%s(%d)", event, EVENT_START));
        // Called after the script so the page learns of the pull before the core's touch handling
        // is reset.
        core.onBlurTouch();
    }

    @Override
    public void onPullMove(int distance) {
        // > 留空用于子类
    }

    @Override
    public void onPullOver(boolean isOver) {
        // True sends code 3 and false sends code 4, so the page can switch state as the pull
        // crosses its threshold.
        if (isOver) {
            core.evalJavascript(String.format("%s(%d)", event, EVENT_OVER_UP));
        } else {
            core.evalJavascript(String.format("%s(%d)", event, EVENT_OVER_DOWN));
        }
    }

    @Override
    public void onPullWait() {
        core.evalJavascript(String.format("%s(%d)", event, EVENT_WAIT));
    }

    @Override
    public void onPullEnd() {
        core.evalJavascript(String.format("%s(%d)", event, EVENT_END));
    }

    @Override
    public void onPullLock() {
        core.onBlurTouch();
    }

}
