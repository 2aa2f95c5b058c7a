/*
 * Immutable holder of a request method and its parameter array; the one-argument constructor
 * leaves the parameters null.
 */
package com.elleno.net;

/**
 * 参数请求：请求方法加上名/值交替的参数数组（GET 时拼到地址上，POST/PUT 时作为表单）。
 */
public class NetReqParam {
    private String method;
    private String[] params;

    public NetReqParam(String method) {
        this(method, null);
    }

    public NetReqParam(String method, String[] params) {
        this.method = method;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public String[] getParams() {
        return params;
    }
}
