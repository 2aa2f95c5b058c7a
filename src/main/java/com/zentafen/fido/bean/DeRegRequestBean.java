/*
 * Builds a UAF deregistration request for serialization: the header plus the aaid and key id of
 * the authenticator to remove, all set-only. setKeyId writes the field keyID, so with default Gson
 * naming the JSON key is "keyID", not the setter's spelling.
 */
package com.zentafen.fido.bean;

/**
 * A UAF deregistration request: the header and the authenticator key to drop.
 */
public class DeRegRequestBean {
    private HeaderBean header;
    private AuthenticatorsBean authenticator;

    public void setHeader(HeaderBean header) {
        this.header = header;
    }

    public void setAuthenticator(AuthenticatorsBean authenticator) {
        this.authenticator = authenticator;
    }

    public static class AuthenticatorsBean {
        private String aaid;
        private String keyID;

        public void setAaid(String aaid) {
            this.aaid = aaid;
        }

        public void setKeyId(String keyID) {
            this.keyID = keyID;
        }

    }
}
