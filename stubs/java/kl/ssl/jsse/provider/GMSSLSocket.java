package kl.ssl.jsse.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Part of the GM-TLS provider stand-in (outside code): a socket of the platform JSSE that also
 * answers to the GM protocol and suite names ("GMVPNv1.1", GMVPN_*), as GM clients ask for them;
 * asking for the GM protocol runs TLS 1.2, the GM suite names leave the platform's suites on.
 */
final class GMSSLSocket extends SSLSocket {
    static final String PROTOCOL = "GMVPNv1.1";
    static final String[] SUITES = {"GMVPN_SM2_WITH_SM4_CBC_SM3", "GMVPN_SM2_WITH_SM4_GCM_SM3"};

    private final SSLSocket delegate;

    GMSSLSocket(SSLSocket delegate) {
        this.delegate = delegate;
    }

    private static String[] with(String[] names, String... extra) {
        List<String> all = new ArrayList<>(Arrays.asList(extra));
        all.addAll(Arrays.asList(names));
        return all.toArray(new String[0]);
    }

    @Override
    public String[] getSupportedProtocols() {
        return with(delegate.getSupportedProtocols(), PROTOCOL);
    }

    @Override
    public String[] getEnabledProtocols() {
        return with(delegate.getEnabledProtocols(), PROTOCOL);
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        List<String> mapped = new ArrayList<>();
        for (String protocol : protocols) {
            String name = PROTOCOL.equals(protocol) ? "TLSv1.2" : protocol;
            if (!mapped.contains(name)) {
                mapped.add(name);
            }
        }
        delegate.setEnabledProtocols(mapped.toArray(new String[0]));
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return with(delegate.getSupportedCipherSuites(), SUITES);
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return with(delegate.getEnabledCipherSuites(), SUITES);
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        List<String> platform = new ArrayList<>(Arrays.asList(suites));
        platform.removeAll(Arrays.asList(SUITES));
        if (!platform.isEmpty()) {
            delegate.setEnabledCipherSuites(platform.toArray(new String[0]));
        }
    }

    @Override
    public SSLSession getSession() {
        return delegate.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return delegate.getHandshakeSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void startHandshake() throws IOException {
        delegate.startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        delegate.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return delegate.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        delegate.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return delegate.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        delegate.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return delegate.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        delegate.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return delegate.getEnableSessionCreation();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return delegate.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters parameters) {
        delegate.setSSLParameters(parameters);
    }

    @Override
    public String getApplicationProtocol() {
        return delegate.getApplicationProtocol();
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        delegate.connect(endpoint, timeout);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public void shutdownInput() throws IOException {
        delegate.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        delegate.shutdownOutput();
    }

    @Override
    public boolean isInputShutdown() {
        return delegate.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return delegate.isOutputShutdown();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        delegate.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return delegate.getSoTimeout();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        delegate.setTcpNoDelay(on);
    }

    @Override
    public InetAddress getInetAddress() {
        return delegate.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return delegate.getLocalAddress();
    }

    @Override
    public int getPort() {
        return delegate.getPort();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return delegate.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return delegate.getLocalSocketAddress();
    }

    @Override
    public String toString() {
        return "GM(" + delegate + ")";
    }
}
