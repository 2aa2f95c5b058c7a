/* Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), a vendor sign-in/share/pay service with no served build: see openapi.WXAPIFactory. */
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;
}
