/*
 * Wraps an HttpURLConnection as the outcome of a request, giving access to its status code,
 * headers, body stream and the x-result-code and x-result-message headers. The inherited status
 * field tells whether the request finished, and the result-header readers touch the connection
 * only when it equals NetClient.REQ_DONE. abort disconnects at most once, and reset clears status,
 * connection and the abort flag so the object can be reused.
 */
package com.elleno.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * 网络应答类
 *
 * 继承自 NetBaseRes ，把底层网络的 HttpURLConnection 作为内部的 connection 。
 */
public class NetResponse extends NetBaseRes {
    private HttpURLConnection connection;
    /**
     * Set only by abort and cleared only by reset; it makes repeated abort calls harmless.
     */
    private boolean aborted;

    public NetResponse(int status, HttpURLConnection connection) {
        super(status);
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void reset() {
        this.status = 0;
        this.connection = null;
        this.aborted = false;
    }

    @Override
    public Object getLink() {
        return connection != null ? connection.getURL() : null;
    }

    @Override
    public boolean isAborted() {
        return this.aborted;
    }

    @Override
    public void abort() {
        // A second call returns here, so the connection is disconnected at most once.
        if (this.aborted) return;
        this.aborted = true;
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    @Override
    public void consume() {
        // Closes whichever stream getInputStream picks (the error stream for codes of 400 or
        // more); failures are only logged.
        try {
            InputStream is = getInputStream();
            if (is != null) is.close();
        } catch (Exception ex) {
            NetClient.log.d("consume error", ex);
        }
    }

    public int getStatusCode() {
        if (connection != null) {
            // Returns -1 both when there is no connection and when reading the code throws.
            try {
                return connection.getResponseCode();
            } catch (Exception ex) {
                NetClient.log.d("status code error", ex);
            }
        }
        return -1;
    }

    public String getHeaderValue(String name) {
        return connection != null ? connection.getHeaderField(name) : null;
    }

    public String[] getHeaderGroup(String name) {
        if (connection != null) {
            // Collects every value of a repeated header into an array; null when the connection,
            // the header map or that header is absent.
            Map<String, List<String>> heads = connection.getHeaderFields();
            if (heads != null) {
                List<String> list = heads.get(name);
                if (list != null) return list.toArray(new String[list.size()]);
            }
        }
        return null;
    }

    public boolean hasResultHeader() {
        return connection != null && status == NetClient.REQ_DONE && connection.getHeaderField("x-result-code") != null;
    }

    public int getResultCode() {
        // For a finished request with a header value of "7" this gives 7; a missing or non-numeric
        // header gives 0, and an unfinished request gives -1.
        return connection != null && status == NetClient.REQ_DONE ?
                connection.getHeaderFieldInt("x-result-code", 0) : -1;
    }

    public String getResultMessage() {
        return connection != null && status == NetClient.REQ_DONE ?
                connection.getHeaderField("x-result-message") : null;
    }

    public InputStream getInputStream() {
        if (connection != null) {
            try {
                int code = connection.getResponseCode();
                // HttpURLConnection.getInputStream throws for 4xx/5xx replies, so a 404, for
                // example, reads from getErrorStream, which can itself be null.
                return code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            } catch (Exception ex) {
                NetClient.log.d("get inputstream error", ex);
            }
        }
        return null;
    }

}
