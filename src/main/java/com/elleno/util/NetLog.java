/*
 * Uploads log records over HTTP from a background thread: producers call offer() to queue text,
 * and run() takes each record, truncates it to maxSize when a limit is set, and POSTs it as a form
 * field named data to the configured URL. Posting goes through an Apache HttpClient, or through
 * HttpURLConnection via sendByNet() when useNet is set; run() reads useNet only once, when it
 * begins. close() marks the queue closed, wakes the worker and waits briefly, and run() then sends
 * what is still queued. An exception during posting ends the worker and discards the queue.
 */
package com.elleno.util;

import android.os.Build;

import com.elleno.http.Net2Client;
import com.elleno.net.NetClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class NetLog implements Runnable {

    public NetLog(String url) {
        this.url = url;
        this.queue = new LinkedBlockingQueue<>();
    }

    private String url;
    private LinkedBlockingQueue<String> queue;

    /**
     * Once set, offer() refuses records and take() stops blocking.
     */
    private boolean isClose;
    /**
     * Set when run() begins and cleared when it ends; close() joins it only while it is set.
     */
    private Thread thread;

    private int maxSize;
    private boolean useNet;

    @Override
    public void run() {
        this.thread = Thread.currentThread();
        List<BasicNameValuePair> params = null;
        // A null client selects the sendByNet() path for every record.
        HttpClient client = useNet ? null : Net2Client.createHttpClient(false);
        HttpPost post = new HttpPost(url);
        post.setHeader("Accept", "application/json");
        try {
            for (; ; ) {
                String data = take();
                if (data == null) break;
                // close() queues an empty string to wake a blocked take(); when nothing is left
                // behind it, the loop ends instead of posting it.
                if (isClose && queue.isEmpty()) break;
                if (maxSize > 0 && data.length() > maxSize) {
                    Logger.t("NetLog", String.format("large data %d > %d", data.length(), maxSize), Logger.LEVEL_WARN);
                    // Keeps the first maxSize - 9 characters, then ... and the last 6, for exactly
                    // maxSize; with maxSize 10 a 25-character record becomes 1 + 3 + 6 characters,
                    // and setMaxSize()'s floor of 10 keeps the head at least 1 character.
                    data = data.substring(0, maxSize - "[OMITTED]".length()) + "..." + data.substring(data.length() - 6);
                }
                if (params == null) {
                    params = new LinkedList<>();
                } else {
                    params.clear();
                }
                params.add(new BasicNameValuePair("data", data));
                post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                if (client != null) {
                    HttpResponse response = client.execute(post);
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Consuming the body releases the connection so the client can reuse it
                        // for the next post.
                        entity.consumeContent();
                    }
                } else {
                    NetLog.sendByNet(new URL(url), "POST",
                            new UrlEncodedFormEntity(params, HTTP.UTF_8));
                }
            }
        } catch (Exception e) {
            // net=false keeps this report out of the network queue.
            Logger.t("NetLog", "net log stoped", e, false);
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            queue.clear();
            // A null queue makes later offer() calls return false, which makes Logger drop its
            // reference.
            queue = null;
            thread = null;
        }
    }

    // returns the response code
    public static int sendByNet(URL url, String method, HttpEntity ent) throws Exception {
        // Copies the entity's content type and encoding headers, streams with a fixed length when
        // the length is known and chunked otherwise, and returns the status code without reading
        // the body.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);
        con.setUseCaches(NetClient.USE_CACHES);
        con.setConnectTimeout(NetClient.CONNECTION_TIMEOUT);
        con.setReadTimeout(NetClient.SOCKET_TIMEOUT);
        if (ent != null) {
            con.setDoOutput(true);
            Header header = ent.getContentType();
            if (header != null) {
                con.setRequestProperty(header.getName(), header.getValue());
            }
            header = ent.getContentEncoding();
            if (header != null) {
                con.setRequestProperty(header.getName(), header.getValue());
            }
            long length = ent.getContentLength();
            if (length >= 0) {
                // The long overload of setFixedLengthStreamingMode exists from API 19; earlier
                // versions take an int.
                if (Build.VERSION.SDK_INT >= 19) {
                    con.setFixedLengthStreamingMode(length);
                } else {
                    con.setFixedLengthStreamingMode((int) length);
                }
            } else {
                // 0 requests the default chunk size.
                con.setChunkedStreamingMode(0);
            }
            ent.writeTo(con.getOutputStream());
        } else {
            con.connect();
        }
        return con.getResponseCode();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        if (maxSize > 0) {
            // Values from 1 to 9 are raised to 10; 0 or a negative value leaves the current limit,
            // which is 0 (no truncation) unless a positive size was set before.
            this.maxSize = Math.max(maxSize, 10);
        }
    }

    public boolean isUseNet() {
        return useNet;
    }

    public void setUseNet(boolean useNet) {
        this.useNet = useNet;
    }

    public boolean offer(String data) {
        if (!isClose && queue != null) {
            queue.offer(data);
            return true;
        } else {
            return false;
        }
    }

    private String take() throws Exception {
        // After close, poll() returns null on an empty queue instead of blocking, which ends
        // run().
        return isClose ? queue.poll() : queue.take();
    }

    public void close() {
        isClose = true;
        if (queue != null) {
            // Wakes a worker blocked in take().
            queue.offer("");
        }
        if (thread != null) {
            try {
                // Waits at most 3 s, so a slow upload may still be running when close() returns.
                thread.join(3000);
            } catch (Exception e) {
                Logger.t("NetLog", "thread join error", e, false);
            }
        }
    }
}
