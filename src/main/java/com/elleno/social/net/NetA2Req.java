/*
 * A plain mutable holder. The one-argument constructor sets only the url and leaves scope null, so
 * such a request goes without a token.
 */
package com.elleno.social.net;

/**
 * 命名接口的映射结果：完整地址和认证范围（scope 为 null 时不需要登录令牌）。
 */
public class NetA2Req {
    private String url;
    private String scope;

    public NetA2Req() {
    }

    public NetA2Req(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
