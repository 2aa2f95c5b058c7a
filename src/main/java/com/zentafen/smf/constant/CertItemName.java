/*
 * Names the certificate attributes that can be requested, each tied to an integer code from 0 to
 * 28; getCertItemNameByCode maps a code back to its constant. Issuer fields take 2 to 13 and the
 * matching subject fields take 14 to 25 in the same order, so a subject code is its issuer code
 * plus 12.
 */
package com.zentafen.smf.constant;

/**
 * 证书属性
 */
public enum  CertItemName {

    /**
     * Sentinel returned by the lookup for unmatched codes; a lookup of -99 itself also finds it.
     */
    NOT_FOUND(-99),
    CERT_INFO_SERIALNUMBER(0),              // 证书序列号
    CERT_INFO_DEC_SERIALNUMBER(1),          // 证书十进制序列号
    CERT_INFO_ISSUER_CN(2),                 // 证书颁发者通用名称
    CERT_INFO_ISSUER_E(3),                  // 证书颁发者邮件地址
    CERT_INFO_ISSUER_OU(4),                 // 证书颁发者单位部门
    CERT_INFO_ISSUER_O(5),                  // 证书颁发者单位名称
    CERT_INFO_ISSUER_L(6),                  // 证书颁发者地区
    CERT_INFO_ISSUER_S(7),                  // 证书颁发者省份
    CERT_INFO_ISSUER_ST(8),                 // 证书颁发者省份
    CERT_INFO_ISSUER_C(9),                  // 证书颁发者国家
    CERT_INFO_ISSUER_G(10),                 // 证书颁发者罕字（预留字段）
    CERT_INFO_ISSUER_I(11),                 // 证书颁发者昵称（预留字段）
    CERT_INFO_ISSUER_T(12),                 // 证书颁发者头衔（预留字段）
    CERT_INFO_ISSUER_DN(13),                // 证书颁发者DN
    CERT_INFO_SUBJECT_CN(14),               // 证书使用者通用名称
    CERT_INFO_SUBJECT_E(15),                // 证书使用者邮件地址
    CERT_INFO_SUBJECT_OU(16),               // 证书使用者单位部门
    CERT_INFO_SUBJECT_O(17),                // 证书使用者单位名称
    CERT_INFO_SUBJECT_L(18),                // 证书使用者地区
    CERT_INFO_SUBJECT_S(19),                // 证书使用者省份
    CERT_INFO_SUBJECT_ST(20),               // 证书使用者省份
    CERT_INFO_SUBJECT_C(21),                // 证书使用者国家
    CERT_INFO_SUBJECT_G(22),                // 证书使用者罕字（预留字段）
    CERT_INFO_SUBJECT_I(23),                // 证书使用者昵称（预留字段）
    CERT_INFO_SUBJECT_T(24),                // 证书使用者头衔（预留字段）
    CERT_INFO_SUBJECT_DN(25),               // 证书使用者DN
    CERT_INFO_BODY_BASE64(26),              // 证书BASE64编码数据
    CERT_INFO_PUBLIC_KEY(27),               // 证书公钥
    CERT_KEY_HASH(28)                       // 证书哈希值
    ;

    /**
     * Not final and has a public setter. Enum constants are single shared instances, so setCode
     * changes the code for every user and can make two constants share a code; the lookup then
     * returns the one declared first.
     */
    private int code;

    CertItemName(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Linear scan in declaration order; for example 14 gives CERT_INFO_SUBJECT_CN, while 29
     * matches nothing and gives NOT_FOUND.
     */
    public static CertItemName getCertItemNameByCode(int code) {
        for (CertItemName val: CertItemName.values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        return NOT_FOUND;
    }
}
