package kl.ssl.jsse.util;

import java.net.SocketException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the GM-TLS provider's ExtParamsSocketFactory (outside code): applies TCP_NODELAY.
 * The single-packet-authorisation (spa) knock and the trace/client ids are extensions of the GM
 * handshake that the platform JSSE does not send.
 */
public class ExtParamsSocketFactory extends WrappedSocketFactory {
    private final boolean spa;
    private final byte[] spaDigest;
    private final String traceId;
    private final String clientId;
    private final boolean tcpNoDelay;

    public ExtParamsSocketFactory(SSLSocketFactory delegate, boolean spa, byte[] spaDigest, String traceId,
                                  String clientId, boolean tcpNoDelay) {
        super(delegate);
        this.spa = spa;
        this.spaDigest = spaDigest;
        this.traceId = traceId;
        this.clientId = clientId;
        this.tcpNoDelay = tcpNoDelay;
    }

    @Override
    void configure(SSLSocket socket) throws SocketException {
        if (tcpNoDelay) {
            socket.setTcpNoDelay(true);
        }
    }
}
