package kl.ssl.gmvpn.crypto;

import java.io.IOException;

/**
 * Stand-in for the GM-TLS provider's TlsCertificate (kl.ssl.gmvpn.crypto, outside code).
 */
public interface TlsCertificate {
    byte[] getEncoded() throws IOException;
}
