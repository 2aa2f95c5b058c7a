package kl.ssl.jsse.util;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kl.ssl.gmvpn.crypto.TlsSigner;

/**
 * Stand-in for the GM-TLS provider's TlsSignerSocketFactory (outside code). In the GM handshake the
 * signer makes the client's CertificateVerify; the platform JSSE signs with the key of its key
 * manager instead, so the signer is kept but not called.
 */
public class TlsSignerSocketFactory extends WrappedSocketFactory {
    private final TlsSigner signer;

    public TlsSignerSocketFactory(SSLSocketFactory delegate, TlsSigner signer) {
        super(delegate);
        this.signer = signer;
    }

    @Override
    void configure(SSLSocket socket) {
    }
}
