/*
 * Builds an HttpClient SSLSocketFactory from a TLS SSLContext initialised with Net2TrustAnySSL and
 * sets the allow-all hostname verifier, so connections made through it do not check the peer's
 * certificate or host name.
 */
package com.elleno.http;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 信任任何证书、不校验主机名的 https 套接字工厂（Net2Client.setTrustAny(true) 时使用）。
 */
public class Net2SSLSocketFactory extends SSLSocketFactory {
    public Net2SSLSocketFactory() {
        super(createContext().getSocketFactory());
        setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
    }

    private static SSLContext createContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave both to the provider's defaults.
            context.init(null, new TrustManager[]{new Net2TrustAnySSL()}, null);
            return context;
        } catch (Exception ex) {
            // Checked failures become an unchecked exception, so constructing the factory fails
            // outright instead of yielding one without a context.
            throw new IllegalStateException("ssl context error", ex);
        }
    }
}
