/*
 * Holds shared constants and process-wide connection settings, and runs the send loop that drives
 * a NetRequest over HttpURLConnection. send repeatedly asks the request to prepare, builds the url
 * or body from its params, opens and configures a connection, and lets onConnect skip it. It then
 * writes any body and routes the response code to onDone or onFail. The loop ends when onPrepare
 * returns false, the url is null, or an exception is thrown, which goes to onError. So the request
 * object decides how many round trips happen: the counter in NetRequest, the queue in NetMultiple.
 */
package com.elleno.net;

import android.annotation.TargetApi;
import android.os.Build;

import com.elleno.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class NetClient {
    /**
     * AUXI_JSON shares 1 with AUXI_MULTIPLE, and AUXI_TEXT shares 2 with AUXI_DOWNLOAD. The first
     * pair picks the response format and the second the request kind, so they belong to different
     * parameters and must not be mixed.
     */
    public static final int AUXI_JSON = 1;
    public static final int AUXI_TEXT = 2;
    public static final int AUXI_DOWNLOAD = 2;
    public static final int AUXI_MULTIPLE = 1;

    public static final String TYPE_JSON = "application/json";
    public static final String TYPE_TEXT = "text/plain";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_OPTIONS = "OPTIONS";

    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_X_CODE = "x-result-code";
    public static final String HEADER_X_MESSAGE = "x-result-message";
    public static final String HEADER_ALLOW = "Allow";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    public static final String ENCODING_GZIP = "gzip";
    public static final String TEMPORARY_FILE_SUFFIX = ".tmp";

    /***
     * REQ_NONE: The request is not done yet.
     * REQ_DONE: The response code is 200, 204 or 206.
     * REQ_FAIL: The response code is any other.
     * REQ_ERROR: The request has thrown an exception.
     */
    public static final int REQ_ERROR = -1;
    public static final int REQ_DONE  = 1; // completed or done
    public static final int REQ_FAIL  = 2; // failed or fail
    public static final int REQ_NONE  = 0; // none

    public static final Logger log = new Logger("HTTP");

    /**
     * Mutable statics in milliseconds, read for each new connection, so changes affect every later
     * request in the process.
     */
    public static int CONNECTION_TIMEOUT = 3000;
    public static int SOCKET_TIMEOUT = 3000;
    public static boolean USE_CACHES = false;
    public static boolean DEBUG_NETWORK = false;

    public static void useCaches(boolean flag) {
        USE_CACHES = flag;
    }

    public static void debugNetwork(boolean flag) {
        DEBUG_NETWORK = flag;
    }

    /**
     * Non-positive values leave the current timeout unchanged.
     */
    public static void resetNetwork(int ct, int st) {
        if (ct > 0) CONNECTION_TIMEOUT = ct;
        if (st > 0) SOCKET_TIMEOUT = st;
    }

    /**
     * Gives "404 Not Found" style text; any exception, including a failed connect, gives "0
     * ERROR".
     */
    public static String getStatusLine(HttpURLConnection conn) {
        String str;
        try {
            str = String.valueOf(conn.getResponseCode());
            String tmp = conn.getResponseMessage();
            if (tmp != null) str += " " + tmp;
        } catch (Exception ex) { str = "0 ERROR"; }
        return str;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void send(NetRequest src) {
        try {while(true) {
            if (!src.onPrepare()) return;
            String url = src.getUrl();
            if (url == null) return;
            // An empty url skips this round, but onPrepare runs again, so the counter or queue
            // still advances.
            if (url.length() == 0) continue; // skip empty url
            // prepare body
            List<BasicNameValuePair> parameters = null;
            String[] params = src.getParams();
            if (params != null && params.length > 0) {
                parameters = new ArrayList<BasicNameValuePair>();
                // Params are read in pairs from index 1 in steps of 2. A trailing unpaired name is
                // dropped and null names are skipped; {"a","1","b"} yields only a=1.
                for (int i = 1; i< params.length; i+= 2) {
                    if (params[i-1] != null) parameters.add(new BasicNameValuePair(params[i-1], params[i]));
                }
            }
            String method = src.getMethod();
            HttpEntity body = null;
            if (METHOD_POST.equals(method) || METHOD_PUT.equals(method)) {
                body = src.getBody();
                if (body == null) {
                    if (parameters != null) {body = new UrlEncodedFormEntity(parameters, "UTF-8");}
                }
            } else if (parameters != null) {
                url += url.contains("?") ? "&" : "?";
                url += URLEncodedUtils.format(parameters, "UTF-8");
            }
            // create connection
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
            // write header
            String[] headers = src.getHeaders();
            if (headers != null) {
                for (int i = 1; i < headers.length; i += 2) {
                    if (headers[i - 1] != null) conn.setRequestProperty(headers[i - 1], headers[i]);
                }
            }
            // set properties
            conn.setRequestMethod(method); // GET, POST, PUT, DELETE, HEAD, OPTIONS
            conn.setUseCaches(USE_CACHES);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(SOCKET_TIMEOUT);
            // A true return abandons this connection before any I/O and starts the next round;
            // NetRequest's default stores the connection and returns false.
            if (src.onConnect(conn)) continue;
            if (DEBUG_NETWORK) {
                log.d(url, Logger.LEVEL_INFO);
            }
            // The entity's content type and encoding are set after the caller's headers, so they
            // replace any same-named header from src.
            if (body != null) { // for post, put
                conn.setDoOutput(true);
                Header hd = body.getContentType();
                if (hd != null) conn.setRequestProperty(hd.getName(), hd.getValue());
                hd = body.getContentEncoding();
                if (hd != null) conn.setRequestProperty(hd.getName(), hd.getValue());
                long le = body.getContentLength();
                // A known length uses fixed-length streaming; the long overload exists only from
                // API 19, so older devices cast to int. A negative, unknown length uses chunked
                // mode, where 0 asks for the default chunk size.
                if (le >= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        conn.setFixedLengthStreamingMode(le);
                    } else {
                        conn.setFixedLengthStreamingMode((int) le);
                    }
                } else {
                    conn.setChunkedStreamingMode(0);
                }
                body.writeTo(conn.getOutputStream());
            } else conn.connect();
            // read response
            int sc = conn.getResponseCode();
            if (DEBUG_NETWORK) {
                String re = conn.getHeaderField("Keep-Alive");
                // Debug output prefers the Keep-Alive header and falls back to the status line,
                // then adds method-specific details.
                if (re == null) re = getStatusLine(conn);
                if (METHOD_OPTIONS.equals(method)) {
                    String cl = conn.getHeaderField(HEADER_ALLOW);
                    if (cl != null) re += ", allow=" + cl;
                } else if (METHOD_HEAD.equals(method)) {
                    for (Map.Entry<String, List<String>> ent : conn.getHeaderFields().entrySet()) {
                        re += ", " + ent.getKey() + "=" + ent.getValue();
                    }
                } else {
                    String cl = conn.getHeaderField("Content-Length");
                    if (cl != null) {
                        re += ", length=" + cl;
                    } else {
                        re += ", transfer=chunked";
                    }
                }
                log.d("Response: " + re, Logger.LEVEL_INFO);
            }
            // Only 200, 204 and 206 count as done; every other code goes to onFail. The return
            // values of both hooks are ignored here.
            switch (sc) {
                case HttpURLConnection.HTTP_OK: // 200
                case HttpURLConnection.HTTP_NO_CONTENT: // 204
                case HttpURLConnection.HTTP_PARTIAL: // 206
                    src.onDone(conn); break;
                default: src.onFail(conn);
            }
        }} catch (Exception ex) { src.onError(ex); }
    }
}
