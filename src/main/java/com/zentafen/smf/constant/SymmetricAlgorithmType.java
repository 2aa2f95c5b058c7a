/*
 * Names cipher-and-mode combinations by a text label, and valueOfByDesc turns a label back into
 * its constant by scanning values() in declaration order. Labels equal the constant names except
 * for the triple-DES ones, which begin with "3DES" because a Java identifier cannot start with a
 * digit.
 */
package com.zentafen.smf.constant;

/**
 * 加密类型
 *
 */
public enum SymmetricAlgorithmType {

    AES128_CBC("AES128_CBC"),
    AES128_ECB("AES128_ECB"),
    AES128_CTR("AES128_CTR"),
    AES128_CFB("AES128_CFB"),
    AES128_OFB("AES128_OFB"),
    AES128_GCM("AES128_GCM"),
    AES256_CBC("AES256_CBC"),
    AES256_ECB("AES256_ECB"),
    AES256_CTR("AES256_CTR"),
    AES256_CFB("AES256_CFB"),
    AES256_OFB("AES256_OFB"),
    AES256_GCM("AES256_GCM"),
    SM4_CBC("SM4_CBC"),
    SM4_ECB("SM4_ECB"),
    SM4_CTR("SM4_CTR"),
    SM4_CFB("SM4_CFB"),
    SM4_OFB("SM4_OFB"),
    SM4_GCM("SM4_GCM"),
    DES_CBC("DES_CBC"),
    DES_ECB("DES_ECB"),
    DES_CFB("DES_CFB"),
    DES_OFB("DES_OFB"),
    THIRD_DES_ECB("3DES_ECB"),
    THIRD_DES_CBC("3DES_CBC"),
    THIRD_DES_OFB("3DES_OFB"),
    THIRD_DES_CFB("3DES_CFB");

    private String desc;

    /**
     * 构造函数
     *
     * @param desc 描述
     */
    SymmetricAlgorithmType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * 根据desc获取对应enum值
     *
     * @param desc 加密类型描述
     * @return SymmetricAlgorithmType 加密类型
     */
    public static SymmetricAlgorithmType valueOfByDesc(String desc) {
        for (SymmetricAlgorithmType v : values()) {
            // The input is upper-cased but the stored label is not, so "sm4_cbc" finds SM4_CBC; a
            // null desc throws NullPointerException here before any comparison.
            if (v.getDesc().equals(desc.toUpperCase())) {
                return v;
            }
        }
        // Reached when no label matches, for example "SM4_XTS"; the error message includes the
        // rejected text.
        throw ErrorCode.ERROR_CIPHER_TYPE_PARAM
                .toException("不支持此算法：" + desc);
    }
}
