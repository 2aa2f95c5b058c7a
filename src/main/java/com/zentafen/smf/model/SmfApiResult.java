/*
 * Carries the outcome of an SDK call: a status code, message text and many optional output fields,
 * of which a call fills only those it produces. Most setters return this so a result can be built
 * in one chained expression, but setB64EncData and setSession_heft return void and end a chain.
 * Arrays are stored and returned by reference without copying, so callers share them with the
 * result. isSuccess reads only the code and never the payload fields.
 */
package com.zentafen.smf.model;

import com.zentafen.smf.constant.CertStatus;

/**
 * 接口返回 <br/>
 * 大部分返回为单一字符串的接口方法通过在对象内设置字段，获得返回值
 */
public class SmfApiResult {

    /**
     * 返回码
     */
    private int code;

    /**
     * 返回信息
     */
    private String message;

    /**
     * 详细信息
     */
    private String detail_message;

    /**
     * 用户请求单例 用于返回
     */
    private byte[] ctx;
    /**
     * 用户证书实例 用于返回
     */
    private byte[] cctx;
    /**
     * 用户摘要实例 用于返回
     */
    private byte[] dctx;
    /**
     * 用户安全套接字实例 用于返回
     */
    private byte[] sctx;

    /**
     * Base64后的证书数据
     */
    private String b64Cert;
    /**
     * Base64后的公钥数据
     */
    private String b64PublicKey;

    /**
     * 证书列表
     */
    private String certList;
    /**
     * 签名数据
     */
    private String signedMsg;
    /**
     * 证书状态
     */
    private CertStatus certStatus;
    /**
     * 证书鉴别返回信息
     */
    private byte[] authResp;
    /**
     * 重试次数
     */
    private int retryCount;
    /**
     * 证书请求信息
     */
    private byte[] certRequest;
    /**
     * 证书唯一标识
     */
    private String certCid;
    /**
     * 证书信息
     */
    private String certInfo;
    /**
     * 证书剩余天数
     */
    private int leftDays;
    /**
     * 原数据
     */
    private byte[] original;
    /**
     * Pkcs7Message 信息
     */
    private String pkcs7Msg;

    /**
     * Base64后的加密数据
     */
    private String b64EncData;

    /**
     * 密文信息
     */
    private byte[] cipherText;

    /**
     * 加密验证标识
     */
    private byte[] cipher_verify_flag;

    /**
     * 摘要信息
     */
    private byte[] digestText;

    /**
     * 地址信息
     */
    private byte[] address;

    /**
     * 接收到的消息信息
     */
    private byte[] receiveMsg;
    /**
     * 套接字信息
     */
    private int socket;
    /**
     * 发送长度
     */
    private int sendLength;
    /**
     * 版本号
     */
    private String sdkVersion;
    /**
     * 密钥id
     */
    private byte[] session_heft;
    /**
     * 随机数
     */
    private byte[] random;
    /**
     * 数据
     */
    private String data;
    /**
     * 花费时长
     */
    private double spendTimes;
    /**
     * 速度
     */
    private double speed;
    /**
     * 公钥
     */
    private byte[] publicKey;
    /**
     * 私钥
     */
    private byte[] privateKey;
    /**
     * 吊销信息
     */
    private String revokeMessage;
    /**
     * 加密标识
     */
    private int encFlag;

    /**
     * Leaves code at its default 0, so a result built this way reports success through isSuccess
     * until setCode stores a nonzero value.
     */
    public SmfApiResult() {

    }

    /**
     * Sets only the status; message, detail message and every payload field stay null or zero.
     */
    public SmfApiResult(int code) {
        this.code = code;
    }

    /**
     * Sets status and short message together; the detail message stays null until
     * setDetailMessage.
     */
    public SmfApiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns this so a caller can write new SmfApiResult().setCode(rc).setMessage(msg) in one
     * expression.
     */
    public SmfApiResult setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public SmfApiResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getDetailMessage() {
        return detail_message;
    }

    /**
     * Holds longer explanatory text beside the short message; isSuccess ignores both.
     */
    public SmfApiResult setDetailMessage(String detail_message) {
        this.detail_message = detail_message;
        return this;
    }

    public String getRevokeMessage() {
        return revokeMessage;
    }

    /**
     * Stores revocation text; like the other String fields, it stays null unless a call sets it.
     */
    public SmfApiResult setRevokeMessage(String revokeMessage) {
        this.revokeMessage = revokeMessage;
        return this;
    }

    public byte[] getCtx() {
        return ctx;
    }

    /**
     * Keeps the caller's array itself, so getCtx returns the same object and later changes made on
     * either side show through.
     */
    public SmfApiResult setCtx(byte[] ctx) {
        this.ctx = ctx;
        return this;
    }

    public byte[] getCctx() {
        return cctx;
    }

    /**
     * Handles the reference the same way as setCtx: the array is neither copied nor checked for
     * null.
     */
    public SmfApiResult setCctx(byte[] cctx) {
        this.cctx = cctx;
        return this;
    }

    public byte[] getDctx() {
        return dctx;
    }

    public SmfApiResult setDctx(byte[] dctx) {
        this.dctx = dctx;
        return this;
    }

    public byte[] getSctx() {
        return sctx;
    }

    public SmfApiResult setSctx(byte[] sctx) {
        this.sctx = sctx;
        return this;
    }

    public String getB64Cert() {
        return b64Cert;
    }

    public SmfApiResult setB64Cert(String b64Cert) {
        this.b64Cert = b64Cert;
        return this;
    }

    public String getB64PublicKey() {
        return b64PublicKey;
    }

    public SmfApiResult setB64PublicKey(String b64PublicKey) {
        this.b64PublicKey = b64PublicKey;
        return this;
    }

