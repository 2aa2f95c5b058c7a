/*
 * Builds a request on the Net2Auxi base by the same steps as NetA2Mapper.prepare: resolve the key
 * through NetA2Mapper.getA2Matcher, fill or strip a trailing '?', then attach a NetA2Listener so
 * REQ_FAIL reaches NetA2Mapper.retryIfFailed.
 */
package com.elleno.social.http;

import com.elleno.http.Net2Auxi;
import com.elleno.net.NetBaseReq;
import com.elleno.social.net.NetA2Listener;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.social.net.NetA2Matcher;

public class Net2A2Mapper extends Net2Auxi {
    @Override public NetBaseReq prepare(String url, Object[] params,
                                        Object content, String[] headers) {
        Object match = NetA2Mapper.getA2Matcher(url, headers);
        NetBaseReq http;
        if (match instanceof NetA2Matcher) {
            String[] hs;
            NetA2Matcher mr = (NetA2Matcher)match;
            url = mr.url;
            // A mapped URL ending in '?' takes its query from a String[] of key/value pairs, which
            // are then dropped so super.prepare does not get them again; otherwise only the '?' is
            // removed.
            if (url.charAt(url.length() - 1) == '?') {//e.g. /abc/efg?
                if (params instanceof String[]) {
                    url = NetA2Mapper.formatUrl(url, (String[])params);
                    params = null;
                } else {//e.g. /abc/efg?p1={}&p2=...
                    url = url.substring(0, url.length() - 1);
                }
            }
            // The matcher's headers already hold the access token pair in front of the caller's
            // headers.
            hs = mr.headers;
            http = super.prepare(url, params, content, hs);
            http.setListener(new NetA2Listener(http, 0));
        } else if (match instanceof String)  {
            url = (String)match;
            if (url.charAt(url.length() - 1) == '?') {//e.g. /abc/efg?
                if (params instanceof String[]) {
                    url = NetA2Mapper.formatUrl(url, (String[])params);
                    params = null;
                } else {//e.g. /abc/efg?p1={}&p2=...
                    url = url.substring(0, url.length() - 1);
                }
            }
            http = super.prepare(url, params, content, headers);
            http.setListener(new NetA2Listener(http, 0));
        } else {
            http = null;
        }
        return http;
    }
}
