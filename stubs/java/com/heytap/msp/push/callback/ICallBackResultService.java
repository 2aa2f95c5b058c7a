// Stand-in for the OPPO HeyTap push SDK (vendor aar, served by no registry): it hands a register id
// to the callback and delivers data messages to the app's message services as the SDK does.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId);

    void onUnRegister(int code);

    void onSetPushTime(int code, String result);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);
}
