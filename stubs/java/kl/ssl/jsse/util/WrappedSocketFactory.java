package kl.ssl.jsse.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Part of the GM-TLS provider stand-in (kl.ssl.jsse.util, outside code): a socket factory that
 * hands each socket of the wrapped factory to {@link #configure} before returning it.
 */
abstract class WrappedSocketFactory extends SSLSocketFactory {
    protected final SSLSocketFactory delegate;

    WrappedSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    abstract void configure(SSLSocket socket) throws IOException;

    private Socket wrap(Socket socket) throws IOException {
        if (socket instanceof SSLSocket) {
            configure((SSLSocket) socket);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return wrap(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return wrap(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrap(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrap(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrap(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrap(delegate.createSocket(address, port, localAddress, localPort));
    }
}
