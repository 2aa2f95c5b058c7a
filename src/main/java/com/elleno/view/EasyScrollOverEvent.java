/*
 * Evaluates a page script function when a scroll crosses a marked point, filtered by flag.
 */
package com.elleno.view;

/**
 * 滑动事件
 * */
public class EasyScrollOverEvent implements OnScrollOverEvent {

    private WebCoreView core;
    private String event;
    private int flag;

    /**
     * 构造函数
     *
     * @param core * ( 基础组件 )
     * @param event * ( 滑动完成事件 )
     * @param flag * ( 触发条件标识 )
     * */
    public EasyScrollOverEvent(WebCoreView core, String event, int flag) {
        this.core = core;
        this.event = event;
        this.flag = flag;
    }

    @Override
    public void onScrollOver(ScrollOverPoint point, boolean isOverTop) {
        // flag为0时总是触发，大于0仅越过时触发，小于0仅未越过时触发
        boolean boo = (flag == 0) ? true : (isOverTop ? (flag >= 0) : (flag <= 0));
        if (boo) {
            // With event "onOver", tag "a" and isOverTop true this evaluates "onOver('a',true)";
            // the tag is inserted inside single quotes as is.
            core.evalJavascript(String.format("%s('%s',%b)", event, point.getTag(), isOverTop));
        }
    }

}
