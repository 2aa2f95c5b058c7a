/*
 * Factory for NetBaseSim: plain requests become NetRequest, and the mt code picks NetMultiple or
 * NetDownload, returning null for any other code.
 */
package com.elleno.net;

public class NetAuxi extends NetBaseSim {
    @Override
    public NetBaseReq newRequest(String method, String url) {
        return new NetRequest(method, url);
    }

    @Override
    public NetBaseReq newMultiple(String method, int mt) {
        switch (mt) {
            case NetClient.AUXI_MULTIPLE: return new NetMultiple(method);
            case NetClient.AUXI_DOWNLOAD: return new NetDownload(method);
            default: return null;
        }
    }
}
