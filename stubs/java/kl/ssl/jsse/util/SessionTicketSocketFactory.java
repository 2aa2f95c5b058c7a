package kl.ssl.jsse.util;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the GM-TLS provider's SessionTicketSocketFactory (outside code). The platform JSSE
 * resumes sessions (tickets included) by itself, per SSLContext; the client id only names them.
 */
public class SessionTicketSocketFactory extends WrappedSocketFactory {
    private final String clientId;

    public SessionTicketSocketFactory(SSLSocketFactory delegate, String clientId) {
        super(delegate);
        this.clientId = clientId;
    }

    @Override
    void configure(SSLSocket socket) {
    }
}
