/*
 * Sends one request per URL taken from a queue, reusing the same response object between attempts.
 * onPrepare pulls the next entry each time, and a failure or error sets counter negative so that
 * the next onPrepare ends the sequence.
 */
package com.elleno.http;

import com.elleno.net.NetBaseReq;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 支持多次连接
 *
 */
public class Net2Multiple extends Net2Request {
    /** 构造方法
     *
     * @param method 请求方法
     */
    public Net2Multiple(String method) {
        super(method,null);
    }
    /** 构造方法 */
    public Net2Multiple(String method, Map<String, String> query) {
        super(method,(String) null, query);
    }
    /** 构造方法 */
    public Net2Multiple(String method, HttpEntity entity) {
        super(method, (String) null, entity);
    }
    /** 构造方法 */
    public Net2Multiple(String method, String[] query) {
        super(method, (String) null, query);
    }

    /**
     * 准备连接
     *
     * @return 是否继续连接
     */
    public boolean onPrepare(){
        // Stops on a non-positive counter, an empty queue (poll gives null) or a non-String entry,
        // which is dropped from the queue.
        if (counter <= 0) return false;
        Object obj = queue.poll();
        if (!(obj instanceof String)) return false;
        // Reset before each URL so the results of the previous attempt do not carry over.
        response.reset();
        url = obj.toString();
        return true;
    }
    public boolean onFail(HttpResponse res){
        counter = -2;
        return super.onFail(res);
    }
    public void onError(Exception err){
        counter = -1;
        super.onError(err);
    }

    public Queue<Object> getQueue() {
        return queue;
    }
    public int length() {
        return queue.size();
    }
    public NetBaseReq clear() {
        queue.clear();
        return this;
    }
    public NetBaseReq offer(Object obj) {
        queue.offer(obj);
        return this;
    }

    protected Queue<Object> queue = new LinkedList<>();
}
