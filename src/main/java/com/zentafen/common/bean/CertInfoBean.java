/*
 * Describes one certificate on the device for the H5 cert list: subject and issuer data, two
 * serial numbers, sign flag, type, app, container, device and two dates, all kept as text. Apart
 * from subjectId the fields have setters only, so their values leave the object only when its
 * fields are read directly, as Gson does when ResultBean turns a bean into JSON.
 */
package com.zentafen.common.bean;

/**
 * A certificate on the device, as the H5 cert list shows it.
 */
public class CertInfoBean {
    private String subjectId;
    private String subjectDN;
    private String issuerDN;
    private SubjectNameBean subjectName;
    private IssuerNameBean issuerName;
    /**
     * With Gson's default naming the JSON key is the field name as written, "SN", beside
     * "signCertSn" for the other serial.
     */
    private String SN;
    private String signCertSn;
    private String signFlag;
    private String certType;
    private String appName;
    private String containerName;
    private String devName;
    private String actionDate;
    private String validDate;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public void setSubjectName(SubjectNameBean subjectName) {
        this.subjectName = subjectName;
    }

    public void setIssuerName(IssuerNameBean issuerName) {
        this.issuerName = issuerName;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public void setSignCertSn(String signCertSn) {
        this.signCertSn = signCertSn;
    }

    public void setSignFlag(String signFlag) {
        this.signFlag = signFlag;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public void setActionDate(String actionDate) {
        this.actionDate = actionDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }

    /**
     * commonName has no setter: the empty constructor leaves it null, and only the one-argument
     * constructor or field-level deserialization fills it. IssuerNameBean below works the same
     * way.
     */
    public static class SubjectNameBean {
        private String commonName;

        public SubjectNameBean() {
        }

        public SubjectNameBean(String commonName) {
            this.commonName = commonName;
        }

        public String getCommonName() {
            return commonName;
        }

    }

    public static class IssuerNameBean {
        private String commonName;

        public IssuerNameBean() {
        }

        public IssuerNameBean(String commonName) {
            this.commonName = commonName;
        }

        public String getCommonName() {
            return commonName;
        }

    }
}
