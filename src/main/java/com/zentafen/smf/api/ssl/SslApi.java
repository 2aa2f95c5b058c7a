/*
 * Wraps the SSL calls of the inherited smfApi and keeps two things between calls: the SSL context
 * handle sctx and one shared SslResponse. sslNew, or its client-auth variant, must succeed first,
 * because those are the only places sctx is set; before that, later calls pass it on as null.
 * init, sslNew and the three connect methods write into the shared response, so it builds up ctx,
 * sctx and socket. All other calls work on a clone, so they return those values without changing
 * the shared one. Except in sslPending, each result goes through updateResponse. Payload fields
 * such as sctx, socket, address or received bytes are copied only when the response then shows
 * success.
 */
package com.zentafen.smf.api.ssl;

import com.zentafen.smf.api.AbstractSmfApi;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.response.ssl.SslResponse;

class SslApi extends AbstractSmfApi<SslResponse> {

    /**
     * Shared state across calls: init stores ctx here and setup calls add sctx and socket. Later
     * calls clone it as their starting point, so each result carries that context.
     */
    protected SslResponse response = new SslResponse();
    private byte[] sctx = null;

    protected void init(byte[] ctx) {
        smfApi.setCtx(ctx);
        response.setCtx(ctx);
    }

    protected SslResponse sslNew() {
        SmfApiResult result = smfApi.sslNew();
        updateResponse(result, response);
        if (response.getCode() == 0) {
            sctx = result.getSctx();
            response.setSctx(result.getSctx());
        }
        return response;
    }

    /**
     * Same as sslNew but goes through sslNewEx with the client-authentication choice; on failure
     * sctx is not assigned, so any earlier handle stays in place.
     */
    protected SslResponse sslNew(boolean isClientAuth) {
        SmfApiResult result = smfApi.sslNewEx(isClientAuth);
        updateResponse(result, response);
        if (response.getCode() == 0) {
            sctx = result.getSctx();
            response.setSctx(result.getSctx());
        }
        return response;
    }

    /**
     * Two steps: connect, then ask for the socket the connection uses. The second call runs only
     * if the first succeeded, and the socket is stored only if both did. A failed connect
     * therefore leaves the response's earlier socket value.
     */
    protected SslResponse sslConnect(String ip, int port, int type) {
        updateResponse(smfApi.sslConnect(sctx, ip, port, type), response);
        if (response.isSuccessful()) {
            SmfApiResult result = smfApi.sslGetSocket(sctx);
            updateResponse(result, response);
            if (response.isSuccessful()) {
                response.setSocket(result.getSocket());
            }
        }
        return response;
    }

    /**
     * Same two-step pattern as sslConnect, but over a socket the caller already connected;
     * sslConnectAsynSocket below differs only in the smfApi call it makes.
     */
    protected SslResponse sslConnectSynSocket(int socket) {
        updateResponse(smfApi.sslConnectSynSocket(sctx, socket), response);
        if (response.isSuccessful()) {
            SmfApiResult result = smfApi.sslGetSocket(sctx);
            updateResponse(result, response);
            if (response.isSuccessful()) {
                response.setSocket(result.getSocket());
            }
        }
        return response;
    }

    protected SslResponse sslConnectAsynSocket(int socket) {
        updateResponse(smfApi.sslConnectAsynSocket(sctx, socket), response);
        if (response.isSuccessful()) {
            SmfApiResult result = smfApi.sslGetSocket(sctx);
            updateResponse(result, response);
            if (response.isSuccessful()) {
                response.setSocket(result.getSocket());
            }
        }
        return response;
    }

    protected SslResponse sslGetClientAddress() {
        SslResponse response = this.response.clone();
        SmfApiResult result = smfApi.sslGetClientAddress(sctx);
        updateResponse(result, response);

        if (response.getCode() == 0) {
            response.setAddress(result.getAddress());
        }
        return response;
    }

    protected SslResponse sslSend(byte[] sendMsg) {
        SslResponse response = this.response.clone();
        SmfApiResult result = smfApi.sslSend(sctx, sendMsg);
        updateResponse(result, response);
        if (response.isSuccessful()) {
            response.setSendLength(result.getSendLength());
        }
        return response;
    }

    protected SslResponse sslRecv() {
        SslResponse response = this.response.clone();
        SmfApiResult result = smfApi.sslRecv(sctx);
        updateResponse(result, response);
        if (response.getCode() == 0) {
            response.setReceiveMsg(result.getReceiveMsg());
        }
        return response;
    }

    protected SslResponse sslShutdown() {
        SslResponse response = this.response.clone();
        updateResponse(smfApi.sslShutdown(sctx), response);
        return response;
    }

    protected SslResponse sslClearSession() {
        SslResponse response = this.response.clone();
        updateResponse(smfApi.sslClearSession(sctx), response);
        return response;
    }

    protected SslResponse sslFree() {
        SslResponse response = this.response.clone();
        updateResponse(smfApi.sslFree(sctx), response);
        return response;
    }

    protected SslResponse sslSetSocket(int socket) {
        SslResponse response = this.response.clone();
        updateResponse(smfApi.sslSetSocket(sctx, socket), response);
        return response;
    }

    protected SslResponse sslGetSocket() {
        SslResponse response = this.response.clone();
        SmfApiResult result = smfApi.sslGetSocket(sctx);
        updateResponse(result, response);
        if (response.getCode() == 0) {
            response.setSocket(result.getSocket());
        }
        return response;
    }

    /**
     * Skips updateResponse and copies the raw code as-is, so a positive value comes back unchanged
     * and only a negative one brings a message. SslClient.sslRecv keeps reading while this code is
     * above zero.
     */
    protected SslResponse sslPending() {
        SslResponse response = this.response.clone();
        SmfApiResult result = smfApi.sslPending(sctx);
        int code = result.getCode();
        response.setCode(code);
        if (code < 0) {
            response.setMsg(result.getMessage());
        }
        return response;
    }

}
