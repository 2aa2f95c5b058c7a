/*
 * Builds OkHttp client builders whose TLS sockets come from a TLS 1.2 SSLContext backed by the
 * platform's default X.509 trust manager, and shares one instance through a holder class.
 * genOkHttpBuilder limits connections to the modern TLS or cleartext specs, creates the context,
 * looks up the trust manager, initialises the context with it and hands both to the builder; a
 * failure at any step yields null.
 */
package com.zentafen.kzt.ssologin.util.okhttp.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import dalvara.TrustAllX509Manager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/**
 * 获取okHttpClient的builder
 *
 */
public class SSLHelper {


    public TrustAllX509Manager trustManager;


    public SSLHelper() {
        trustManager = new TrustAllX509Manager();
    }

    /**
     * Returns the one instance that SSLHelperHolder creates when that class is first initialised.
     */
    public static SSLHelper getInstance() {
        return SSLHelperHolder.get();
    }

    public static abstract class SSLHelperHolder {
        public static SSLHelper instance = new SSLHelper();

        public static SSLHelper get() {
            return instance;
        }
    }

    public OkHttpClient.Builder genOkHttpBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
        SSLContext ssLContext = null;
        try {
            ssLContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Here and in the two catches below, callers get null rather than an exception, so the
            // result must be null-checked before use.
            return null;
        }
        X509TrustManager platformTrustManager;
        try {
            platformTrustManager = platformTrustManager();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
        try {
            ssLContext.init(null, new TrustManager[]{platformTrustManager}, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        }
        // OkHttp needs the trust manager that initialised the context, because it uses it to clean
        // certificate chains, so the same object is passed again here.
        builder.sslSocketFactory(ssLContext.getSocketFactory(), platformTrustManager);
        return builder;
    }

    /**
     * A null KeyStore makes the factory load the platform's default trusted certificates; the
     * first X509TrustManager it offers is returned, and a KeyStoreException is thrown when there
     * is none.
     */
    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }


}
