/*
 * Holds one process-wide Apache HttpClient and runs requests on it. getHttpClient builds the
 * client lazily under double-checked locking from createHttpParams and createClientManager, which
 * read the current timeouts, connection limit, user agent and trustAny flag at build time. The
 * reset and shutdown methods drop the client, so the next getHttpClient call rebuilds it with the
 * new settings. send drives a Net2Request through its callbacks: it asks for each URL, builds the
 * method object with params and headers, executes it and reports the outcome.
 */
package com.elleno.http;

import android.os.Build;

import com.elleno.net.NetClient;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 网络客户端（使用HttpClient实现）
 */
public class Net2Client
{
    /**
     * volatile so that the unlocked first read in getHttpClient sees a fully built client
     * published by another thread.
     */
    private static volatile HttpClient httpClient;
    public static boolean isTrustAny() { return trustAny; }
    /**
     * Only affects clients built afterwards; an existing client keeps its scheme registry until it
     * is shut down.
     */
    public static void setTrustAny(boolean enable)
    {
        trustAny = enable;
    }
    private static boolean trustAny = false;
    /**
     * Also picks the connection manager: a value above 1 gives a thread-safe pooled manager, and 1
     * gives a single-connection manager.
     */
    private static int MAX_CONNECTIONS = 1;
    /**
     * Timeouts come from NetClient at call time, so later changes reach a client only when it is
     * rebuilt or through updateNetwork. The same MAX_CONNECTIONS caps both per-route and total
     * connections, so with 4 all hosts together share at most 4 connections.
     */
    public static HttpParams createHttpParams()
    {
        HttpParams httpParams = new BasicHttpParams();
        ConnManagerParams.setTimeout(httpParams, NetClient.SOCKET_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, NetClient.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, NetClient.SOCKET_TIMEOUT);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(MAX_CONNECTIONS));
        ConnManagerParams.setMaxTotalConnections(httpParams, MAX_CONNECTIONS);

        // Expect-continue is off, so request bodies are sent without waiting for a 100 response;
        // stale checking tests pooled connections before they are reused.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        HttpConnectionParams.setLinger(httpParams, 0);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

