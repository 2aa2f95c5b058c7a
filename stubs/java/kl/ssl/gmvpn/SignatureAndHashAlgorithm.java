package kl.ssl.gmvpn;

/**
 * Stand-in for the GM-TLS provider's SignatureAndHashAlgorithm (kl.ssl.gmvpn, outside code):
 * the TLS hash and signature code pair.
 */
public class SignatureAndHashAlgorithm {
    private final short hash;
    private final short signature;

    public SignatureAndHashAlgorithm(short hash, short signature) {
        this.hash = hash;
        this.signature = signature;
    }

    public short getHash() {
        return hash;
    }

    public short getSignature() {
        return signature;
    }
}
