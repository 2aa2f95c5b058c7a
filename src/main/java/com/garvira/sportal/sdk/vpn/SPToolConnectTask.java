/*
 * As a Runnable, it splits "host:port" at the last colon, tries a TCP connect with a 3000 ms
 * limit, and reports the result. The AtomicInteger is shared by all tasks of one batch. Each task
 * decrements it whatever the outcome, so the callback that sees a count of 0 is the last one of
 * the batch.
 */
package com.garvira.sportal.sdk.vpn;

import com.garvira.comm.entry.SPMessageCallbackEx;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One probe of SPVPNTool.probeConnectivity: a direct TCP connect to "ip:port". The callback gets
 * code 0 (reached) or -1 (not reached), the address, and how many probes of the batch are still
 * running (the shared counter after this one).
 */
public class SPToolConnectTask implements Runnable {
    public static final int TIMEOUT = 3000;

    private final AtomicInteger mLeft;
    private final String mNetAddr;
    private final SPMessageCallbackEx mCallback;

    public SPToolConnectTask(AtomicInteger left, String netaddr, SPMessageCallbackEx callback) {
        mLeft = left;
        mNetAddr = netaddr;
        mCallback = callback;
    }

    @Override
    public void run() {
        int code = -1;
        try {
            // Any failure leaves code at -1: a missing colon (substring to -1 throws), a port that
            // is not a number, a timeout or a refusal.
            int colon = mNetAddr.lastIndexOf(':');
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(mNetAddr.substring(0, colon),
                    Integer.parseInt(mNetAddr.substring(colon + 1).trim())), TIMEOUT);
            socket.close();
            code = 0;
        } catch (Exception e) {
        }
        int left = mLeft.decrementAndGet();
        if (mCallback != null) {
            mCallback.onMessageCallback(code, mNetAddr, left);
        }
    }
}
