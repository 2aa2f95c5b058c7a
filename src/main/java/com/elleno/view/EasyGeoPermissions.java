package com.elleno.view;

import android.webkit.GeolocationPermissions;

/**
 * 事件 - 地理位置访问权限确认的事件
 * */
public class EasyGeoPermissions {

    /* 待确认的位置权限相关 */
    public String origin;
    /**
     * The prompt WebView raised for origin is answered through this callback.
     */
    public GeolocationPermissions.Callback callback;

    /**
     * 构造函数
     *
     * @param origin * ( 待确认的来源 )
     * @param callback * ( 状态回调 )
     * */
    public EasyGeoPermissions(String origin, GeolocationPermissions.Callback callback) {
        this.origin = origin;
        this.callback = callback;
    }

}
