/*
 * Carries the results of SSL operations by adding SSL context bytes, peer address bytes, received
 * data, an integer socket value and a send length to the shared status fields. The setters
 * declared here all return void, and these fields stay null or zero until they are set.
 */
package com.zentafen.smf.model.response.ssl;

import com.zentafen.smf.model.response.BaseResponse;

import java.util.Arrays;

/**
 *  Ssl Response
 */
public class SslResponse extends BaseResponse {

    /***
     * SSL上下文
     * */
    private byte[] sctx;          //ssl上下文

    /**
     * SSL通信目的地址
     * */
    private byte[] address;       //SSL通信对端地址

    /**
     * 接收到的消息
     * */
    private byte[] receiveMsg;

    /**
     * socket值
     * */
    private int socket;

    /**
     * 发送长度
     * */
    private int sendLength;


    /**
     * The copy is shallow, so the sctx, address and receiveMsg arrays and the inherited ctx array
     * are shared with the original.
     */
    @Override
    public SslResponse clone() {
        try {
            return (SslResponse)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }


    public byte[] getSctx() {
        return sctx;
    }

    public void setSctx(byte[] sctx) {
        this.sctx = sctx;
    }

    public byte[] getAddress() {
        return address;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public byte[] getReceiveMsg() {
        return receiveMsg;
    }

    public void setReceiveMsg(byte[] receiveMsg) {
        this.receiveMsg = receiveMsg;
    }

    public int getSocket() {
        return socket;
    }

    public void setSocket(int socket) {
        this.socket = socket;
    }

    public int getSendLength() {
        return sendLength;
    }

    public void setSendLength(int sendLength) {
        this.sendLength = sendLength;
    }

    /**
     * Lists every field of this class and of BaseResponse, printing each byte array element by
     * element through Arrays.toString, or null for an unset array, so a long receiveMsg buffer
     * produces a long string.
     */
    @Override
    public String toString() {
        return "SslResponse{" +
                "sctx=" + Arrays.toString(sctx) +
                ", address=" + Arrays.toString(address) +
                ", receiveMsg=" + Arrays.toString(receiveMsg) +
                ", socket=" + socket +
                ", sendLength=" + sendLength +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                ", detailMsg='" + detailMsg + '\'' +
                ", ctx=" + Arrays.toString(ctx) +
                ", sdkVersion='" + sdkVersion + '\'' +
                '}';
    }
}
