/* Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), a vendor sign-in/share/pay service with no served build: see openapi.WXAPIFactory. */
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
