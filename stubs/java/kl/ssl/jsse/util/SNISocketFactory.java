package kl.ssl.jsse.util;

import java.net.URL;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the GM-TLS provider's SNISocketFactory (outside code): sends the host of the given
 * URL as the server name indication.
 */
public class SNISocketFactory extends WrappedSocketFactory {
    private final String host;

    public SNISocketFactory(SSLSocketFactory delegate, URL sniUrl) {
        super(delegate);
        this.host = sniUrl.getHost();
    }

    @Override
    void configure(SSLSocket socket) {
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
        socket.setSSLParameters(parameters);
    }
}
