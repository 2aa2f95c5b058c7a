/*
 * Holds one HTTP request and its Net2Response, and supplies the callbacks Net2Client uses while
 * sending it. onPrepare decides whether to try and onConnect records the request; then onDone,
 * onFail or onError records the outcome. Each instance gets its own response object, which send
 * returns after Net2Client.send.
 */
package com.elleno.http;

import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;
import com.elleno.util.DataUtil;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * HTTP 请求
 *
 * 1.通过Net2Client.send发送
 * 2.或请求本对象的send
 *
 * 自定义：
 * 重载函数：onPrepare/onFail/onError
 *
 */
public class Net2Request extends NetBaseReq {
    /** 构造方法
     */
    public Net2Request(String method, String url) {
        super(method, url);
    }
    /** 构造方法
     */
    public Net2Request(String method, String url, Map<String, String> query) {
        super(method, url, query);
    }
    /** 构造方法
     */
    public Net2Request(String method, String url, HttpEntity entity) {
        super(method, url, entity);
    }
    /** 构造方法
     */
    public Net2Request(String method, String url, String[] query) {
        super(method, url, query);
    }

    /**
     * 返回应答对象
     *
     * @return 应答对象
     */
    public Net2Response getResponse() {
        return this.response;
    }
    /**
     * 设置应答对象
     */
    public void setResponse(Net2Response response) {
        this.response = response;
    }

    /**
     * 准备连接
     *
     * @return 是否继续连接
     */
    public boolean onPrepare(){
        // Each call uses up one attempt from counter: with counter 1 the first call proceeds and
        // the second returns false. A null url never proceeds, yet still spends an attempt.
        boolean con = false;
        if (counter > 0){
            counter -= 1;
            if (url != null) {
                con = true;
            }
        }
        return con;
    }

    /**
     * 开始连接
     *
     * @param req 连接对象
     * @return 固定返回 false
     */
    public boolean onConnect(HttpUriRequest req){
        // Stored so that onFail and onError can log the request URI.
        this.response.setRequest(req);
        return false;
    }

    /**
     * 成功应答
     *
     * @param res 应答对象
     * @return 关闭连接
     */
    public boolean onDone(HttpResponse res){
        this.response.setStatus(NetClient.REQ_DONE);
        this.response.setResponse(res);
        // Without a listener the result is false; otherwise the listener's answer for the done
        // status decides.
        return listener != null && listener.onComplete(response.getStatus());
    }

    /**
     * 错误应答
     *
     * @param res 应答对象
     * @return 关闭连接
     */
    public boolean onFail(HttpResponse res){
        this.response.setStatus(NetClient.REQ_FAIL);
        this.response.setResponse(res);
        boolean r;
        // If the listener does not handle the failure, the body is drained or logged and a warning
        // with the status line is written; the method returns true either way.
        if (listener != null && listener.onComplete(response.getStatus())) {
            r = true;
        } else {
            r = true;
            if (NetClient.DEBUG_NETWORK){
                // In debug mode the body is read as text and logged instead of being discarded.
                InputStream is = this.response.getInputStream();
                if (is != null){
                    String txt = DataUtil.readText(is);
                    if (LangUtil.hasLength(txt)){
                        NetClient.log.d("Consume: " + txt, Logger.LEVEL_INFO);
                    }
                }
            } else {
                this.response.consume();
            }

            HttpUriRequest req = this.response.getRequest();
            String suc = Net2Client.getStatusLine(res);
            NetClient.log.d(req.getURI() + " -> " + suc, Logger.LEVEL_WARN);
        }
        return true;
    }

    /**
     * 异常应答
     *
     * @param ex 异常对象
     */
    public void onError(Exception ex){
        this.response.setStatus(NetClient.REQ_ERROR);
        HttpUriRequest req = this.response.getRequest();
        // Falls back to the url field when no request has been recorded, such as before onConnect.
        String url = req != null ? req.getURI().toString() : this.url;
        String msg = Net2Client.getClientStatus();
        msg = String.format("%s -> [%s] %s", url, msg, ex.toString());
        NetClient.log.d(msg, Logger.LEVEL_ERROR);
    }

    /**
     * 发送请求
     *
     * @return 应答结构
     */
    public Net2Response send(){
        // Returns the same response object that the callbacks fill in.
        Net2Client.send(this);
        return this.response;
    }

    public NetBaseRes getBaseRes() {
        return this.response;
    }
    public NetBaseRes sendBaseReq() {
        return this.send();
    }

    protected Net2Response response;

    {
        // Created for every instance before any constructor body runs, so the callbacks can write
        // to it without a null check.
        this.response = new Net2Response(0, null, null);
    }
}
