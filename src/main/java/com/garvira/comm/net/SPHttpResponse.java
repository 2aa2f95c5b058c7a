/*
 * A mutable record with public fields, filled in as a request proceeds. isOK judges only code: 204
 * passes and 304 fails.
 */
package com.garvira.comm.net;

import java.net.HttpURLConnection;

/** The state of one SPHttpClient request: its connection and the header values read from it. */
public class SPHttpResponse {
    public String url;
    public HttpURLConnection conn;
    public int code;
    public long lastModified;
    public long contentLength;
    public String charset;
    public String filename;

    /** A 2xx status (200 for a whole file, 206 for a range). */
    public boolean isOK() {
        return code >= 200 && code < 300;
    }
}
