/*
 * Pairs a request with its resend count; retryIfFailed reads failCount and raises it after setting
 * up a resend.
 */
package com.elleno.social.net;

import com.elleno.net.NetBaseReq;

public class NetA2Result {
    public NetBaseReq http;
    public int failCount;
    public NetA2Result(NetBaseReq http, int failCount) {
        this.http = http;
        this.failCount = failCount;
    }
}