        HttpClientParams.setRedirecting(httpParams, true);
        HttpProtocolParams.setUserAgent(httpParams, getUserAgent());

        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, SOCKET_BUFFER_LENGTH);
        return httpParams;
    }
    public static ClientConnectionManager createClientManager(HttpParams httpParams, boolean safe)
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));
        // The https scheme uses Net2SSLSocketFactory when trustAny is set, and the library's
        // default factory otherwise.
        schemeRegistry.register(new Scheme("https",
                trustAny ? new Net2SSLSocketFactory() : SSLSocketFactory.getSocketFactory(), HTTPS_PORT));
        return safe ? new ThreadSafeClientConnManager(httpParams, schemeRegistry) :
                new SingleClientConnManager(httpParams, schemeRegistry);
    }
    public static HttpClient createHttpClient(boolean safe)
    {
        HttpParams httpParams = createHttpParams();
        ClientConnectionManager clientManager = createClientManager(httpParams, safe);
        return new DefaultHttpClient(clientManager, httpParams);
    }
    public static HttpClient getHttpClient()
    {
        HttpClient client = httpClient;
        // The local copy is what gets returned, so a concurrent shutdownNetwork setting the field
        // to null cannot make this method return null after the check.
        if (client == null) { // First check (no locking)
            synchronized(doubleCheckLocking) {
                client = httpClient;
                if (client == null) { // Second check (with locking)
                    // Assigning to the local and the volatile field in one step publishes the
                    // client only after it is fully built.
                    httpClient = client = createHttpClient(MAX_CONNECTIONS > 1);
                }
            }
        }
        return client;
    }
    public static void releaseNetwork()
    {
        // Shutdown and the clearing of USER_AGENT run as a task handed to TaskDispatcher.join;
        // clearing it drops any value from setUserAgent, and getUserAgent rebuilds the default
        // string next time.
        if (httpClient != null) TaskDispatcher.join(new Runnable() {
            @Override
            public void run() {
                shutdownNetwork();
                USER_AGENT = null;
            }
        }, 0);
    }
    public static void shutdownNetwork()
    {
        if (httpClient != null) {
            // Rechecked inside the lock so that two callers cannot both shut down the same
            // manager; afterwards getHttpClient builds a fresh client.
            synchronized(doubleCheckLocking) {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }
            }
        }
    }
    public static void resetNetwork(int maxConnPerRoute, int connectionTimeout, int socketTimeout)
    {
        // A non-positive value keeps the current limit. The client is shut down so that the next
        // getHttpClient builds one with the new limit and timeouts.
        if (maxConnPerRoute > 0) MAX_CONNECTIONS = maxConnPerRoute;
        NetClient.resetNetwork(connectionTimeout, socketTimeout);
        if (httpClient != null) shutdownNetwork();
    }
    /**
     * Applies new timeouts to the live client without rebuilding it, each only when its argument
     * is positive; the values copied are NetClient's fields as they stand after resetNetwork.
     */
    public static void updateNetwork(int connectionTimeout, int socketTimeout)
    {
        NetClient.resetNetwork(connectionTimeout, socketTimeout);
        if (httpClient != null) {
            HttpParams httpParams = httpClient.getParams();
            if (connectionTimeout > 0) HttpConnectionParams.setConnectionTimeout(
                    httpParams, NetClient.CONNECTION_TIMEOUT);
            if (socketTimeout > 0) HttpConnectionParams.setSoTimeout(
                    httpParams, NetClient.SOCKET_TIMEOUT);
        }
    }
    public static void closeIdleConnections(int idleTimeout)
    {
        if (httpClient != null) {
            synchronized(doubleCheckLocking) {
                if (httpClient != null) {
                    // idleTimeout is in milliseconds; connections that have been idle longer than
                    // that are closed.
                    httpClient.getConnectionManager().closeIdleConnections(idleTimeout, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private final static int HTTP_PORT = 80;
    private final static int HTTPS_PORT = 443;
    private static String USER_AGENT = null;
    private final static int SOCKET_BUFFER_LENGTH = 8192;
    private static Object doubleCheckLocking = new Object();
    public static String getUserAgent()
    {
        // Built lazily from the device's Build fields, in the form "Apache/4.0 (Linux; Android
        // <release>; <model> Build/<id>)".
        if (USER_AGENT == null)
            USER_AGENT = "Apache/4.0 (Linux; Android " + Build.VERSION.RELEASE +
                    "; " + Build.MODEL + " Build/" + Build.ID + ")";
        return USER_AGENT;
    }
    public static void setUserAgent(String userAgent)
    {
        USER_AGENT = userAgent;
        // Only a live client needs updating; a client built later takes the value from
        // createHttpParams.
        if (httpClient != null) {
            HttpClient httpClient = getHttpClient();
            HttpProtocolParams.setUserAgent(httpClient.getParams(), USER_AGENT);
        }
    }
    public static String getClientStatus()
    {
        HttpClient client = httpClient;
        if (client == null) {
            return "shutdown";
        } else {
            ClientConnectionManager manager = client.getConnectionManager();
            if (manager instanceof ThreadSafeClientConnManager) {
                int count = ((ThreadSafeClientConnManager) manager).getConnectionsInPool();
                // For example, a pooled manager holding 3 connections reports "safe (3)".
                return "safe"+" ("+count+")";
            } else {
                return "single";
            }
        }
    }

    public static String getStatusLine(HttpResponse resp)
    {
        String status;
        StatusLine line = resp.getStatusLine();
        if (line != null) {
            // A 404 with reason "Not Found" gives "404 Not Found"; a missing reason gives just
            // "404", and a missing status line gives "0 ERROR".
            status = String.valueOf(line.getStatusCode());
            String msg = line.getReasonPhrase();
            if (msg != null) status += " " + msg;
        } else {
            status = "0 ERROR";
        }
        return status;
    }

    /**
     * Runs on the calling thread and blocks on each execute. Any exception, including one thrown
     * by a callback, ends the loop and is passed to req.onError.
     */
    public static void send(final Net2Request req)
    {
        try {
            HttpClient client = getHttpClient();
            while (req.onPrepare()) { String url = req.getUrl();
                // A null URL ends the whole loop; an empty one skips to the next onPrepare.
                if (url == null) return; if (url.length() == 0) continue;
                String[] qArr = req.getParams(); List<BasicNameValuePair> list = null;
                if (qArr != null && qArr.length > 0) { list = new ArrayList<BasicNameValuePair>();
                    // params is a flat name/value array read in pairs. A trailing unpaired name is
                    // ignored and a pair with a null name is skipped, so {"a","1","b"} sends only
                    // a=1.
                    for (int i = 1; i < qArr.length; i += 2) { if (qArr[i-1] != null)
                        list.add(new BasicNameValuePair(qArr[i-1], qArr[i]));
                    }
                }
                HttpUriRequest o; String method = req.getMethod();
                if ("POST".equals(method) || "PUT".equals(method)) {
                    if ("POST".equals(method)) o = new HttpPost(url);
                    else o = new HttpPut(url);
                    // An explicit body takes precedence; params are form-encoded into the body
                    // only when there is no body.
                    HttpEntity body = req.getBody(); if (body != null)
                         ((HttpEntityEnclosingRequestBase)o).setEntity(body);
                    else if (list != null) try {
                        UrlEncodedFormEntity enty = new UrlEncodedFormEntity(list, HTTP.UTF_8);
                        ((HttpEntityEnclosingRequestBase)o).setEntity(enty);
                    } catch (UnsupportedEncodingException e) {
                        req.onError(e); return; }
                } else {
                    // For the other methods params go into the query string, joined with & if the
                    // URL already has a query: "/x?a=1" plus b=2 gives "/x?a=1&b=2".
                    if (list != null) url += (url.contains("?") ? "&" : "?")
                            + URLEncodedUtils.format(list, HTTP.UTF_8);
                    // Any method not matched here, null included, is sent as HEAD.
                    if ("GET".equals(method)) o = new HttpGet(url);
                    else if ("DELETE".equals(method)) o = new HttpDelete(url);
                    else if ("OPTIONS".equals(method)) o = new HttpOptions(url);
                    else o = new HttpHead(url);
                }
                // Headers follow the same pairing rules as params; setHeader replaces an earlier
                // header of the same name instead of adding a second one.
                String[] hArr = req.getHeaders(); if (hArr != null) {
                    for (int i = 1; i < hArr.length; i += 2) { if (hArr[i-1] != null)
                        o.setHeader(hArr[i-1], hArr[i]);
                    }
                }
                // Set after the caller's headers, so it overrides any Accept-Encoding given there.
                o.setHeader("Accept-Encoding", "gzip");
                // When onConnect returns true, this request is not executed and the loop moves on
                // to the next onPrepare.
                if (req.onConnect(o)) continue; if (NetClient.DEBUG_NETWORK) NetClient.log.d(url,Logger.LEVEL_INFO);
                HttpResponse response = client.execute(o);
                // Debug logging only: reports the Keep-Alive header or the status line, plus Allow
                // for OPTIONS, every header for HEAD, or the body length or chunked transfer for
                // other methods.
                if (NetClient.DEBUG_NETWORK) { Header hd;
                    hd = response.getFirstHeader("Keep-Alive"); String reason;
                    if (hd != null) reason = hd.getValue();
                    else reason = getStatusLine(response);
                    if ("OPTIONS".equals(method)) { hd = response.getFirstHeader("Allow");
                        if (hd != null) reason += ", allow="+hd.getValue();
                    } else if ("HEAD".equals(method)) { for (Header h : response.getAllHeaders())
                        reason += ", " +h.getName()+ "=" +h.getValue();
                    } else { hd = response.getFirstHeader(HTTP.CONTENT_LEN);
                        if (hd != null) reason += ", len=" + hd.getValue(); //Content-Length
                        else reason += ", transfer=chunked";
                    }
                    NetClient.log.d("Response: "+reason, Logger.LEVEL_INFO);
                }
                // Only 200, 204 and 206 count as success; every other status goes to onFail.
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK: //200
                    case HttpStatus.SC_NO_CONTENT: //204
                    case HttpStatus.SC_PARTIAL_CONTENT: //206
                        req.onDone(response); break;
                    default: req.onFail(response); break;
                }
            }
        } catch (Exception ex) { req.onError(ex);
        }
    }
}
