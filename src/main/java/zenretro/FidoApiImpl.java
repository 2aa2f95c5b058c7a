/*
 * Wraps the FIDO service: it fetches registration and authentication requests, and posts the
 * client's responses or a deregistration. Caller-built JsonObject bodies are forwarded unchanged.
 * Each method creates a Retrofit call and hands it, labelled with the method name, to the shared
 * RetrofitManager, which turns it into a ResultBean.
 */
package zenretro;

import com.google.gson.JsonObject;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.api.IFidoApi;
import com.zentafen.kzt.ssologin.api.retrofit.IFidoService;

import quadavio.RetrofitManager;

/**
 * FIDO认证相关 API 实现类
 */
public class FidoApiImpl implements IFidoApi {

    public final RetrofitManager client = RetrofitManager.getInstance();
    public final IFidoService service;

    public FidoApiImpl() {
        this.service = client.getFidoService();
    }

    @Override
    public ResultBean authResponse(JsonObject params) {
        return client.parseResponse("authResponse", service.authResponse(params));
    }

    @Override
    public ResultBean deregRequest(JsonObject params) {
        return client.parseResponse("deregRequest", service.deregRequest(params));
    }

    /**
     * Takes no arguments, unlike getRegRequest, which needs the user id.
     */
    @Override
    public ResultBean getAuthRequest() {
        return client.parseResponse("getAuthRequest", service.getAuthRequest());
    }

    @Override
    public ResultBean getRegRequest(String userId) {
        return client.parseResponse("getRegRequest", service.getRegRequest(userId));
    }

    @Override
    public ResultBean regResponse(JsonObject params) {
        return client.parseResponse("regResponse", service.regResponse(params));
    }
}
