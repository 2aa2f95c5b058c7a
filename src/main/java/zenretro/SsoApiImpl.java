/*
 * Builds the JSON bodies for the single sign-on flow and sends them through the SSO service. The
 * flow covers auth init, random challenges, login, tickets, session renewal and logout,
 * second-factor auth, QR login, and SMS, email and picture codes. Some bodies wrap their fields in
 * a nested data object, others are flat, and some are forwarded exactly as the caller built them.
 * Each method turns its body into a Retrofit call and passes it, labelled with its own method
 * name, to the shared RetrofitManager, which returns the ResultBean.
 */
package zenretro;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zentafen.common.bean.DeviceInfo;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.GsonUtils;
import com.zentafen.kzt.ssologin.api.ISsoApi;
import com.zentafen.kzt.ssologin.api.retrofit.ISsoService;

import java.util.List;

import quadavio.RetrofitManager;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 单点登录相关 API 实现类
 */
public class SsoApiImpl implements ISsoApi {

    public final RetrofitManager client = RetrofitManager.getInstance();
    public final ISsoService service;

    public SsoApiImpl() {
        this.service = client.getSsoService();
    }

    @Override
    public ResultBean authInit(DeviceInfo deviceInfo) {
        // The device is serialized to a JSON string and parsed back into a JsonObject so it can be
        // nested as data.device. The body becomes {"data":{"device":{...}}}.
        String deviceJson = GsonUtils.toJson(deviceInfo);
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        data.add("device", GsonUtils.toJsonObject(deviceJson));
        params.add("data", data);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.authInit(params);
        return client.parseResponse("authInit", call);
    }

    @Override
    public ResultBean confirmQrInfo(String path, String appId, String qrSign, String signAlg) {
        // The QR signature goes out under the key sign, with signAlg naming its algorithm. The
        // path is passed to the service separately from the body.
        JsonObject params = new JsonObject();
        params.addProperty("appId", appId);
        params.addProperty("sign", qrSign);
        params.addProperty("signAlg", signAlg);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.confirmQrInfo(path, params);
        return client.parseResponse("confirmQrInfo", call);
    }

    @Override
    public ResultBean continueLogin(String sessionId, String serviceUrl, JsonObject params) {
        // Writes sessionId and serviceUrl into the caller's own JsonObject, so the caller's object
        // is changed and any keys it already had with these names are overwritten. A null params
        // throws NullPointerException.
        params.addProperty("sessionId", sessionId);
        params.addProperty("serviceUrl", serviceUrl);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.continueLogin(params);
        return client.parseResponse("continueLogin", call);
    }

    @Override
    public ResultBean forgetPasswordResetPwd(JsonObject jsonObject) {
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.forgetPasswordResetPwd(jsonObject);
        return client.parseResponse("forgetPasswordResetPwd", call);
    }

    @Override
    public ResultBean forgetPasswordSendSmsCode(String mobileNo) {
        // Sends {"data":{"mobile":...}}, the same shape getMobileCode uses; only the service
        // endpoint differs.
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("mobile", mobileNo);
        params.add("data", data);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.forgetPasswordSendSmsCode(params);
        return client.parseResponse("forgetPasswordSendSmsCode", call);
    }

    @Override
    public ResultBean getAutoLoginTicket(String sessionId, String serviceUrl, String appUrl, String appId) {
        JsonObject params = new JsonObject();
        params.addProperty("sessionId", sessionId);
        // Each optional field is added only when non-empty, so a null or "" value leaves the key
        // out instead of sending an empty string. sessionId is always sent, even when null.
        if (!TextUtils.isEmpty(serviceUrl)) {
            params.addProperty("serviceUrl", serviceUrl);
        }
        if (!TextUtils.isEmpty(appUrl)) {
            params.addProperty("appUrl", appUrl);
        }
        if (!TextUtils.isEmpty(appId)) {
            params.addProperty("appId", appId);
        }
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.getAutoLoginTicket(params);
        return client.parseResponse("getAutoLoginTicket", call);
    }

    @Override
    public ResultBean getEmailCode(String email){
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("email",email);
        params.add("data",data);

        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.getEmailCode(params);
        return client.parseResponse("getEmailCode", call);
    }

    @Override
    public ResultBean getLoginTicket(String sessionId, String appIdOrAppUrl, String paramName) {
        JsonObject params = new JsonObject();
        if (appIdOrAppUrl.contains(".") || appIdOrAppUrl.contains("http")) {
            params.addProperty("appUrl", appIdOrAppUrl);
        } else {
            params.addProperty("appId", appIdOrAppUrl);
        }
        params.addProperty("sessionId", sessionId);
        if (!TextUtils.isEmpty(paramName)) {
            // paramName is sent under the key clientId, and only when it is non-empty.
            params.addProperty("clientId", paramName);
        }
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.getLoginTicket(params);
        return client.parseResponse("getLoginTicket", call);
    }