    public String getCertList() {
        return certList;
    }

    public SmfApiResult setCertList(String certList) {
        this.certList = certList;
        return this;
    }

    public String getSignedMsg() {
        return signedMsg;
    }

    public SmfApiResult setSignedMsg(String signedMsg) {
        this.signedMsg = signedMsg;
        return this;
    }

    public CertStatus getCertStatus() {
        return certStatus;
    }

    /**
     * A null certStatus means no status was set, since the field has no default value.
     */
    public SmfApiResult setCertStatus(CertStatus certStatus) {
        this.certStatus = certStatus;
        return this;
    }

    public byte[] getAuthResp() {
        return authResp;
    }

    public SmfApiResult setAuthResp(byte[] authResp) {
        this.authResp = authResp;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * retryCount defaults to 0, so reading zero cannot show whether a call set it or left it
     * untouched.
     */
    public SmfApiResult setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public byte[] getCertRequest() {
        return certRequest;
    }

    public SmfApiResult setCertRequest(byte[] certRequest) {
        this.certRequest = certRequest;
        return this;
    }

    public String getCertCid() {
        return certCid;
    }

    public SmfApiResult setCertCid(String certCid) {
        this.certCid = certCid;
        return this;
    }

    public String getCertInfo() {
        return certInfo;
    }

    public SmfApiResult setCertInfo(String certInfo) {
        this.certInfo = certInfo;
        return this;
    }

    public int getLeftDays() {
        return leftDays;
    }

    /**
     * leftDays also defaults to 0, which reads the same as an explicit zero.
     */
    public SmfApiResult setLeftDays(int leftDays) {
        this.leftDays = leftDays;
        return this;
    }

    public byte[] getOriginal() {
        return original;
    }

    /**
     * Stores the array as given; getOriginal hands back that same object.
     */
    public SmfApiResult setOriginal(byte[] original) {
        this.original = original;
        return this;
    }

    public String getPkcs7Msg() {
        return pkcs7Msg;
    }

    public SmfApiResult setPkcs7Msg(String pkcs7Msg) {
        this.pkcs7Msg = pkcs7Msg;
        return this;
    }


    /**
     * Reads b64EncData, the field written by setB64EncData; the getter's name drops the B64
     * prefix.
     */
    public String getEncData() {
        return b64EncData;
    }

    /**
     * Returns void, unlike most setters here, so it cannot be placed inside a setter chain.
     */
    public void setB64EncData(String b64EncData) {
        this.b64EncData = b64EncData;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public SmfApiResult setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
        return this;
    }

    public byte[] getCipherVerifyFlag() {
        return cipher_verify_flag;
    }

    /**
     * The getter and setter use camel case while the field keeps its underscore name.
     */
    public SmfApiResult setCipherVerifyFlag(byte[] cipher_verify_flag) {
        this.cipher_verify_flag = cipher_verify_flag;
        return this;
    }

    public byte[] getDigestText() {
        return digestText;
    }

    public SmfApiResult setDigestText(byte[] digestText) {
        this.digestText = digestText;
        return this;
    }

    public byte[] getAddress() {
        return address;
    }

    public SmfApiResult setAddress(byte[] address) {
        this.address = address;
        return this;
    }

    public byte[] getReceiveMsg() {
        return receiveMsg;
    }

    public SmfApiResult setReceiveMsg(byte[] receiveMsg) {
        this.receiveMsg = receiveMsg;
        return this;
    }

    public int getSocket() {
        return socket;
    }

    /**
     * socket is a plain int, and 0 is both its default and a value that could be stored.
     */
    public SmfApiResult setSocket(int socket) {
        this.socket = socket;
        return this;
    }

    public int getSendLength() {
        return sendLength;
    }

    /**
     * sendLength likewise stays 0 until set.
     */
    public SmfApiResult setSendLength(int sendLength) {
        this.sendLength = sendLength;
        return this;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public SmfApiResult setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    /**
     * The getter and setter keep the field's spelling; the setter's parameter is named
     * session_key, but the value lands in session_heft.
     */
    public byte[] getSession_heft() {
        return session_heft;
    }

    /**
     * Returns void, so a setter chain must end before this call.
     */
    public void setSession_heft(byte[] session_key) {
        this.session_heft = session_key;
    }

    public byte[] getRandom() {
        return random;
    }

    public SmfApiResult setRandom(byte[] random) {
        this.random = random;
        return this;
    }

    public String getData() {
        return data;
    }

    public SmfApiResult setData(String data) {
        this.data = data;
        return this;
    }

    public double getSpendTimes() {
        return spendTimes;
    }

    /**
     * spendTimes and speed are doubles that read 0.0 until set; nothing here derives one from the
     * other.
     */
    public SmfApiResult setSpendTimes(double spendTimes) {
        this.spendTimes = spendTimes;
        return this;
    }

    public double getSpeed() {
        return speed;
    }

    public SmfApiResult setSpeed(double speed) {
        this.speed = speed;
        return this;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * Stores the key bytes by reference, with no copy or length check.
     */
    public SmfApiResult setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    /**
     * Returns the stored array itself, so zeroing or editing its bytes changes what this result
     * holds.
     */
    public byte[] getPrivateKey()
    {
        return privateKey;
    }

    public SmfApiResult setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
        return this;

    }

    /**
     * Success means exactly code 0; message and payload fields are not consulted, so a result can
     * report success with every payload null.
     */
    public boolean isSuccess() {
        return this.code == 0;
    }

    public int getEncFlag() {
        return encFlag;
    }

    /**
     * encFlag is a plain int that defaults to 0.
     */
    public SmfApiResult setEncFlag(int encFlag) {
        this.encFlag = encFlag;
        return this;
    }

}
