/*
 * Carries the results of certificate management operations on top of the shared status fields,
 * including certificate status, request and authentication bytes, parsed certificate and
 * public-key strings, PKCS#7 data, retry and expiry counts, speed figures, and plaintext or
 * ciphertext. Every setter except setEncFlag returns this object, and the inherited code, message,
 * detail and context setters are overridden so chains through them stay CertMgrResponse. Several
 * setters take a String and store its encoded bytes, so their getters return a different type from
 * what was set. Unset object fields stay null, numbers stay zero, and certStatus stays NOT_FOUND.
 */
package com.zentafen.smf.model.response.cert;

import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.constant.EncFlag;
import com.zentafen.smf.model.response.BaseResponse;

import java.util.Arrays;

public class CertMgrResponse extends BaseResponse {
    /**
     * 证书状态 {@link CertStatus}
     */
    private CertStatus certStatus = CertStatus.NOT_FOUND;


    private byte[] certReq;             // 证书请求

    private byte[] authResp;            // 鉴权应答密文


    private String certCid;             // 服务端证书唯一标识

    private String signCert;            // 解析得到的base64签名证书

    private String signPubkey;          // 解析得到的base64签名证书内公钥部分

    private String encPubkey;           // 解析得到的base64加密证书内公钥部分

    private String encCert;             // 解析得到的base64加密证书

    private String certInfo;            // 解析得到的证书详细信息的JSON

    private int leftDays;               // 证书过期剩余天数

    private byte[] signedMsg;           // p7格式签名数据

    private byte[] originData;          // 验证后得到的原文

    private byte[] pkcs7Msg;            // 要解析的pkcs7消息

    private byte[] certList;            // 证书链

    private int retryCount;             // 剩余口令错误次数

    private String revokeMessage;       // 吊销信息（base64格式）

    private byte[] cipherText;          // 密文

    private String data;                // 原文

    private double speedTimes;          // 加解密次数

    private double speed;

    private byte[] receiveMsg;          //接收数据

    private byte[] plainTxt;            //明文

    private EncFlag encFlag;            // 指出有多少证书


