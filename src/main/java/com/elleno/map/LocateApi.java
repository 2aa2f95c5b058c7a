package com.elleno.map;

import android.content.Context;

import com.elleno.util.JsonModal;

/**
 * Common front for the two location back ends chosen by LocateClient.
 */
public interface LocateApi {

    /**
     * 定位回调接口
     */
    public interface LocationListener {
        /**
         * 定位完成后调用的回调函数
         *
         * @param location  定位结果
         * @param errorCode 错误码，0表示无错误
         * @param errorInfo 错误信息
         * @param locTime   定位时间戳
         */
        void onLocationChanged(JsonModal location, int errorCode, String errorInfo, long locTime);
    }

    void start(Context context, LocationListener listener,
               boolean needAddress, boolean allAttrs, long timeout, boolean gpsFirst);

    /**
     * Restarts a locate with the settings from the full start call, so that call must come first.
     */
    void start();

    void close();
}
