package kl.ssl.gmvpn.crypto;

import java.io.IOException;

/**
 * Stand-in for the GM-TLS provider's TlsCrypto (kl.ssl.gmvpn.crypto, outside code).
 */
public interface TlsCrypto {
    TlsCertificate createCertificate(byte[] encoding) throws IOException;
}