    /**
     * The copy is shallow: the byte arrays and the encFlag and certStatus references are shared
     * with the original, while the int and double fields are copied by value.
     */
    @Override
    public CertMgrResponse clone() {
        try {
            return (CertMgrResponse) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CertMgrResponse setCode(int code) {
        super.setCode(code);
        return this;
    }

    @Override
    public CertMgrResponse setMsg(String msg) {
        super.setMsg(msg);
        return this;
    }

    @Override
    public CertMgrResponse setDetailMsg(String detailMsg) {
        super.setDetailMsg(detailMsg);
        return this;
    }

    public CertStatus getCertStatus() {
        return certStatus;
    }

    public CertMgrResponse setCertStatus(CertStatus certStatus) {
        this.certStatus = certStatus;
        return this;
    }


    /**
     * Overridden only to return CertMgrResponse; the stored value is the caller's array reference,
     * not a copy.
     */
    @Override
    public CertMgrResponse setCtx(byte[] ctx) {
        super.setCtx(ctx);
        return this;
    }

    public byte[] getCertReq() {
        return certReq;
    }

    /**
     * Stores certReq.getBytes(), which encodes with the platform default charset, so a null
     * argument throws NullPointerException and the byte content depends on that charset. For
     * example, "AB" becomes the two bytes 65 and 66 under any ASCII-compatible charset.
     */
    public CertMgrResponse setCertReq(String certReq) {
        this.certReq = certReq.getBytes();
        return this;
    }


    public byte[] getAuthResp() {
        return authResp;
    }

    /**
     * Stores the given array as is, unlike certReq, which is converted from a String.
     */
    public CertMgrResponse setAuthResp(byte[] authResp) {
        this.authResp = authResp;
        return this;
    }

    public String getSignCert() {
        return signCert;
    }

    public CertMgrResponse setSignCert(String signCert) {
        this.signCert = signCert;
        return this;
    }

    public String getSignPubkey() {
        return signPubkey;
    }

    public CertMgrResponse setSignPubkey(String signPubkey) {
        this.signPubkey = signPubkey;
        return this;
    }

    public String getEncPubkey() {
        return encPubkey;
    }

    public CertMgrResponse setEncPubkey(String encPubkey) {
        this.encPubkey = encPubkey;
        return this;
    }

    public String getEncCert() {
        return encCert;
    }

    public CertMgrResponse setEncCert(String encCert) {
        this.encCert = encCert;
        return this;
    }

    public String getCertCid() {
        return certCid;
    }

    public CertMgrResponse setCertCid(String certCid) {
        this.certCid = certCid;
        return this;
    }

    public String getCertInfo() {
        return certInfo;
    }

    public CertMgrResponse setCertInfo(String certInfo) {
        this.certInfo = certInfo;
        return this;
    }

    public int getLeftDays() {
        return leftDays;
    }

    public CertMgrResponse setLeftDays(int leftDays) {
        this.leftDays = leftDays;
        return this;
    }

    public byte[] getSignedMsg() {
        return signedMsg;
    }

    /**
     * Uses the same String-to-bytes conversion as setCertReq, so getSignedMsg returns the encoded
     * bytes rather than the String that was passed in.
     */
    public CertMgrResponse setSignedMsg(String signedMsg) {
        this.signedMsg = signedMsg.getBytes();
        return this;
    }

    public byte[] getOriginData() {
        return originData;
    }

    /**
     * Uses the same conversion as setCertReq, so a null argument throws before the field changes.
     */
    public CertMgrResponse setOriginData(String originData) {
        this.originData = originData.getBytes();
        return this;
    }

    public byte[] getPkcs7Msg() {
        return pkcs7Msg;
    }

    public CertMgrResponse setPkcs7Msg(String pkcs7Msg) {
        this.pkcs7Msg = pkcs7Msg.getBytes();
        return this;
    }

    public byte[] getCertList() {
        return certList;
    }

    public CertMgrResponse setCertList(String certList) {
        this.certList = certList.getBytes();
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public CertMgrResponse setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public String getRevokeMessage() {
        return revokeMessage;
    }

    public CertMgrResponse setRevokeMessage(String revokeMessage) {
        this.revokeMessage = revokeMessage;
        return this;
    }


    public byte[] getCipherText() {
        return cipherText;
    }

    public CertMgrResponse setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
        return this;
    }

    public String getData() {
        return data;
    }

    public CertMgrResponse setData(String data) {
        this.data = data;
        return this;
    }

    public double getSpeedTimes() {
        return speedTimes;
    }

    public CertMgrResponse setSpeedTimes(double speedTimes) {
        this.speedTimes = speedTimes;
        return this;
    }

    public double getSpeed() {
        return speed;
    }

    public CertMgrResponse setSpeed(double speed) {
        this.speed = speed;
        return this;
    }

    public byte[] getReceiveMsg() {
        return receiveMsg;
    }

    public CertMgrResponse setReceiveMsg(byte[] receiveMsg) {
        this.receiveMsg = receiveMsg;
        return this;
    }

    public byte[] getPlainTxt() {
        return plainTxt;
    }

    public CertMgrResponse setPlainTxt(byte[] plainTxt) {
        this.plainTxt = plainTxt;
        return this;
    }

    public EncFlag getEncFlag() {
        return encFlag;
    }

    /**
     * Unlike the other setters, this one returns void, so it must be called as a separate
     * statement rather than inside a chain.
     */
    public void setEncFlag(EncFlag encFlag) {
        this.encFlag = encFlag;
    }

    /**
     * Prints only the inherited code, msg, detailMsg and ctx, with ctx shown as its element values
     * through Arrays.toString, or null when unset. None of this class's own fields are included.
     */
    @Override
    public String toString() {
        return "CertMgrResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", detailMsg='" + detailMsg + '\'' +
                ", ctx=" + Arrays.toString(ctx) +
                '}';
    }
}
