package com.elleno.view;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * 事件 - 确认自定义框的事件
 * */
public class EasyCustomView {

    /* 待确认的自定义框 */
    public View view;
    /**
     * Pairs the custom view from WebChromeClient with the callback to notify when it goes away.
     */
    public WebChromeClient.CustomViewCallback callback;

    /**
     * 构造函数
     *
     * @param view * ( 待确认的自定义框 )
     * @param callback * ( 状态回调 )
     * */
    public EasyCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        this.view = view;
        this.callback = callback;
    }

}
