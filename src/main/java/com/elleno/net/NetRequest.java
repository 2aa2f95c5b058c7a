/*
 * A single HTTP request driven by NetClient.send, which calls onPrepare, then onConnect, then
 * onDone or onFail, or onError on an exception. One response object is filled as these hooks run:
 * onConnect stores the connection, and each outcome hook sets the status. A NetListener may claim
 * a done or failed outcome. Subclasses override onPrepare to repeat the loop over a queue.
 */
package com.elleno.net;

import com.elleno.util.DataUtil;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.HttpEntity;

public class NetRequest extends NetBaseReq {
    protected NetResponse response = new NetResponse(NetClient.REQ_NONE, null);

    public NetRequest(String method, String url) {
        super(method, url);
    }

    public NetRequest(String method, String url, Map<String, String> params) {
        super(method, url, params);
    }

    public NetRequest(String method, String url, HttpEntity body) {
        super(method, url, body);
    }

    public NetRequest(String method, String url, String[] params) {
        super(method, url, params);
    }

    public NetResponse getResponse() {
        return response;
    }

    public void setResponse(NetResponse response) {
        this.response = response;
    }

    public boolean onPrepare() { // may be overridden by subclasses
        // Each call uses up one count; with a counter of 1 the request is sent once and the next
        // call returns false, ending the loop. A null url stops the loop but still uses a count.
        boolean result = false;
        if (counter > 0) {
            counter--;
            if (url != null) result = true;
        }
        return result;
    }

    /**
     * Storing the connection is what lets the response read the body and lets onError disconnect
     * it; returning true would make send skip this round.
     */
    public boolean onConnect(HttpURLConnection conn) { // dup by user
        response.setConnection(conn);
        return false;
    }

    public boolean onDone(HttpURLConnection conn) { // may be overridden by subclasses
        response.setStatus(NetClient.REQ_DONE);
        // Returns the listener's answer, or false when there is no listener.
        return listener != null && listener.onComplete(response.getStatus());
    }

    public boolean onFail(HttpURLConnection conn) { // may be overridden by subclasses
        response.setStatus(NetClient.REQ_FAIL);
        // Unless a listener claims the failure, the body is drained (logged as text while
        // debugging) and the url with its status line is logged as a warning. The method returns
        // true in every case.
        if (listener == null || !listener.onComplete(response.getStatus())) {
            // consume data
            if (NetClient.DEBUG_NETWORK) {
                InputStream is = response.getInputStream();
                if (is != null) {
                    String text = DataUtil.readText(is);
                    if (LangUtil.hasLength(text)) {
                        NetClient.log.d("Consume: " + text, Logger.LEVEL_INFO);
                    }
                }
            } else {
                response.consume();
            }
            NetClient.log.d(conn.getURL() + " -> " + NetClient.getStatusLine(conn), Logger.LEVEL_WARN);
        }
        return true;
    }

    public void onError(Exception ex) { // may be overridden by subclasses
        response.setStatus(NetClient.REQ_ERROR);
        String u, s;
        // The connection is null when the exception came before onConnect, for example from a
        // malformed url; then the request url is logged and the class is shown as "shutdown".
        HttpURLConnection conn = response.getConnection();
        if (conn != null) {
            u = conn.getURL().toString();
        } else {
            u = url;
        }
        s = (conn != null ? conn.getClass().getSimpleName() : "shutdown");
        NetClient.log.d(String.format("%s -> [%s] %s", u, s, ex.toString()), Logger.LEVEL_ERROR);
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Blocks until the loop ends and returns the same response object, whose status reflects the
     * last round trip.
     */
    public NetResponse send() {
        NetClient.send(this);
        return response;
    }

    @Override
    public NetBaseRes getBaseRes() {
        return response;
    }

    @Override
    public NetBaseRes sendBaseReq() {
        return send();
    }
}
