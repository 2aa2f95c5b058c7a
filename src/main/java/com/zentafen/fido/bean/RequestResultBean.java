/*
 * Holds a deserialized server request. challenge and username have no setters, so only parsing
 * fills them, and username is never read here.
 */
package com.zentafen.fido.bean;

/**
 * A UAF registration or authentication request from the server.
 */
public class RequestResultBean {
    private HeaderBean header;
    private String challenge;
    private String username;

    public HeaderBean getHeader() {
        return header;
    }

    public void setHeader(HeaderBean header) {
        this.header = header;
    }

    public String getChallenge() {
        return challenge;
    }

}
