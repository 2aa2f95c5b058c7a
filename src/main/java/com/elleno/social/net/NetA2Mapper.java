/*
 * Turns short request keys into real URLs plus access-token headers before a request is built, and
 * decides after a failure whether it is resent. prepare takes getA2Matcher's answer, a plain URL
 * String or a NetA2Matcher with headers, fills or strips a trailing '?', and attaches a
 * NetA2Listener starting at failCount 0. On REQ_FAIL that listener calls retryIfFailed, which
 * reads x-a2-code on 412 and 429 responses and may log out, renew the token, or add captcha
 * headers. Both resend paths require failCount below 1 and raise it, so a request is resent at
 * most once.
 */
package com.elleno.social.net;

import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetAuxi;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;
import com.elleno.social.CommonUtil;
import com.elleno.social.Setting;
import com.elleno.social.TokenUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class NetA2Mapper extends NetAuxi {
    /**
     * Request header for the access token; getA2Matcher puts its name and value as the first two
     * header entries, and retryIfFailed relies on that position.
     */
    public static final String HEADER_A2_TOKEN = "x-access-token";
    /**
     * Response header whose integer value picks the branch taken in retryIfFailed for 412 and 429
     * answers.
     */
    public static final String HEADER_A2_CODE = "x-a2-code";
    public static final String HEADER_A2_REASON = "x-a2-reason";

    /**
     * Captcha headers, prepended as id then code when a 429 with code 14 is retried.
     */
    public static final String HEADER_CAPTCHA_CODE = "x-captcha";
    public static final String HEADER_CAPTCHA_ID = "x-captcha-id";

    public static final String ERROR_MAINTAIN = "登录已失效，请重新登录";
    public static final String ERROR_NO_PERM = "权限不足，请联系管理员";
    public static final String ERROR_INVALID = "登录已失效，请重新登录";
    public static final String ERROR_FREQUENCY = "访问太频繁，请稍后再试";

    /**
     * Returns null when getA2Matcher finds no mapping, no setting or no usable token, so callers
     * must handle a null request.
     */
    @Override public NetBaseReq prepare(String url, Object[] params, Object content, String[] headers) {
        Object match = getA2Matcher(url, headers);
        NetBaseReq http;
        if (match instanceof NetA2Matcher) {
            String[] hs;
            NetA2Matcher mr = (NetA2Matcher)match;
            url = mr.url;
            // Example: mapped "/abc/efg?" with String[] {"p1", "a b"} becomes "/abc/efg?p1=a+b"
            // and params becomes null; an Object[] of the same values leaves the URL as "/abc/efg"
            // and passes params on.
            if (url.charAt(url.length() - 1) == '?') {//e.g. /abc/efg?
                if (params instanceof String[]) {
                    url = formatUrl(url, (String[])params);
                    params = null;
                } else {//e.g. /abc/efg?p1={}&p2=...
                    url = url.substring(0, url.length() - 1);
                }
            }
            hs = mr.headers;
            http = super.prepare(url, params, content, hs);
            http.setListener(new NetA2Listener(http, 0));
        } else if (match instanceof String)  {
            url = (String)match;
            if (url.charAt(url.length() - 1) == '?') {//e.g. /abc/efg?
                if (params instanceof String[]) {
                    url = formatUrl(url, (String[])params);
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

    /**
     * Pairs even-index keys with the following odd-index values and appends them form-encoded in
     * UTF-8; a null key skips its pair and a trailing key without a value is ignored. Example:
     * {"a","1",null,"x","b"} gives baseUrl + "a=1", and an empty array leaves baseUrl unchanged.
     */
    public static String formatUrl(String baseUrl, String[] params) {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        for (int i = 1; i < params.length; i += 2) {
            if (params[i - 1] != null)
                pairs.add(new BasicNameValuePair(params[i - 1], params[i]));
        }
        String query = URLEncodedUtils.format(pairs, "UTF-8");
        return baseUrl + query;
    }

    /**
     * URL encode a value of a query key/value pairs.
     * @see Uri#encode
     *
     * @param url the url to encode.
     * @return the encoded url.
     */
    public static String encodeUrl(String url) {
        return Uri.encode(url);
    }

    /**
     * URL decode a value of a query key/value pairs.
     * @see Uri#decode
     *
     * @param url the url to decode.
     * @return the decoded url.
     */
    public static String decodeUrl(String url) {
        return Uri.decode(url);
    }

    /**
     * URL translate by mapping, decrease the length of URL.
     * if url cannot be translated, check the token arrived.
     *
     * @param url raw url
     * @return url is matched only when the user is login.
     */
    public static Object getA2Matcher(String url, String[] headers) {
        if (url.matches(".+://.+"))
            return url;

        Object match;
        Setting info = (Setting)CoreActivity.MAIN_SETTING;
        if (info == null) {
            match = null;
        } else {
            // The key is looked up in the mapped requests held by the main Setting; an unknown key
            // yields null and an error log.
            NetA2Req rec = info.getA2Req(url);
            if (rec == null) {
                match = null;
                NetClient.log.d("request not mapped: " + url, Logger.LEVEL_ERROR);
            } else {
                url = rec.getUrl();
                // user login needed when a scope is set
                if (rec.getScope() == null) {
                    match = url;
                } else {
                    NetA2Token tk = info.getA2Token();
                    if (tk == null) {
                        match = null;
                        CommonUtil.toast(ERROR_INVALID);
                        NetClient.log.d("access token lost", Logger.LEVEL_ERROR);
                    } else {
                        // A result of 0 means the token is usable and gets a header; -1 yields
                        // null without a toast, and any other value yields null with the
                        // invalid-login toast.
                        int rr = TokenUtil.checkToken(CoreActivity.getActivity(-1), info.getAid(),
                                info.getUid(), info.getRegStatus(), tk);
                        if (rr == 0) {
                            String[] hs;
                            // The token pair goes first so retryIfFailed can find it at index 0
                            // and overwrite the value at index 1; with headers {"a","b"} the
                            // result is {x-access-token, token, "a", "b"}.
                            String[] ts = new String[]{HEADER_A2_TOKEN, tk.getAccessToken()};
                            if (headers != null) {
                                hs = new String[headers.length + ts.length];
                                System.arraycopy(ts, 0, hs, 0, ts.length);
                                System.arraycopy(headers, 0, hs, ts.length, headers.length);
                            } else {
                                hs = ts;
                            }
                            match = new NetA2Matcher(url, hs);
                        } else if (rr == -1) {
                            match = null;
                        } else {
                            match = null;
                            CommonUtil.toast(ERROR_INVALID);
                            NetClient.log.d("access token invalid", Logger.LEVEL_ERROR);
                        }
                    }
                }
            }
        }
        return match;
    }

    /**
     * Returns true when a 412 or 429 response carries x-a2-code, whether or not a resend was set
     * up; any other status, or a missing code header, returns false. A resend is set up by
     * resetting the response, setting the request counter to 1 and raising failCount.
     */
    public static boolean retryIfFailed(NetA2Result result) {
        NetBaseRes resp = result.http.getBaseRes();
        int sc = resp.getStatusCode();
        if (sc == 412) {//PRECONDITION_FAILED
            String rv = resp.getHeaderValue(HEADER_A2_CODE);
            if (rv != null) {
                // The body, trimmed, is kept as the error text only when not blank; otherwise it
                // is null.
                InputStream in = resp.getInputStream();//a2 error desc
                String text;
                if (in != null) {
                    text = DataUtil.readText(in);
                    if (text != null) {
                        text = text.trim();
                        if (text.length() == 0)
                            text = null;
                    }
                } else {
                    text = null;
                }

                // A code header that is not an integer makes parseInt throw NumberFormatException.
                int a2 = Integer.parseInt(rv);
                if (a2 == 2 ) {//非法，需要重新登录
                    String rs = resp.getHeaderValue(HEADER_A2_REASON);
                    // Reason "1" logs out with 1 and no text; any other reason logs out with 0 and
                    // the server text.
                    if ("1".equals(rs)) {
                        CommonUtil.toast(ERROR_INVALID);
                        NetClient.log.d(String.format("%s -> [%s] token cannot used",
                                resp.getLink(), a2), Logger.LEVEL_WARN);
                        Setting info = (Setting)CoreActivity.MAIN_SETTING;
                        info.logout(1);
                    } else {
                        // 服务器维护，需要重新登录
                        CommonUtil.toast(ERROR_MAINTAIN);
                        NetClient.log.d(String.format("%s -> [%s] server maintaining (%s)",
                                resp.getLink(), a2, text), Logger.LEVEL_WARN);
                        // Text mentioning "token" is not passed to logout, which then gets null.
                        if (text != null && text.contains("token"))
                            text = null;
                        Setting info = (Setting)CoreActivity.MAIN_SETTING;
                        info.logout(0, text);
                    }
                    return true;
                } else if (a2 == 3) {//权限不足
                    CommonUtil.toast(ERROR_NO_PERM);
                    NetClient.log.d(String.format("%s -> [%s] token no permission",
                            resp.getLink(), a2), Logger.LEVEL_WARN);
                    return true;
                } else {//未授权
                    NetClient.log.d(String.format("%s -> [%s] token invalid",
                            resp.getLink(), a2), Logger.LEVEL_WARN);
                    Setting info = (Setting)CoreActivity.MAIN_SETTING;
                    NetA2Token tk = info.getA2Token();
                    String[] headers = result.http.getHeaders();
                    // Renewal needs a stored token, request headers whose first entry is the
                    // access token name as getA2Matcher builds them, and no earlier retry;
                    // otherwise the invalid-login toast is shown.
                    if (tk != null && headers != null && headers[0].equals(HEADER_A2_TOKEN) && result.failCount < 1) {
                        // Code 1 zeroes the access token expiry and any other code zeroes the
                        // refresh token expiry, before checkToken is called again.
                        if (a2 == 1) {//access过期
                            tk.setAccessTokenExpires(0);
                        } else {//refresh过期
                            tk.setRefreshTokenExpires(0);
                        }
                        int rr = TokenUtil.checkToken(CoreActivity.getActivity(-1), info.getAid(),
                                info.getUid(), info.getRegStatus(), tk);
                        if (rr == 0) {
                            // The new token is written into the array returned by getHeaders;
                            // unlike the captcha path, setHeaders is not called.
                            headers[1] = tk.getAccessToken();
                            resp.reset();
                            result.http.setCounter(1);
                            result.failCount += 1;
                        } else if (rr != -1) {
                            CommonUtil.toast(ERROR_INVALID);
                            NetClient.log.d("access token invalid", Logger.LEVEL_ERROR);
                        }
                    } else {
                        CommonUtil.toast(ERROR_INVALID);
                        NetClient.log.d("access token lost", Logger.LEVEL_ERROR);
                    }
                    return true;
                }
            }
        } else if (sc == 429) {//TOO_MANY_REQUESTS
            String rv = resp.getHeaderValue(HEADER_A2_CODE);
            if (rv != null) {
                // The body is read as raw captcha bytes and is kept only when it is non-empty and
                // an x-captcha-id header is present.
                InputStream in = resp.getInputStream();//captcha data
                byte[] text;
                String id;
                if (in != null) {
                    text = DataUtil.readFrom(in);
                    id = resp.getHeaderValue(HEADER_CAPTCHA_ID);
                    if (text != null && (text.length == 0 || id == null)) {
                        text = null;
                    }
                } else {
                    text = null;
                    id = null;
                }

                int a2 = Integer.parseInt(rv);
                if (a2 == 14) {//需要输入验证码
                    NetClient.log.d(String.format("%s -> [%s] frequency",
                            resp.getLink(), a2), Logger.LEVEL_WARN);
                    if (result.failCount < 1) {
                        Setting info = (Setting)CoreActivity.MAIN_SETTING;
                        // forbid receives the captcha bytes, possibly null, and returns a string
                        // or null; null skips the resend and falls through to the frequency toast.
                        String capi = info.forbid(text);
                        NetClient.log.d(String.format("%s -> captcha: %s",
                                resp.getLink(), capi), Logger.LEVEL_WARN);
                        if (capi != null) {
                            resp.reset();
                            result.http.setCounter(1);
                            // A two-line answer such as "k7\n1234" sets id "k7" and code "1234";
                            // any other shape keeps the whole string as the code, and the response
                            // link becomes the id when no header id was read.
                            String[] chs = capi.split("\n");
                            if (chs.length == 2) {
                                id = chs[0];
                                capi = chs[1];
                            } else if (id == null) {
                                id = String.valueOf(resp.getLink());
                            }
                            String[] ths = new String[]{HEADER_CAPTCHA_ID, id,
                                    HEADER_CAPTCHA_CODE, capi};
                            String[] hs = result.http.getHeaders();
                            if (hs != null) {
                                // A header array that already starts with the captcha id is taken
                                // as holding the four captcha entries first and is overwritten in
                                // place; any other array gets them prepended.
                                if (hs[0].equals(HEADER_CAPTCHA_ID)) {
                                    System.arraycopy(ths, 0, hs, 0, ths.length);
                                } else {
                                    String[] hss = new String[hs.length + ths.length];
                                    System.arraycopy(ths, 0, hss, 0, ths.length);
                                    System.arraycopy(hs, 0, hss, ths.length, hs.length);
                                    hs = hss;
                                }
                            } else {
                                hs = ths;
                            }
                            result.http.setHeaders(hs);
                            result.failCount += 1;
                            return true;
                        }
                    }
                } else {//禁止访问
                    NetClient.log.d(String.format("%s -> [%s] forbidden",
                            resp.getLink(), a2), Logger.LEVEL_WARN);
                }
                // Reached for code 14 after an earlier retry or with a null answer from forbid,
                // and for every other code; the request is still reported as handled.
                CommonUtil.toast(ERROR_FREQUENCY);
                return true;
            }
        }
        return false;
    }
}
