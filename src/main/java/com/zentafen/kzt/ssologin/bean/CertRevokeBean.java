/*
 * Carries the parameters of a certificate revoke request: which kind of subject it concerns, the
 * certificate id and serial number, and the subject's id and name.
 */
package com.zentafen.kzt.ssologin.bean;

public class CertRevokeBean {
    /**
     * 数据类型: ORG 组织数字证书 / USER 用户数字证书
     */
    private String dataType = "USER";
    /**
     * 数字证书ID
     */
    private String certId;
    /**
     * 证书序列号
     */
    private String serialNo;
    /**
     *用户/组织ID
     */
    private String subjectId;

    /**
     * 用户/组织名称
     */
    private String subjectName;

    public String getCertId() {
        return certId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    /**
     * Accepts any string with no check; the field starts as "USER", and its comment names "ORG" as
     * the other value.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    @Override
    public String toString() {
        // subjectId is printed without quotes, unlike the other string fields.
        return "RevokeCertBean{" +
                "dataType='" + dataType + '\'' +
                ", certId='" + certId + '\'' +
                ", serialNo='" + serialNo + '\'' +
                ", subjectId=" + subjectId +
                ", subjectName='" + subjectName + '\'' +
                '}';
    }
}
