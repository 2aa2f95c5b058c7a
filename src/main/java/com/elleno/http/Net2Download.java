/*
 * A download request that takes NetReqFile jobs from the inherited queue one at a time and saves
 * each response body to that job's file.
 */
package com.elleno.http;

import com.elleno.net.NetReqFile;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 文件下载请求
 */
public class Net2Download extends Net2Multiple
{
    protected NetReqFile reqFile;
    public Net2Download(String method, HttpEntity body) {
        super(method, body);
    }

    public Net2Download(String method, Map<String, String> map) {
        super(method, map);
    }

    public Net2Download(String method, String[] params) {
        super(method, params);
    }

    public Net2Download(String method) {
        super(method);
    }

    @Override
    public boolean onPrepare()
    {
        // Work goes on only while counter is positive. A polled item that is not a NetReqFile, or
        // that lacks a URL or a file, ends the loop. The response buffer is reset so each file
        // starts empty.
        if (counter > 0) { Object obj = queue.poll(); if (obj instanceof NetReqFile) {
            reqFile = (NetReqFile) obj; url = reqFile.getUrl();
            if (url != null && reqFile.getFile() != null) {
                response.reset(); return true;
            }
        } }
        return false;
    }
    @Override
    public boolean onDone(HttpResponse conn)
    {
        // The file is written only when the parent's onDone returns false. A failed write sets
        // counter to -3, which makes the next onPrepare return false. This method always returns
        // true.
        if (!super.onDone(conn)) {
            // writing the downloaded file failed
            if (!response.writeTo(reqFile.getFile())) counter = -3;
        } return true;
    }
}
