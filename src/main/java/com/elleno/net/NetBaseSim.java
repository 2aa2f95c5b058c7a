/*
 * Builds and sends HTTP requests through the factory methods a subclass supplies, and offers
 * shortcuts that return a result code, text or JSON, or fill a container the caller passes in.
 * prepare is the shared first step: it formats the url, picks the method and the params or body
 * from the runtime type of ps, and attaches headers. The req* methods then call sendBaseReq and
 * turn the response into a value with wrapContent. When prepare returns null, the shortcuts report
 * REQ_ERROR, null or false without sending anything.
 */
package com.elleno.net;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.io.File;
import java.io.OutputStream;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NetBaseSim {
    public NetBaseSim () { }

    public abstract NetBaseReq newRequest(String method, String url);

    public abstract NetBaseReq newMultiple(String method, int type);

    /**
     * Worked example: key "/user/%d" with format {7} becomes "/user/7". A null or String[] ps
     * gives a GET whose params are name/value pairs. A NetReqParam brings its own method and
     * params. Any other ps becomes the request body.
     */
    public NetBaseReq prepare(String key, Object[] format, Object ps, String[] headers) { // null, String[] for get; NetReqParam for params; NetReqBody, File, byte[] or any other as body
        if (format != null) key = String.format(key, format);
        NetBaseReq req;
        if (ps == null || ps instanceof String[] || ps instanceof NetReqParam) {
            String method;
            if (ps instanceof NetReqParam) {
                NetReqParam hp = (NetReqParam) ps;
                method = hp.getMethod();
                req = newRequest(method, key);
                req.setParams(hp.getParams());
            } else {
                method = NetClient.METHOD_GET;
                req = newRequest(method, key);
                // When ps is null, null params are passed, so the GET carries no query parameters.
                req.setParams((String[]) ps);
            }
        } else { // request with body
            String contentType, method;
            // A NetReqBody supplies the method, the content type and the real body. That body
            // replaces ps so the same type checks below apply to it. A bare body defaults to POST
            // with no content type.
            if (ps instanceof NetReqBody) {
                NetReqBody hb = (NetReqBody) ps;
                method = hb.getMethod();
                contentType = hb.getContentType();
                ps = hb.getBody();
            } else {
                method = NetClient.METHOD_POST;
                contentType = null;
            }
            if (ps instanceof File) {
                FileEntity ent = new FileEntity((File) ps, contentType);
                req = newRequest(method, key);
                req.setBody(ent);
            } else if (ps instanceof byte[]) {
                ByteArrayEntity ent = new ByteArrayEntity((byte[]) ps);
                ent.setContentType(contentType);
                req = newRequest(method, key);
                req.setBody(ent);
            } else try { // any other
                // A null inner body, possible through NetReqBody, is sent as empty text.
                String text = (ps != null ? ps.toString() : "");
                StringEntity ent;
                // Content type choice: an explicit type always wins. Otherwise text that
                // LangUtil.hasJson accepts is labelled application/json with UTF-8, and everything
                // else is labelled text/plain with UTF-8.
                if (contentType != null) { // user have specify the content type
                    ent = new StringEntity(text, "UTF-8");
                    ent.setContentType(contentType);
                } else if (LangUtil.hasJson(text)) {
                    ent = new StringEntity(text, "UTF-8");
                    ent.setContentType(NetClient.TYPE_JSON + "; charset=UTF-8");
                } else {
                    ent = new StringEntity(text, "UTF-8");
                    ent.setContentType(NetClient.TYPE_TEXT + "; charset=UTF-8");
                }
                req = newRequest(method, key);
                req.setBody(ent);
            } catch (Exception ex) {
                return null;
            }
        }
        // Headers are set on every branch. They are a flat name/value array, read in pairs by
        // NetClient.send.
        req.setHeaders(headers);
        return req;
    }

    /**
     * Returns the request after it has been sent, or null if prepare failed; the response is
     * reached through getBaseRes.
     */
    public NetBaseReq request(String key, Object[] format, Object ps, String[] headers) {
        NetBaseReq http = prepare(key, format, ps, headers);
        if (http != null) http.sendBaseReq();
        return http;
    }

    public boolean writeTo(String key, Object[] format, Object ps, String[] headers, OutputStream os) {
        NetBaseReq http = request(key, format, ps, headers);
        // False either when prepare fails or when the response's own writeTo refuses, for example
        // when the status is not REQ_DONE.
        return (http != null ? http.getBaseRes().writeTo(os) : false);
    }

    public boolean writeTo(String key, Object[] format, Object ps, String[] headers, File file) {
        NetBaseReq http = request(key, format, ps, headers);
        return (http != null ? http.getBaseRes().writeTo(file) : false);
    }

    public boolean writeTo(String key, Object[] format, Object ps, String[] headers, String file) {
        NetBaseReq http = request(key, format, ps, headers);
        return (http != null ? http.getBaseRes().writeTo(new File(file)) : false);
    }

    /**
     * Any type other than AUXI_JSON gets text/plain, so AUXI_TEXT gives {"Accept", "text/plain"}.
     */
    public String[] fillHeaders(int type) { // AUXI_TEXT or AUXI_JSON
        return new String[]{NetClient.HEADER_ACCEPT, (type == NetClient.AUXI_JSON ? NetClient.TYPE_JSON : NetClient.TYPE_TEXT)};
    }

    /**
     * An empty body is treated like a missing one: with "" the text result is null. With AUXI_JSON
     * the text is parsed, so "[1]" becomes whatever LangUtil.text2Json returns for it; other types
     * return the raw string.
     */
    public Object wrapContent(NetBaseRes resp, int type) {
        String s = resp.readText();
        Object o = s;
        if (o != null && s.length() == 0) {
            s = null;
            o = null;
        }
        if (type == NetClient.AUXI_JSON) o = LangUtil.text2Json(s);
        return o;
    }

    /**
     * Returns REQ_ERROR when prepare fails. Otherwise it returns the response's own result code
     * and then consumes the body, so nothing else may read this response afterwards.
     */
    public int reqCode(String key, Object[] format, Object ps, String[] headers) { // return result code
        int code = NetClient.REQ_ERROR;
        NetBaseReq http = prepare(key, format, ps, headers);
        if (http != null) {
            NetBaseRes resp = http.sendBaseReq();
            code = resp.getResultCode();
            resp.consume();
        }
        return code;
    }

    public int reqCode(String key, Object[] format, Object ps, int type) {
        String[] headers = fillHeaders(type);
        return reqCode(key, format, ps, headers);
    }

    public int reqData(String key, Object[] format, Object ps, String[] headers, Object result) { // result wrap the response body
        int resultCode;
        NetBaseReq http = prepare(key, format, ps, headers);
        if (http != null) {
            NetBaseRes resp = http.sendBaseReq();
            // The body is parsed as JSON when result is a JsonModal, JSONObject or JSONArray, and
            // kept as text otherwise. A JsonModal is swapped for its generic form so LangUtil.join
            // merges into the structure it wraps.
            int type = (result instanceof JsonModal || result instanceof JSONObject || result instanceof JSONArray ? NetClient.AUXI_JSON : NetClient.AUXI_TEXT);
            if (result instanceof JsonModal) result = ((JsonModal) result).toGeneric();
            Object data = wrapContent(resp, type);
            if (data != null) {
                // Parsed data goes only into a JSONObject, JSONArray or StringBuilder. A result of
                // any other type receives nothing, yet the result code is still returned.
                if (result instanceof JSONObject || result instanceof JSONArray) {
                    LangUtil.join(result, data);
                } else if (result instanceof StringBuilder) {
                    ((StringBuilder) result).append(data);
                }
            }
            resultCode = resp.getResultCode();
        } else {
            resultCode = NetClient.REQ_ERROR;
        }
        return resultCode;
    }

    /**
     * Here type sets both the Accept header and the parsing. The result is used as given, so it
     * must already be a JSONObject, JSONArray or StringBuilder to receive data.
     */
    public int reqData(String key, Object[] format, Object ps, int type, Object result) {
        String[] headers = fillHeaders(type);
        NetBaseReq http = prepare(key, format, ps, headers);
        int resultCode;
        if (http != null) {
            NetBaseRes resp = http.sendBaseReq();
            Object data = wrapContent(resp, type);
            if (data != null) {
                if (result instanceof JSONObject || result instanceof JSONArray) {
                    LangUtil.join(result, data);
                } else if (result instanceof StringBuilder) {
                    ((StringBuilder) result).append(data);
                }
            }
            resultCode = resp.getResultCode();
        } else {
            resultCode = NetClient.REQ_ERROR;
        }
        return resultCode;
    }

    /**
     * Infers the type from the container and unwraps a JsonModal first. Unsupported containers
     * return REQ_ERROR before any request is sent.
     */
    public int reqData(String key, Object[] format, Object ps, Object result) {
        int type;
        if (result instanceof JsonModal || result instanceof JSONObject || result instanceof JSONArray) {
            type = NetClient.AUXI_JSON;
            if (result instanceof JsonModal) result = ((JsonModal) result).toGeneric();
        } else if (result instanceof StringBuilder) {
            type = NetClient.AUXI_TEXT;
        } else {
            return NetClient.REQ_ERROR;
        }
        return reqData(key, format, ps, type, result);
    }

    public String reqText(String key, Object[] format, Object ps, String[] headers) {
        String str;
        NetBaseReq http = prepare(key, format, ps, headers);
        if (http != null) {
            NetBaseRes resp = http.sendBaseReq();
            // Null when prepare fails, when the status is not REQ_DONE, or when the body is empty.
            str = (String)wrapContent(resp, NetClient.AUXI_TEXT);
        } else {
            str = null;
        }
        return str;
    }

    public String reqText(String key, Object[] format, Object ps) {
        String[] headers = fillHeaders(NetClient.AUXI_TEXT);
        return reqText(key, format, ps, headers);
    }

    public Object reqObject(String key, Object[] format, Object ps, String[] headers) {
        Object data;
        NetBaseReq http = prepare(key, format, ps, headers);
        if (http != null) {
            NetBaseRes resp = http.sendBaseReq();
            // Always parsed as JSON, whatever headers the caller passed.
            data = wrapContent(resp, NetClient.AUXI_JSON);
        } else {
            data = null;
        }
        return data;
    }

    public Object reqObject(String key, Object[] format, Object ps) {
        String[] headers = fillHeaders(NetClient.AUXI_JSON);
        return reqObject(key, format, ps, headers);
    }

    public JSONObject reqJSONObject(String key, Object[] format, Object ps) {
        Object ob = reqObject(key, format, ps);
        // A JSONArray, or null, yields null.
        if (ob instanceof JSONObject) ob = (JSONObject)ob;
        else ob = null;
        return (JSONObject)ob;
    }

    public JSONArray reqJSONArray(String key, Object[] format, Object ps) {
        Object ob = reqObject(key, format, ps);
        if (ob instanceof JSONArray) ob = (JSONArray)ob;
        else ob = null;
        return (JSONArray)ob;
    }

    public JsonModal reqModal(String key, Object[] format, Object ps, String[] headers) {
        Object ob = reqObject(key, format, ps, headers);
        // Wraps an object or an array; null when nothing was parsed.
        return (ob != null ? new JsonModal(ob) : null);
    }

    public JsonModal reqModal(String key, Object[] format, Object ps) {
        String[] headers = fillHeaders(NetClient.AUXI_JSON);
        return reqModal(key, format, ps, headers);
    }
}
