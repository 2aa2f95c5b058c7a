/*
 * Builds an OkHttpClient.Builder whose TLS layer comes from a GMSSLContext. A shared helper
 * instance is reachable through the nested holder's static field.
 */
package com.zentafen.kzt.smf.gm;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kl.ssl.smf.GMSSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class GmSSLHelper {

    /**
     * INST is created when Inst is first loaded, and because it is public and non-final any caller
     * can reassign it.
     */
    public static class Inst {
        public static GmSSLHelper INST = new GmSSLHelper();
    }

    public void initSSLContext() {
    }

    public OkHttpClient.Builder genOkHttpBuilder() {
        // 加载国密
        GMSSLContext gmsslContext = new GMSSLContext(false);
        // Each call builds a fresh GMSSLContext, so builders from separate calls share no SSL
        // state.
        SSLContext sslContext = gmsslContext.getSslContext();
        TrustManager[] trustManagerArr = gmsslContext.getTrustManagers();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .supportsTlsExtensions(false)
                .allEnabledCipherSuites()
                .allEnabledTlsVersions()
                .build();
        List<ConnectionSpec> connectionSpecList = new ArrayList<>();
        connectionSpecList.add(spec);
        connectionSpecList.add(ConnectionSpec.CLEARTEXT);
        builder.connectionSpecs(connectionSpecList);
        // Takes the first trust manager as an X509TrustManager. An empty array throws
        // ArrayIndexOutOfBoundsException, and another type throws ClassCastException.
        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerArr[0]);
        return builder;
    }
}
