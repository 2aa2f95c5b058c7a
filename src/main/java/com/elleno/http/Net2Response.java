/*
 * Wraps an HttpClient request and its response to meet the NetBaseRes contract. Header accessors
 * read the response only while it is set, and the result code and message also need status
 * REQ_DONE. The body stream is opened once, wrapped for gzip when the entity says so, and cached
 * in content so that consume and later reads share it; setResponse and reset drop that cache.
 */
package com.elleno.http;

import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 网络应答类（HttpClient 实现）
 *
 * 保存发出的请求和收到的应答；请求头里声明了 Accept-Encoding: gzip，所以压缩的应答体在读取时解压。
 */
public class Net2Response extends NetBaseRes {
    private HttpUriRequest request;
    private HttpResponse response;
    private InputStream content;
    /**
     * Set by abort; reset clears it so the object can serve another request.
     */
    private boolean aborted;

    public Net2Response(int status, HttpUriRequest request, HttpResponse response) {
        super(status);
        this.request = request;
        this.response = response;
    }

    public HttpUriRequest getRequest() {
        return request;
    }

    public void setRequest(HttpUriRequest request) {
        this.request = request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
        // The cached stream belongs to the old response, so it is dropped with it.
        this.content = null;
    }

    @Override
    public void reset() {
        // Returns to a blank state for reuse: status 0, all references null, not aborted.
        this.status = 0;
        this.request = null;
        this.response = null;
        this.content = null;
        this.aborted = false;
    }

    @Override
    public Object getLink() {
        return request != null ? request.getURI() : null;
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    @Override
    public void abort() {
        // Guarded so a second abort does not call request.abort again; with a null request, the
        // response is still marked aborted.
        if (aborted) return;
        aborted = true;
        if (request != null) request.abort();
    }

    @Override
    public void consume() {
        try {
            // Goes through getInputStream so the gzip wrapper and the cached stream are reused,
            // and closes it to end the body read.
            InputStream is = getInputStream();
            if (is != null) is.close();
        } catch (Exception ex) {
            // Errors are only logged at debug level; consume never throws.
            NetClient.log.d("consume error", ex);
        }
    }

    @Override
    public int getStatusCode() {
        // -1 when there is no response or no status line.
        return response != null && response.getStatusLine() != null ?
                response.getStatusLine().getStatusCode() : -1;
    }

    @Override
    public String getHeaderValue(String name) {
        if (response == null) return null;
        // Only the first header of that name; getHeaderGroup returns all of them.
        Header hd = response.getFirstHeader(name);
        return hd != null ? hd.getValue() : null;
    }

    @Override
    public String[] getHeaderGroup(String name) {
        if (response == null) return null;
        Header[] hs = response.getHeaders(name);
        // No matching headers gives null, not an empty array.
        if (hs == null || hs.length == 0) return null;
        String[] arr = new String[hs.length];
        for (int i = 0; i < hs.length; i++) arr[i] = hs[i].getValue();
        return arr;
    }

    @Override
    public boolean hasResultHeader() {
        // True only for a completed request whose response carries the HEADER_X_CODE header.
        return response != null && status == NetClient.REQ_DONE && response.getFirstHeader(NetClient.HEADER_X_CODE) != null;
    }

    @Override
    public int getResultCode() {
        // -1 means no response or an unfinished request.
        if (response == null || status != NetClient.REQ_DONE) return -1;
        String val = getHeaderValue(NetClient.HEADER_X_CODE);
        // A missing header and unparsable text both give 0; a value of " 12 " is trimmed and gives
        // 12.
        if (val == null) return 0;
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    @Override
    public String getResultMessage() {
        return response != null && status == NetClient.REQ_DONE ? getHeaderValue(NetClient.HEADER_X_MESSAGE) : null;
    }

    @Override
    public InputStream getInputStream() {
        // Returns the cached stream, so repeated calls do not reopen the entity.
        if (content != null) return content;
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null) try {
                InputStream is = entity.getContent();
                Header enc = entity.getContentEncoding();
                // Wrapped only when the entity's Content-Encoding matches ENCODING_GZIP, ignoring
                // case; other encodings pass through unchanged.
                if (is != null && enc != null && NetClient.ENCODING_GZIP.equalsIgnoreCase(enc.getValue())) {
                    is = new GZIPInputStream(is);
                }
                // If the entity gave no stream, content stays null and the entity is asked again
                // on the next call.
                content = is;
                return is;
            } catch (Exception ex) {
                // A failure, including a bad gzip header thrown by GZIPInputStream's constructor,
                // is logged and the method returns null.
                NetClient.log.d("get inputstream error", ex);
            }
        }
        return null;
    }
}
