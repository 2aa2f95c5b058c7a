/* Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), a vendor sign-in/share/pay service with no served build: see openapi.WXAPIFactory. */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }
}
