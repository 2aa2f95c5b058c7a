/* Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), a vendor sign-in/share/pay service with no served build: see openapi.WXAPIFactory. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    /** the command type, as the response intent's _wxapi_command_type gives it back */
    public abstract int getType();
}
