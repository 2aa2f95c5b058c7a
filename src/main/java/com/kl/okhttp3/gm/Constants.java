/*
 * Map keys that the deprecated map-based factory method reads to fill a GMSSLContextConfig; the
 * SPA secret key is not defined here.
 */
package com.kl.okhttp3.gm;

public class Constants {
    /**
     * spa连接方式
     */
    public final static String SPA_FIELD = "spa";
    /**
     * 是否启用session ticket
     */
    public final static String SESSION_TICKET_FIELD = "sessionTicket";
    /**
     * 是否校验证书链信息，默认不校验
     */
    public final static String VALIDATE_CERT_CHAIN_FIELD = "validateChain";
    /**
     * SNI URL
     */
    public final static String SNI_URL_FIELD = "sniUrl";
}
