/*
 * An X509TrustManager whose checks return without examining the chain and which lists no accepted
 * issuers, so every chain passes; Net2SSLSocketFactory installs it in its TLS context.
 */
package com.elleno.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 信任任何证书的管理器：只在 Net2Client.setTrustAny(true) 或 MQTT 的 ssl 连接里使用。
 */
public class Net2TrustAnySSL implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
