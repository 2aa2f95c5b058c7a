/*
 * Sends one url after another from a FIFO queue, reusing a single response object. onPrepare does
 * not decrement the counter, so every queued url is tried while the counter stays positive. A
 * negative counter records why the loop stopped: -1 for an exception and -2 for a non-success HTTP
 * code; NetDownload adds -3 for a failed save.
 */
package com.elleno.net;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpEntity;

public class NetMultiple extends NetRequest {
    protected Queue<Object> queue = new LinkedList<Object>();
    public NetMultiple(String method) {
        // The url is null here because each url comes from the queue in onPrepare.
        super(method, (String)null);
    }

    public NetMultiple(String method, Map<String, String> params) {
        super(method, null, params);
    }

    public NetMultiple(String method, HttpEntity body) {
        super(method, null, body);
    }

    public NetMultiple(String method, String[] params) {
        super(method, null, params);
    }

    public boolean onPrepare() {
        // A non-positive counter or a non-String entry, including an empty queue returning null,
        // stops NetClient.send.
        if (counter <= 0) return false;
        Object obj = queue.poll();
        if (obj instanceof String) {
            response.reset();
            url = obj.toString();
        } else return false;
        return true;
    }

    public boolean onFail(HttpURLConnection conn) {
        // Any non-success response abandons the urls still queued; they stay in the queue until
        // clear is called.
        counter = -2; // has error, stop here
        return super.onFail(conn);
    }

    @Override
    public void onError(Exception ex) {
        counter = -1; // has error, stop here
        super.onError(ex);
    }

    @Override
    public Queue<Object> getQueue() {
        return queue;
    }

    public int length() {
        return queue.size();
    }

    @Override
    public NetBaseReq clear() {
        queue.clear();
        return this;
    }

    @Override
    public NetBaseReq offer(Object o) {
        // NetMultiple expects url strings and NetDownload expects NetReqFile entries; any other
        // entry ends the loop when it is reached.
        queue.offer(o); // add url or NetReqFile
        return this;
    }
}
