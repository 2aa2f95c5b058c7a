/*
 * Downloads queued files: each queue entry must be a NetReqFile naming a url and a target file. A
 * successful response is saved to that file, and a failed save stops the rest of the queue.
 */
package com.elleno.net;

import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.HttpEntity;

public class NetDownload extends NetMultiple {
    protected NetReqFile reqFile;

    public NetDownload(String method, HttpEntity body) {
        super(method, body);
    }

    public NetDownload(String method, Map<String, String> params) {
        super(method, params);
    }

    public NetDownload(String method, String[] params) {
        super(method, params);
    }

    public NetDownload(String method) {
        super(method);
    }

    @Override
    public boolean onPrepare() {
        // The counter is not decremented here; the queue drains until an entry is not a NetReqFile
        // or lacks a url or file, which ends the whole batch.
        if (counter <= 0) return false;
        Object obj = queue.poll();
        if (obj instanceof NetReqFile) {
            reqFile = (NetReqFile)obj;
            url = reqFile.getUrl();
            if (url == null || reqFile.getFile() == null) return false;
        } else return false;
        // Clears the shared response left from the previous file before it is reused.
        response.reset();
        return true;
    }

    @Override
    public boolean onDone(HttpURLConnection conn) {
        // When a listener claims the result, the file is not written.
        if (super.onDone(conn)) return true;
        if (!response.writeTo(reqFile.getFile())) {
            // The negative counter makes the next onPrepare return false and ends the loop.
            counter = -3; // save file failed, stop
        }
        return true;
    }
}
