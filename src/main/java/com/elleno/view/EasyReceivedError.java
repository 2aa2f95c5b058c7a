package com.elleno.view;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

/**
 * 事件接收事件内容
 * */
public class EasyReceivedError {

    /* 错误内容 */
    public int errorCode;
    /**
     * One constructor fills the network fields and the other the SSL fields. The unused group
     * stays null, or 0 for errorCode.
     */
    public String description;
    public String failingUrl;
    public SslErrorHandler handler;
    public SslError error;

    /**
     * 构造函数
     *
     * @param errorCode * ( 错误代码 )
     * @param description * ( 描述 )
     * @param failingUrl * ( 错误文档网址 )
     * */
    public EasyReceivedError(int errorCode, String description, String failingUrl) {
        this.errorCode = errorCode;
        this.description = description;
        this.failingUrl = failingUrl;
    }

    /**
     * 构造函数
     *
     * *处理SSL错误
     *
     * @param handler handler
     * @param error error
     * */
    public EasyReceivedError(SslErrorHandler handler, SslError error) {
        this.handler = handler;
        this.error = error;
    }

    /**
     * 简要内容
     *
     * */
    public String getBrief() {
        // A non-null error decides the form. The SSL text carries getPrimaryError's int code.
        return (this.error != null) ? ("安全证书错误：" + error.getPrimaryError()) : "网络连接错误!";
    }

    /**
     * Same rule as getBrief: the SslError's own text, else "error code: <code> <description> on
     * URL: <url>".
     */
    @Override
    public String toString() {
        /* ERROR_AUTHENTICATION 用户认证失败 User authentication failed on server ,
         * ERROR_BAD_URL 不正确的URL Malformed URL ,
         * ERROR_CONNECT 服务器链接失败 Failed to connect to the server ,
         * ERROR_FAILED_SSL_HANDSHAKE SSL握手失败 Failed to perform SSL handshake ,
         * ERROR_FILE 文件错误 Generic file error ,
         * ERROR_FILE_NOT_FOUND 文件找不到 File not found ,
         * ERROR_HOST_LOOKUP 服务器或代理主机名查找失败 Server or proxy hostname lookup failed ,
         * ERROR_IO 失败读取或写入到服务器 Failed to read or write to the server ,
         * ERROR_PROXY_AUTHENTICATION 代理认证失败 User authentication failed on proxy ,
         * ERROR_REDIRECT_LOOP Too many redirects ,
         * ERROR_TIMEOUT 连接超时 Connection timed out ,
         * ERROR_TOO_MANY_REQUESTS Too many requests during this load ,
         * ERROR_UNKNOWN 一般错误 Generic error ,
         * ERROR_UNSUPPORTED_AUTH_SCHEME 不支持的认证schemes Unsupported authentication scheme (not basic or digest) ,
         * ERROR_UNSUPPORTED_SCHEME 不支持的URI方案 Unsupported URI scheme.
         * */
        return (this.error != null) ? this.error.toString() : ("error code: " + errorCode + " " + description + " on URL: "+ failingUrl);
    }

}
