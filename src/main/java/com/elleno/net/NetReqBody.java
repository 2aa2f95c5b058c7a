/*
 * Immutable holder of a method, a body object and a content type; the two-argument constructor
 * leaves the content type null.
 */
package com.elleno.net;

/**
 * 带请求体的请求：方法、请求体（File、byte[] 或任意对象的文本）和可选的内容类型。
 */
public class NetReqBody {
    private String method;
    private Object body;
    private String contentType;

    public NetReqBody(String method, Object body) {
        this(method, body, null);
    }

    public NetReqBody(String method, Object body, String contentType) {
        this.method = method;
        this.body = body;
        this.contentType = contentType;
    }

    public String getMethod() {
        return method;
    }

    public Object getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }
}
