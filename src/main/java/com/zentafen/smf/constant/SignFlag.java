/*
 * Gives each signing-output option a numeric code and a Chinese description. The codes skip from 4
 * to 8, so a code cannot be found from a constant's ordinal.
 */
package com.zentafen.smf.constant;

public enum SignFlag {
    ATTACH_DATA_AND_CERT(0, "包含原文和证书"),
    DETACH_DATA(1, "不包含原文"),
    DETACH_CERT(2, "不包含证书"),
    DETACH_CERT_AND_DATA(3, "不包含原文和证书"),
    DETACH_CERT_AND_RANDOM(4, "不带证书且获取服务端随机数作为签名原文的一部分"),
    ATTACH_CERT_AND_SKSRANDOM(8, "带证书和原文且获取协同网关服务端随机数作为签名原文的一部分");

    private int code;
    private String desc;

    SignFlag(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    /**
     * Each constant exists once, so this changes the code for every caller in the JVM.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
