package kl.ssl.jsse.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * Stand-in for the GM-TLS JSSE provider "KLGMJSSE" (kl.ssl.jsse, outside code). It offers the
 * SSLContext "GMVPNv1.1" and the "PKIX" key and trust manager factories, doing the work through the
 * JSSE the platform serves (TLS 1.2 rather than the GM record protocol); the trust managers are
 * {@link ProvX509TrustManager}, its sockets answer to the GM protocol and suite names
 * ({@link GMSSLSocket}).
 */
public class KlGMJsseProvider extends Provider {
    public static final String PROVIDER_NAME = "KLGMJSSE";

    public KlGMJsseProvider(JcaTlsCryptoProvider cryptoProvider) {
        super(PROVIDER_NAME, 1.0, "GM JSSE over the platform JSSE");
        putService(new Service(this, "SSLContext", "GMVPNv1.1", ContextSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                return new ContextSpi();
            }
        });
        putService(new Service(this, "KeyManagerFactory", "PKIX", KeyFactorySpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                return new KeyFactorySpi();
            }
        });
        putService(new Service(this, "TrustManagerFactory", "PKIX", TrustFactorySpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                return new TrustFactorySpi();
            }
        });
    }

    static final class ContextSpi extends SSLContextSpi {
        private final SSLContext delegate;

        ContextSpi() throws NoSuchAlgorithmException {
            delegate = SSLContext.getInstance("TLSv1.2");
        }

        @Override
        protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
                throws KeyManagementException {
            delegate.init(keyManagers, trustManagers, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new GMSocketFactory(delegate.getSocketFactory());
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return delegate.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return delegate.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return delegate.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return delegate.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return delegate.getClientSessionContext();
        }
    }

    static final class GMSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        GMSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        private static Socket wrap(Socket socket) {
            return socket instanceof SSLSocket ? new GMSSLSocket((SSLSocket) socket) : socket;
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
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return wrap(delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    static final class KeyFactorySpi extends KeyManagerFactorySpi {
        private final KeyManagerFactory delegate;

        KeyFactorySpi() throws NoSuchAlgorithmException {
            delegate = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        }

        @Override
        protected void engineInit(KeyStore keyStore, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            delegate.init(keyStore, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            delegate.init(parameters);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return delegate.getKeyManagers();
        }
    }

    static final class TrustFactorySpi extends TrustManagerFactorySpi {
        private final TrustManagerFactory delegate;

        TrustFactorySpi() throws NoSuchAlgorithmException {
            delegate = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }

        @Override
        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
            delegate.init(keyStore);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            delegate.init(parameters);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            TrustManager[] managers = delegate.getTrustManagers();
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509TrustManager) {
                    managers[i] = new ProvX509TrustManager((X509TrustManager) managers[i]);
                }
            }
            return managers;
        }
    }
}
