/*
 * Mutable option holder whose setters return this, so options chain in one expression.
 * GMSSLContextBuilder reads each value while building. Booleans default to false except
 * tcpNoDelay, which is true. Strings default to null, and a null or empty SNI URL or SPA secret
 * skips that layer.
 */
package kl.ssl.smf;

public class GMSSLContextConfig {
    private boolean spa;
    private boolean sessionTicket;
    private String spaSecret;
    /**
     * Matters only when certificates are supplied. The chain is then checked up front, and
     * full-chain validation is switched on process-wide.
     */
    private boolean validateCertChain;
    private String sniUrl;
    /**
     * When null, the builder takes the trace id from the certificate-manager client or falls back
     * to its generated client id.
     */
    private String traceId;
    private boolean tcpNoDelay = true;

    public boolean isSpa() {
        return spa;
    }

    public GMSSLContextConfig setSpa(boolean spa) {
        this.spa = spa;
        return this;
    }

    public String getSniUrl() {
        return sniUrl;
    }

    public GMSSLContextConfig setSniUrl(String sniUrl) {
        this.sniUrl = sniUrl;
        return this;
    }

    public boolean isSessionTicket() {
        return sessionTicket;
    }

    public GMSSLContextConfig setSessionTicket(boolean sessionTicket) {
        this.sessionTicket = sessionTicket;
        return this;
    }

    public String getSpaSecret() {
        return spaSecret;
    }

    public GMSSLContextConfig setSpaSecret(String spaSecret) {
        this.spaSecret = spaSecret;
        return this;
    }

    public boolean isValidateCertChain() {
        return validateCertChain;
    }

    public GMSSLContextConfig setValidateCertChain(boolean validateCertChain) {
        this.validateCertChain = validateCertChain;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public GMSSLContextConfig setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public GMSSLContextConfig setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
        return this;
    }
}
