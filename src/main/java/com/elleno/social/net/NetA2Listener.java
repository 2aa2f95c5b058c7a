package com.elleno.social.net;

import com.elleno.net.NetBaseReq;
import com.elleno.net.NetListener;

/**
 * Hands a finished request to NetA2Mapper.retryIfFailed when the state is 2; other states never
 * trigger a retry.
 */
public class NetA2Listener extends NetA2Result implements NetListener {
    public NetA2Listener(NetBaseReq http, int failCount) {
        super(http, failCount);
    }

    @Override public boolean onComplete(int state) {
        if (state == 2) {
            return NetA2Mapper.retryIfFailed(this);
        }
        return false;
    }
}
