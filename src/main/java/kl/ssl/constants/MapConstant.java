/*
 * Shared string keys under which map entries for tranceId, the session ticket, the SNI URL and the
 * spa settings are stored and read.
 */
package kl.ssl.constants;

public class MapConstant {
    public static final String TRANCE_ID_FIELD = "tranceId";

    public static final String SESSION_TICKET_FIELD = "sessionTicket";

    public static final String SNI_URL_FIELD = "sniUrl";

    public static final String SPA_FIELD = "spa";

    public static final String SPA_SECRET_FIELD = "spaSecret";
    //证书链解析开关
    public static final String VALIDATE_CERT_CHAIN_FIELD = "validateChain";
}
