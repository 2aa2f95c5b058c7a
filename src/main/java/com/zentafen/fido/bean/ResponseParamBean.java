/*
 * Collects a UAF response for serialization, with every member set-only and never read back here.
 */
package com.zentafen.fido.bean;

/**
 * A UAF registration or authentication response: header, final challenge parameters and the signed assertion.
 */
public class ResponseParamBean {
    private HeaderBean header;
    private String fcParams;
    private AssertionBean assertion;

    public void setHeader(HeaderBean header) {
        this.header = header;
    }

    public void setFcParams(String fcParams) {
        this.fcParams = fcParams;
    }

    public void setAssertion(AssertionBean assertion) {
        this.assertion = assertion;
    }

    /**
     * setScheme and setData write the fields assertionScheme and assertion, so the JSON keys
     * follow those field names rather than the setter names.
     */
    public static class AssertionBean {
        private String assertionScheme;
        private String assertion;

        public void setScheme(String assertionScheme) {
            this.assertionScheme = assertionScheme;
        }

        public void setData(String assertion) {
            this.assertion = assertion;
        }

    }
}
