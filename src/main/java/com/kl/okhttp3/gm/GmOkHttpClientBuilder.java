/*
 * Turns a certificate manager client, lookup IDs and a GMSSLContextConfig into an
 * OkHttpClient.Builder limited to GMVPNv1.1. One GMSSLContext is built, and its socket factory and
 * trust managers go to a private step that fixes the connection spec; the caller gets an unbuilt
 * builder it can keep configuring.
 */
package com.kl.okhttp3.gm;

import com.zentafen.smf.api.certmgr.CertMgrClient;

import java.util.Collections;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kl.ssl.smf.GMSSLContext;
import kl.ssl.smf.GMSSLContextConfig;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

class GmOkHttpClientBuilder {

    public static OkHttpClient.Builder getOkHttpClientBuilder(
            CertMgrClient client,
            String[] lookupIds,
            GMSSLContextConfig config) {
        // The socket factory and the trust managers both come from this one context, so the TLS
        // layer and the certificate checks share the same configuration.
        GMSSLContext gmsslContext = new GMSSLContext(client, lookupIds, config);
        TrustManager[] trustManagers = gmsslContext.getTrustManagers();
        return getOkHttpClientBuilder(gmsslContext.getSslSocketFactory(), trustManagers);
    }

    private static OkHttpClient.Builder getOkHttpClientBuilder(SSLSocketFactory socketFactory, TrustManager[] trustManagers) {
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions("GMVPNv1.1")//只支持国密版本
                .cipherSuites(
                        CipherSuite.forJavaName("GMVPN_SM2_WITH_SM4_CBC_SM3"),
                        CipherSuite.forJavaName("GMVPN_SM2_WITH_SM4_GCM_SM3"))
                .build();
        // Only the first trust manager is used, and it must be an X509TrustManager. Because this
        // is the only connection spec, the client has no cleartext or standard-TLS fallback.
        return new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(spec))
                .sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0])
                ;
    }
}
