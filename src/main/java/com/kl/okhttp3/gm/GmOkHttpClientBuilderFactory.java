/*
 * Public entry points that produce GM-TLS OkHttpClient.Builder instances. The overloads take a
 * client object, a pipe name resolved through CertMgrClientFactory, or neither, plus lookup IDs
 * and flags. Each one narrows down to the overload that takes a GMSSLContextConfig, and only that
 * overload calls GmOkHttpClientBuilder. Flags that are not passed keep the config's own defaults,
 * and the map-based overload turns loose key/value settings into the same config.
 */
package com.kl.okhttp3.gm;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.client.CertMgrClientFactory;
import com.zentafen.smf.helper.StringUtils;

import java.util.Map;

import kl.ssl.smf.GMSSLContextConfig;

import okhttp3.OkHttpClient;

/**
 * 提供国密http request builder
 */
public class GmOkHttpClientBuilderFactory {
    /**
     * 默认实例，使用默认连接器
     *
     * @param spa 是否spa加密链路
     */
    public static OkHttpClient.Builder getInstance(boolean spa) {
        // The bare null resolves to the String[] lookupIds overload, the only two-argument one
        // whose first parameter can take it, so lookupIds is passed on as null.
        return getInstance(null, spa);
    }

    /**
     * 使用默认连接器,指定是否进行spa加密通道
     *
     * @param lookupIds lookupid
     * @param spa       是否是SPA链接
     */
    public static OkHttpClient.Builder getInstance(String[] lookupIds, boolean spa) {
        // The cast is required: a plain null would match both the CertMgrClient and the pipe-name
        // String overloads, and the call would not compile as ambiguous.
        return getInstance((CertMgrClient) null, lookupIds, spa);
    }

    /**
     * 指定连接器：自定义证书管理客户端连接器
     */
    public static OkHttpClient.Builder getInstance(CertMgrClient client, String[] lookupIds, boolean spa) {
        GMSSLContextConfig gmsslContextConfig = new GMSSLContextConfig();
        gmsslContextConfig.setSpa(spa);
        return getInstance(client, lookupIds, gmsslContextConfig);
    }

    /**
     * 按名称指定连接器，指定是否进行spa加密通道
     */
    public static OkHttpClient.Builder getInstance(String pipeName, String[] lookupIds, boolean spa) {
        // Resolves the pipe name through CertMgrClientFactory, then continues exactly like the
        // client overload.
        return getInstance(CertMgrClientFactory.getInstance(pipeName), lookupIds, spa);
    }

    /**
     * 指定连接器，指定spa和sessionTicket配置
     */
    public static OkHttpClient.Builder getInstance(
            CertMgrClient client,
            String[] lookupIds,
            boolean spa,
            boolean sessionTicket) {
        GMSSLContextConfig gmsslContextConfig = new GMSSLContextConfig();
        gmsslContextConfig.setSpa(spa).setSessionTicket(sessionTicket);
        return getInstance(client, lookupIds, gmsslContextConfig);
    }

    /**
     * 指定连接器，和加密协议配置
     */
    public static OkHttpClient.Builder getInstance(
            String pipeName,
            String[] lookupIds,
            boolean spa,
            boolean sessionTicket) {
        return getInstance(CertMgrClientFactory.getInstance(pipeName), lookupIds, spa, sessionTicket);
    }

    /**
     * 使用默认连接器进行spa或非spa通信，指定是否启用sessionTicket
     */
    public static OkHttpClient.Builder getInstance(
            String[] lookupIds,
            boolean spa,
            boolean sessionTicket) {
        // The same cast keeps this call off the pipe-name overload.
        return getInstance((CertMgrClient) null, lookupIds, spa, sessionTicket);
    }

    /**
     * 使用默认连接器，指定是否启用sessionTicket
     */
    public static OkHttpClient.Builder getInstance(boolean spa, boolean sessionTicket) {
        // Here null matches the String[] lookupIds overload, the only three-argument one that
        // takes a reference followed by two booleans.
        return getInstance(null, spa, sessionTicket);
    }

    /**
     * 指定连接器和加密协议配置
     */
    public static OkHttpClient.Builder getInstance(CertMgrClient client, String[] lookupIds, GMSSLContextConfig config) {
        return GmOkHttpClientBuilder.getOkHttpClientBuilder(client, lookupIds, config);
    }

    /**
     * 指定重要参数，建议使用构建者模式构建
     * - spa：是否spa加密隧道
     * - sessionTicket：是否启用sessionTicket
     * - validateChain：是否校验证书链，默认不校验
     * - sniUrl：SNI URL
     * - spaSecret：设置后同时开启spa
     */
    @Deprecated
    public static OkHttpClient.Builder getInstance(CertMgrClient client, String[] lookupIds, Map<String, Object> keys) {
        GMSSLContextConfig gmsslContextConfig = new GMSSLContextConfig();
        // Each flag must be stored as a Boolean, and any other value type fails the cast with
        // ClassCastException. Missing keys default to false, and a false flag leaves the config's
        // default untouched.
        boolean spa = (boolean) keys.getOrDefault(Constants.SPA_FIELD, false);
        boolean sessionTicket = (boolean) keys.getOrDefault(Constants.SESSION_TICKET_FIELD, false);
        boolean validateChain = (boolean) keys.getOrDefault(Constants.VALIDATE_CERT_CHAIN_FIELD, false);
        // Missing string settings default to empty, so the matching setters below are skipped.
        // Values of any type are turned into text with String.valueOf.
        Object sniUrl = keys.getOrDefault(Constants.SNI_URL_FIELD, "");
        Object spaSecret = keys.getOrDefault("spaSecret", "");
        if (spa) {
            gmsslContextConfig.setSpa(true);
        }
        if (sessionTicket) {
            gmsslContextConfig.setSessionTicket(true);
        }
        if (validateChain) {
            gmsslContextConfig.setValidateCertChain(true);
        }
        if (!StringUtils.isEmpty(String.valueOf(sniUrl))) {
            gmsslContextConfig.setSniUrl(String.valueOf(sniUrl));
        }
        // This is checked after the spa flag, so a non-empty secret turns spa on even when the spa
        // key is false or absent. For example, {spa=false, spaSecret="s"} yields spa on with
        // secret s.
        String secret = String.valueOf(spaSecret);
        if (!StringUtils.isEmpty(secret)) {
            gmsslContextConfig.setSpa(true);
            gmsslContextConfig.setSpaSecret(secret);
        }
        return getInstance(client, lookupIds, gmsslContextConfig);
    }
}
