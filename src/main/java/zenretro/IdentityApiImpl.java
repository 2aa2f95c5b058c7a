/*
 * Implements identity operations through the identity service: real-name bind and register,
 * account activation, password change and set, version check, flow status, device listing and
 * removal, and app report uploads. JSON bodies are built where needed. Every method hands the
 * resulting Retrofit call, with a name label, to the shared RetrofitManager, which produces the
 * ResultBean. The service is fetched once in the constructor and reused for all calls.
 */
package zenretro;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.GsonUtils;
import com.zentafen.kzt.ssologin.api.IIdentityApi;
import com.zentafen.kzt.ssologin.api.retrofit.IIdentityService;
import com.zentafen.kzt.ssologin.bean.ActivationProcessBean;
import com.zentafen.kzt.ssologin.bean.ReportDynamicBean;
import com.zentafen.kzt.ssologin.bean.ReportStaticBean;

import java.util.List;

import crypto.Sm4HexCipher;
import quadavio.RetrofitManager;

/**
 * 身份验证相关 API 实现类
 */
public class IdentityApiImpl implements IIdentityApi {

    public final RetrofitManager client = RetrofitManager.getInstance();
    public final IIdentityService service;

    public IdentityApiImpl() {
        this.service = client.getIdentityService();
    }

    @Override
    public ResultBean sso81tbind(String displayName, String idCardNo, String face) {
        // Uses the same three-field body as sso81tRegister; only the service endpoint differs. A
        // null argument is added as a JSON null.
        JsonObject params = new JsonObject();
        params.addProperty("displayName", displayName);
        params.addProperty("idCardNo", idCardNo);
        params.addProperty("face", face);
        return client.parseResponse("sso81tbind", service.sso81tbind(params));
    }

    @Override
    public ResultBean sso81tRegister(String displayName, String idCardNo, String face) {
        JsonObject params = new JsonObject();
        params.addProperty("displayName", displayName);
        params.addProperty("idCardNo", idCardNo);
        params.addProperty("face", face);
        return client.parseResponse("sso81tRegister", service.sso81tRegister(params));
    }


    @Override
    public ResultBean activationCommit(String activeToken) {
        return client.parseResponse("activationCommit", service.activationCommit(activeToken));
    }

    @Override
    public ResultBean activationProcess(ActivationProcessBean activationProcessBean) {
        // The bean serializes itself through its own toJson, not through GsonUtils as the report
        // methods do.
        return client.parseResponse("activationProcess", service.activationProcess(activationProcessBean.toJson()));
    }

    @Override
    public ResultBean changePwd(JsonObject retJson) {
        return client.parseResponse("changePwd", service.changePwd(retJson));
    }

    @Override
    public ResultBean changePwdV2(JsonObject retJson) {
        return client.parseResponse("changePwd", service.changePwdV2(retJson));
    }

    @Override
    public ResultBean checkVersion(String versionNumber, int all) {
        return client.parseResponse("checkVersion", service.checkVersion(versionNumber, all));
    }

    @Override
    public ResultBean getFlowStatus(String s) {
        return client.parseResponse("getFlowStatus", service.getFlowStatus(s));
    }

    @Override
    public ResultBean getPwdExpirePolicy(String userId) {
        return client.parseResponse("getPwdExpirePolicy", service.getPwdExpirePolicy(userId));
    }

    @Override
    public ResultBean reportDynamic(List applist) {
        JsonArray jsonArray = new JsonArray();
        // The raw List is cast to ReportDynamicBean elements without a check, so an element of
        // another type throws ClassCastException when the loop reaches it. Each bean becomes a
        // JsonObject and the whole array is sent as one body, so an empty list sends an empty
        // array.
        for (ReportDynamicBean e : (List<ReportDynamicBean>) applist) {
            jsonArray.add(GsonUtils.toJsonObj(e));
        }

        return client.parseResponse("reportDynamic", service.reportDynamic(jsonArray));

    }

    @Override
    public ResultBean reportStatic(List applist) {
        JsonArray jsonArray = new JsonArray();
        // Same conversion as reportDynamic, with ReportStaticBean elements.
        for (ReportStaticBean e : (List<ReportStaticBean>) applist) {
            jsonArray.add(GsonUtils.toJsonObj(e));
        }
        return client.parseResponse("reportStatic", service.reportStatic(jsonArray));
    }

    @Override
    public ResultBean sendSms(String userId) {
        return client.parseResponse("sendSms", service.sendSms(userId));
    }

    @Override
    public ResultBean setPwd(String userId, String password) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", userId);
        // The plain password never goes into the body. newPwd holds the hex output of
        // Sm4HexCipher.encryptToHex over userId and password, and pwdEncrypt labels the scheme as
        // SM4.
        jsonObject.addProperty("newPwd", Sm4HexCipher.encryptToHex(userId, password));
        jsonObject.addProperty("pwdEncrypt", "SM4");
        return client.parseResponse("setPwd", service.setPwd(jsonObject));
    }


    @Override
    public ResultBean queryDeviceList(String userId) {
        return client.parseResponse("queryDeviceList", service.queryDeviceList(userId));
    }

    @Override
    public ResultBean removeDevice(String userId, String deviceSn) {
        return client.parseResponse("removeDevice", service.removeDevice(userId, deviceSn));
    }

}
