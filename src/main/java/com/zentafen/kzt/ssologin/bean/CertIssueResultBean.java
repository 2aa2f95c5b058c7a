/*
 * Holds the result of a certificate issue call: identifiers, serial number, validity bounds, both
 * certificate bodies, subject and tenant data and audit times. It is a plain mutable holder read
 * and written only through its getters and setters, with no checks between fields.
 */
package com.zentafen.kzt.ssologin.bean;

public class CertIssueResultBean {
    /**
     * ID
     */
    private String id;
    /**
     * 数字证书ID
     */
    private String certId;
    /**
     * 证书序列号
     */
    private String serialNo;
    /**
     * 证书生效时间
     */
    private long validStart;
    /**
     * 证书到期时间
     */
    private long validEnd;
    /**
     * 证书内容: 签名证书
     */
    private String signCert;
    /**
     * 证书内容: 加密证书
     */
    private String encryptionCert;
    /**
     * 主体id
     */
    private String subjectId;
    /**
     * 主体名称
     */
    private String subjectName;
    /**
     * 证书状态
     */
    private String certStatus;
    /**
     * 租户ID
     */
    private long tenantId;
    /**
     * 创建时间
     */
    private long createAt;
    /**
     * 修改时间
     */
    private long updateAt;

    public String getCertId() {
        return certId;
    }

    public String getCertStatus() {
        return certStatus;
    }

    public long getCreateAt() {
        return createAt;
    }

    public String getEncryptionCert() {
        return encryptionCert;
    }

    public String getId() {
        return id;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getSignCert() {
        return signCert;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public long getTenantId() {
        return tenantId;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    /**
     * Returns the stored end bound as is; nothing here compares it with validStart or the current
     * time, so any expiry decision is up to the caller.
     */
    public long getValidEnd() {
        return validEnd;
    }

    public long getValidStart() {
        return validStart;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public void setEncryptionCert(String encryptionCert) {
        this.encryptionCert = encryptionCert;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * tenantId is a primitive long, so a bean whose tenant was never set reads back 0 rather than
     * null; createAt, updateAt, validStart and validEnd behave the same way.
     */
    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public void setValidEnd(long validEnd) {
        this.validEnd = validEnd;
    }

    public void setValidStart(long validStart) {
        this.validStart = validStart;
    }

    @Override
    public String toString() {
        // Prints every field, including the full signCert and encryptionCert contents, so the text
        // grows with certificate size; string fields print the word null inside quotes when unset.
        return "IssueCertResultBean{" +
                "id='" + id + '\'' +
                ", certId='" + certId + '\'' +
                ", serialNo='" + serialNo + '\'' +
                ", validStart=" + validStart +
                ", validEnd=" + validEnd +
                ", signCert='" + signCert + '\'' +
                ", encryptionCert='" + encryptionCert + '\'' +
                ", subjectId='" + subjectId + '\'' +
                ", subjectName='" + subjectName + '\'' +
                ", certStatus='" + certStatus + '\'' +
                ", tenantId=" + tenantId +
                ", createAt=" + createAt +
                ", updateAt=" + updateAt +
                '}';
    }
}
