/*
 * Describes a certificate the cert server holds for the user, as parsed from its cert list: id,
 * serial, subject and issuer DNs, validity bounds and status, all kept as the server's strings.
 * Nothing here parses the dates or interprets the status. With Gson's default naming the JSON keys
 * are the field names, e.g. "subjectDn", unlike CertInfoBean's "subjectDN".
 */
package com.zentafen.common.bean;

/**
 * A certificate the cert server holds for the user (an element of ServerCertListInfo.certs).
 */
public class ServerCertInfo {
    private String cid;
    private String sn;
    private String subjectDn;
    private String issuerDn;
    private String notBefore;
    private String notAfter;
    private String status;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public void setSubjectDn(String subjectDn) {
        this.subjectDn = subjectDn;
    }

    public String getIssuerDn() {
        return issuerDn;
    }

    public void setIssuerDn(String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
