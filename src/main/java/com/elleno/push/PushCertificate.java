/*
 * Authorizer with two modes, chosen by whether a key is set. With a key, it turns the reserved
 * names from PushManager into the outgoing credential. Without a key, it checks an incoming
 * "key/secret" against the stored secret and returns the key part. The certificate passed in must
 * be non-null, since both branches call methods on it.
 */
package com.elleno.push;

/**
 * 简单的凭证认证处理
 */
public class PushCertificate implements PushAuthorizer {

    private static final String CERTIFICATE_DELIM = "/";

    private String key;
    private String certificate;

    public PushCertificate() {
    }

    public PushCertificate(String certificate) {
        this.certificate = certificate;
    }

    public PushCertificate(String key, String certificate) {
        this.key = key;
        this.certificate = certificate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String authorize(String certificate) {
        if (key != null) {
            // With key "u1" and secret "abc", KEY_CERTIFICATE becomes "u1/abc", KEY_ANONYMOUS
            // becomes null, and any other input is returned unchanged.
            if (certificate.equals("certificate")) {
                certificate = key + "/" + this.certificate;
            } else if (certificate.equals("anonymous")) {
                certificate = null;
            }
        } else {
            // The input is split at the first slash: "u1/abc" gives "u1", while "u1abc", "/abc"
            // and "u1/xyz" give null; "u1/a/b" compares "a/b" with the secret.
            int dot = certificate.indexOf(CERTIFICATE_DELIM);
            if (dot == -1) {
                certificate = null;
            } else {
                String cKey = certificate.substring(0, dot);
                if (cKey.length() == 0) {
                    certificate = null;
                } else {
                    String cCer = certificate.substring(dot + CERTIFICATE_DELIM.length());
                    if (cCer.equals(this.certificate)) {
                        certificate = cKey;
                    } else {
                        certificate = null;
                    }
                }
            }
        }
        return certificate;
    }

    @Override
    public String toString() {
        // Renders the same "key/secret" form that the key branch of authorize produces.
        return key != null ? key + "/" + certificate : certificate;
    }
}
