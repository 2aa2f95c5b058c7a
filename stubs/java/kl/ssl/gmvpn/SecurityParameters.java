package kl.ssl.gmvpn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GM-TLS provider's SecurityParameters (kl.ssl.gmvpn, outside code): the map of
 * client id to the server id a handshake reported. The JSSE underneath reports none.
 */
public class SecurityParameters {
    public static final Map<String, String> SERVER_ID_MAP = new ConcurrentHashMap<>();
}
