package com.elleno.social.net;

import com.elleno.net.NetBaseReq;
import com.elleno.net.NetClient;
import com.elleno.net.NetListener;

/**
 * Hands a finished request to NetA2Mapper.retryIfFailed when the state is REQ_FAIL; other states never
 * trigger a retry.
 */
public class NetA2Listener extends NetA2Result implements NetListener {
    public NetA2Listener(NetBaseReq http, int failCount) {
        super(http, failCount);
    }

    @Override public boolean onComplete(int state) {
        if (state == NetClient.REQ_FAIL) {
            return NetA2Mapper.retryIfFailed(this);
        }
        return false;
    }
}