    @Override
    public ResultBean getMobileCode(String mobileNo) {
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("mobile", mobileNo);
        params.add("data", data);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.getMobileCode(params);
        return client.parseResponse("getMobileCode", call);
    }

    @Override
    public ResultBean getPicCode(JsonObject params) {
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.getPicCode(params);
        return client.parseResponse("getPicCode", call);
    }

    @Override
    public ResultBean getQrInfo(String path, String appId, String random) {
        JsonObject params = new JsonObject();
        params.addProperty("appId", appId);
        // The random value is sent under the key sessionId, and the path goes to the service
        // beside the body.
        params.addProperty("sessionId", random);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.getQrInfo(path, params);
        return client.parseResponse("getQrInfo", call);
    }

    @Override
    public ResultBean getRandom(String authnContextId, String sessionid) {
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        // sessionId takes priority: when it is non-empty, only it is sent, and authnContextId is
        // used only when sessionId is null or empty. With sessionid "s1" and any context id, data
        // is {"sessionId":"s1"}.
        if (!TextUtils.isEmpty(sessionid)) {
            data.addProperty("sessionId", sessionid);
        } else {
            data.addProperty("authnContextId", authnContextId);
        }
        params.add("data", data);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.getRandom(params);
        return client.parseResponse("getRandom", call);
    }

    @Override
    public ResultBean getSecondRandom(String authnContextId) {
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        // Unlike getRandom, there is no session fallback: the context id is always sent, and the
        // call goes to the service's secondAuthRandom endpoint.
        data.addProperty("authnContextId", authnContextId);
        params.add("data", data);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.secondAuthRandom(params);
        return client.parseResponse("getSecondRandom", call);
    }

    /**
     * The caller builds the full login body, and it is forwarded unchanged.
     */
    @Override
    public ResultBean login(JsonObject params) {
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.login(params);
        return client.parseResponse("login", call);
    }

    /**
     * Same pass-through as login, sent to the loginV2 endpoint.
     */
    @Override
    public ResultBean loginV2(JsonObject params) {
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.loginV2(params);
        return client.parseResponse("loginV2", call);
    }

    @Override
    public ResultBean logout(String sessionId) {
        JsonObject params = new JsonObject();
        // Logout uses a flat body with sessionId at the top level, while renewSession nests the
        // same field under data.
        params.addProperty("sessionId", sessionId);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.logout(params);
        return client.parseResponse("logout", call);
    }

    @Override
    public ResultBean renewSession(String sessionId) {
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("sessionId", sessionId);
        params.add("data", data);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.renewSession(params);
        return client.parseResponse("renewSession", call);
    }

    @Override
    public ResultBean secondAuthInit(DeviceInfo deviceinfo, List authnTypes, String spAppId) {
        JsonObject data = new JsonObject();
        // The device and authnTypes are converted straight to Gson trees here, unlike authInit's
        // string round trip; the raw authnTypes List goes out as a JSON array. The body is
        // {"data":{"device":..,"authnTypes":[..],"appId":..}}.
        data.add("device", GsonUtils.toJsonObj(deviceinfo));
        data.add("authnTypes", GsonUtils.toJsonArr(authnTypes));
        data.addProperty("appId", spAppId);
        JsonObject params = new JsonObject();
        params.add("data", data);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.secondAuthInit(params);
        return client.parseResponse("secondAuthInit", call);
    }

    @Override
    public ResultBean secondAuthLogin(JsonObject data) {
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.secondAuthLogin(data);
        return client.parseResponse("secondAuthLogin", call);
    }

    @Override
    public ResultBean secondAuthValidate(String retrievalKey, String ticket) {
        JsonObject params = new JsonObject();
        // retrievalKey is sent under the key appId, beside the ticket.
        params.addProperty("appId", retrievalKey);
        params.addProperty("ticket", ticket);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.secondAuthValidate(params);
        return client.parseResponse("secondAuthValidate", call);
    }

    @Override
    public ResultBean sendSmsByPwd(JsonObject params) {
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.getMobileCodeByPwd(params);
        // Forwards the caller's body to the service's getMobileCodeByPwd endpoint, under the label
        // sendSmsByPwd.
        return client.parseResponse("sendSmsByPwd", call);
    }

    @Override
    public ResultBean verifyMobileCode(String mobileNo, String smsCode) {
        JsonObject data = new JsonObject();
        JsonObject params = new JsonObject();
        // The mobile number and code go flat at the top level of the body.
        params.addProperty("mobile", mobileNo);
        params.addProperty("code", smsCode);
        // 声明 Call 并调用解析
        Call<ResponseBody> call = service.verifyMobileCode(params);
        return client.parseResponse("verifyMobileCode", call);
    }

}
