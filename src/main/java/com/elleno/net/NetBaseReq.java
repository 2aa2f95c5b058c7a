/*
 * Base of the request types. It holds everything a send needs, with setters so any field can
 * change between sends, and leaves building the response and sending to subclasses. The queue
 * methods here do nothing and return null, 0 or the request itself, so callers can treat single
 * and multiple requests alike and chain offer and clear.
 */
package com.elleno.net;

import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpEntity;

/**
 * 网络请求基类
 *
 * 保存请求方法、地址、参数（名/值交替的数组）、请求头和请求体；counter 控制发送循环的次数，
 * 普通请求发送一次，重试时由监听器重新置为 1。
 */
public abstract class NetBaseReq {
    protected String method;
    protected String url;
    protected String[] params;
    protected String[] headers;
    protected HttpEntity body;
    protected NetListener listener;
    protected int counter = 1;

    public NetBaseReq(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * Flattens the map into name/value pairs in iteration order: {a=1, b=2} gives [a, 1, b, 2]. A
     * null map leaves params null, and an empty map gives an empty array.
     */
    public NetBaseReq(String method, String url, Map<String, String> params) {
        this(method, url);
        if (params != null) {
            String[] arr = new String[params.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> ent : params.entrySet()) {
                arr[i++] = ent.getKey();
                arr[i++] = ent.getValue();
            }
            this.params = arr;
        }
    }

    public NetBaseReq(String method, String url, HttpEntity body) {
        this(method, url);
        this.body = body;
    }

    /**
     * The array is kept as given, so it must already alternate names and values.
     */
    public NetBaseReq(String method, String url, String[] params) {
        this(method, url);
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public String[] getHeaders() {
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public HttpEntity getBody() {
        return body;
    }

    public void setBody(HttpEntity body) {
        this.body = body;
    }

    public NetListener getListener() {
        return listener;
    }

    public void setListener(NetListener listener) {
        this.listener = listener;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    // -- Multiple: a single request has no queue --------------------------

    public Queue<Object> getQueue() {
        return null;
    }

    public int length() {
        return 0;
    }

    public NetBaseReq clear() {
        return this;
    }

    public NetBaseReq offer(Object o) {
        return this;
    }

    public abstract NetBaseRes getBaseRes();

    public abstract NetBaseRes sendBaseReq();
}
