/*
 * Holds the request fields for issuing a certificate to one subject, with getters, setters and a
 * toString. The constructor parses the subject id from a string and stores the name, while
 * keyType, dataType and keyLength start with preset values. All other fields stay null or 0 until
 * their setters are called.
 */
package com.zentafen.kzt.ssologin.bean;

/**
 * 证书签发请求体
 */
public class CertIssueRequestBean {
    /**
     * Preset values, along with keyLength of 2048, that apply unless a setter replaces them.
     */
    private String keyType = "rsa_cert_double";
    private String dataType = "USER";
    private String mediaType;
    /**
     * Reads 0 until setOrgId is called.
     */
    private long orgId;
    private String remark;
    private long subjectId;
    private String subjectName;
    private String workNo;
    private int keyLength = 2048;
    private String protectPassword;

    /**
     * Long.parseLong turns "42" into 42 but throws NumberFormatException for null, empty,
     * non-numeric text such as "12a", or values beyond the long range, so validate the id before
     * constructing.
     */
    public CertIssueRequestBean(String subjectId, String subjectName){
        this.subjectId = Long.parseLong(subjectId);
        this.subjectName = subjectName;
    }

    public String getDataType() {
        return dataType;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getProtectPassword() {
        return protectPassword;
    }

    public String getRemark() {
        return remark;
    }

    public long getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getWorkNo() {
        return workNo;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setProtectPassword(String protectPassword) {
        this.protectPassword = protectPassword;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSubjectId(long subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setWorkNo(String workNo) {
        this.workNo = workNo;
    }

    /**
     * The output is labelled IssueCertRequestBean rather than the class name, so search for that
     * label when reading printed values.
     */
    @Override
    public String toString() {
        return "IssueCertRequestBean{" +
                "keyType='" + keyType + '\'' +
                ", dataType='" + dataType + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", orgId=" + orgId +
                ", remark='" + remark + '\'' +
                ", subjectId=" + subjectId +
                ", subjectName='" + subjectName + '\'' +
                ", workNo='" + workNo + '\'' +
                ", keyLength=" + keyLength +
                ", protectPassword='" + protectPassword + '\'' +
                '}';
    }
}
