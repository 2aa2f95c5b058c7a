/*
 * Factory for the HttpClient-based request objects: plain requests become Net2Request, and
 * multi-part or download jobs are chosen by a type code.
 */
package com.elleno.http;

import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseSim;
import com.elleno.net.NetClient;

/**
 * 使用HttpClient实现的网络辅助类
 */
public class Net2Auxi extends NetBaseSim
{
    @Override
    public NetBaseReq newRequest(String method, String url)
    {
        return new Net2Request(method, url);
    }

    @Override
    public NetBaseReq newMultiple(String method, int type)
    {
        Net2Multiple req = null;
        // Any type other than AUXI_MULTIPLE or AUXI_DOWNLOAD leaves req null, so null is returned.
        switch (type)
        {
            case NetClient.AUXI_MULTIPLE: req = new Net2Multiple(method);
                break;
            case NetClient.AUXI_DOWNLOAD: req = new Net2Download(method);
                break;
        }
        return req;
    }
}
