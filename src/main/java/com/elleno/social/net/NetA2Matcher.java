package com.elleno.social.net;

/**
 * Mapped url plus the request headers, with the access-token pair placed first.
 */
public class NetA2Matcher {
    public String url;//full url without header
    public String[] headers;//x-header list
    public NetA2Matcher(String url, String[] headers) {
        this.url = url;
        this.headers = headers;
    }
}
