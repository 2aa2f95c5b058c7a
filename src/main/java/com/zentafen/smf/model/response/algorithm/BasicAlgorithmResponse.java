/*
 * Carries the outputs of basic cryptographic operations by adding byte-array result fields such as
 * digest, key pair, random data, ciphertext, signature and PKCS#10 request to the shared status
 * fields. Some setters return this object for chaining, while others return void, and the
 * inherited message and code setters are overridden to return this class.
 */
package com.zentafen.smf.model.response.algorithm;

import com.zentafen.smf.model.response.BaseResponse;

public class BasicAlgorithmResponse extends BaseResponse {

    /**
     * Hash计算结果
     */
    private byte[] digestText;
    /**
     * 私钥
     */
    private byte[] privateKey;
    /**
     * 公钥
     */
    private byte[] publicKey;
    /**
     * 随机数
     */
    private byte[] random;
    private byte[] session_key_heft;
    private byte[] cipherText;
    private byte[] cipherVerifyFlag;
    private byte[] cctx;
    /**
     * 签名数据
     */
    private byte[] signData;
    /**
     * P10请求
     */
    private byte[] pkcs10;

    /**
     * Object.clone makes a shallow copy, so the copy shares every byte array with this object, and
     * writing into an array through either one changes both. Since BaseResponse implements
     * Cloneable, the catch branch is not reached in practice.
     */
    @Override
    public BasicAlgorithmResponse clone() {
        try {
            return (BasicAlgorithmResponse) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Narrowing the return type lets a chain started on this class keep the BasicAlgorithmResponse
     * type, so it can still reach setRandom, setPublicKey and setPrivateKey.
     */
    @Override
    public BasicAlgorithmResponse setCode(int code) {
        super.setCode(code);
        return this;
    }


    @Override
    public BasicAlgorithmResponse setMsg(String msg) {
        super.setMsg(msg);
        return this;
    }

    @Override
    public BasicAlgorithmResponse setDetailMsg(String detailMsg) {
        super.setDetailMsg(detailMsg);
        return this;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    /**
     * Returns void, unlike setRandom and the key setters, so it cannot sit inside a setter chain.
     */
    public void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public byte[] getCipherVerifyFlag() {
        return cipherVerifyFlag;
    }

    public void setCipherVerifyFlag(byte[] cipherVerifyFlag) {
        this.cipherVerifyFlag = cipherVerifyFlag;
    }

    public byte[] getDigestText() {
        return digestText;
    }

    public void setDigestText(byte[] digestText) {
        this.digestText = digestText;
    }

    public byte[] getSession_key_heft() {
        return session_key_heft;
    }

    public void setSession_key_heft(byte[] session_key_heft) {
        this.session_key_heft = session_key_heft;
    }

    public byte[] getCctx() {
        return cctx;
    }

    public void setCctx(byte[] cctx) {
        this.cctx = cctx;
    }

    public byte[] getRandom() {
        return random;
    }

    public BasicAlgorithmResponse setRandom(byte[] random) {
        this.random = random;
        return this;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public BasicAlgorithmResponse setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public BasicAlgorithmResponse setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public byte[] getSignData() {
        return signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    public byte[] getPkcs10() {
        return pkcs10;
    }

    public void setPkcs10(byte[] pkcs10) {
        this.pkcs10 = pkcs10;
    }

    @Override
    public String toString() {
        // Prints only the code, so the messages and byte-array contents never appear in strings
        // built from this method.
        return "BasicAlgorithmResponse { code= " + code + " }";
    }
}
