/*
 * Holds the status fields shared by every response type: an integer code, a short and a detailed
 * message, a server context byte array and an SDK version string. Each setter returns the object
 * so calls can be chained, and subclasses narrow those return types.
 */
package com.zentafen.smf.model.response;

public class BaseResponse implements Cloneable {

    /**
     * 错误码
     */
    protected int code = 0;
    /**
     * 简短提示消息
     */
    protected String msg;

    /**
     * 详细错误消息
     */
    protected String detailMsg;

    /**
     * 服务端上下文
     */
    protected byte[] ctx;

    /**
     * SDK版本号
     */
    protected String sdkVersion;

    /**
     * Zero is the only success value, and because code starts at 0 a new response counts as
     * successful until setCode changes it.
     */
    public boolean isSuccessful() {
        return this.code == 0;
    }

    public int getCode() {
        return code;
    }

    public BaseResponse setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public BaseResponse setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getDetailMsg() {
        return detailMsg;
    }

    public BaseResponse setDetailMsg(String detailMsg) {
        this.detailMsg = detailMsg;
        return this;
    }

    public byte[] getCtx() {
        return ctx;
    }

    public BaseResponse setCtx(byte[] ctx) {
        this.ctx = ctx;
        return this;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public BaseResponse setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }
}
