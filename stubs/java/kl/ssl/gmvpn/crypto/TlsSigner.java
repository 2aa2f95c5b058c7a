package kl.ssl.gmvpn.crypto;

import java.io.IOException;

import kl.ssl.gmvpn.SignatureAndHashAlgorithm;

/**
 * Stand-in for the GM-TLS provider's TlsSigner (kl.ssl.gmvpn.crypto, outside code): signs the
 * handshake hash with the client key.
 */
public interface TlsSigner {
    byte[] generateRawSignature(SignatureAndHashAlgorithm algorithm, byte[] hash) throws IOException;

    TlsStreamSigner getStreamSigner(SignatureAndHashAlgorithm algorithm) throws IOException;
}
