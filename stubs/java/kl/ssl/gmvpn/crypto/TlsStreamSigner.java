package kl.ssl.gmvpn.crypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the GM-TLS provider's TlsStreamSigner (kl.ssl.gmvpn.crypto, outside code).
 */
public interface TlsStreamSigner {
    OutputStream getOutputStream() throws IOException;

    byte[] getSignature() throws IOException;
}
