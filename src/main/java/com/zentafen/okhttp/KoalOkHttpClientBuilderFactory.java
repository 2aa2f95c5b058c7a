/*
 * Three static overloads each pass their arguments unchanged to the matching
 * GmOkHttpClientBuilderFactory.getInstance and return its OkHttpClient.Builder; the class adds no
 * behaviour of its own.
 */
package com.zentafen.okhttp;

import com.kl.okhttp3.gm.GmOkHttpClientBuilderFactory;
import com.zentafen.smf.api.certmgr.CertMgrClient;

import okhttp3.OkHttpClient;

public class KoalOkHttpClientBuilderFactory {

    public static OkHttpClient.Builder getInstance(CertMgrClient certMgrClient, String[] p12Sn, boolean isOnlineMode) {
        return GmOkHttpClientBuilderFactory.getInstance(certMgrClient, p12Sn, isOnlineMode);
    }

    public static OkHttpClient.Builder getInstance(String[] p12Sn, boolean isOnlineMode) {
        return GmOkHttpClientBuilderFactory.getInstance(p12Sn, isOnlineMode);
    }

    public static OkHttpClient.Builder getInstance(boolean isDebug) {
        return GmOkHttpClientBuilderFactory.getInstance(isDebug);
    }
}
