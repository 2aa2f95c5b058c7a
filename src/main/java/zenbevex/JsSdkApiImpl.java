/*
 * Implements the JavaScript bridge calls that web pages make through WVJBWebView. Each method
 * forwards its arguments to the auth manager, certificate helper or device manager taken from the
 * SDK in the constructor. The resulting ResultBean, or a JSON object built here, is handed to
 * respond, which delivers it to the page's callback on the UI thread. initCertHelper stores
 * deviceId, appName and conName in fields that loginByCert reuses for certHelper.init. loginByCert
 * chains a PIN check, a server random, SM3 signing and the certificate login. Locally detected
 * errors answer with JSON codes -1, -2 or -3 and a message.
 */
package zenbevex;

import android.content.Context;
import android.text.TextUtils;

import com.zentafen.IDeviceMgr;
import com.zentafen.common.bean.CertDeviceBean;
import com.zentafen.common.bean.CertInfoBean;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.enums.HASH_TYPE;
import com.zentafen.common.utils.DeviceUtils;
import com.zentafen.common.utils.GsonUtils;
import com.zentafen.common.utils.ThreadUtils;
import com.zentafen.kzt.ssologin.IKztUiasMgr;
import com.zentafen.kzt.ssologin.bean.InitResultBean;
import com.zentafen.kzt.ssologin.bean.NextAuthBean;
import com.zentafen.kzt.ssologin.bean.TicketInfoBean;
import com.zentafen.sdk.KZTSdk;
import com.zentafen.sdk.js.IJsSdkApi;
import com.zentafen.sdk.pki.ICertHelperApi;
import com.zentafen.sdk.utils.SdkLogUtils;
import com.zentafen.sdk.view.jsbridge.WVJBWebView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsSdkApiImpl implements IJsSdkApi {

    public Context context;
    public KZTSdk sdk;
    /**
     * Written by initCertHelper; loginByCert reads all three and may fill in deviceId itself.
     */
    public String deviceId, appName, conName;
    public IKztUiasMgr uiasMgr;
    public ICertHelperApi certHelper;
    public IDeviceMgr deviceMgr;


    public JsSdkApiImpl(Context context, KZTSdk sdk) {
        this.context = context;
        this.sdk = sdk;
        // The managers are fetched once here, and later calls use these references.
        uiasMgr = sdk.getKZTUiasMgr();
        certHelper = sdk.getCertHelper();
        deviceMgr = sdk.getDeviceMgr();
    }

    @Override
    public void activeDevice(String keyType, String appName, String conName, WVJBWebView.WVJBResponseCallback callback) {
        // All three values are required; if any is empty, the reply has code -2 through errorJson.
        if (TextUtils.isEmpty(keyType) ||
                TextUtils.isEmpty(appName) || TextUtils.isEmpty(conName)) {
            respond(callback, errorJson("证书信息不能为空"));
            return;
        }
        CertDeviceBean.StrJsonBean strJsonBean = new CertDeviceBean.StrJsonBean();
        strJsonBean.setKeyType(keyType);
        strJsonBean.setAppName(appName);
        strJsonBean.setConName(conName);
        // Success is reported once this call returns; only an exception would change that.
        deviceMgr.activeDevice(strJsonBean);
        respond(callback, successJson());
    }

    @Override
    public void authInit(WVJBWebView.WVJBResponseCallback callback) {
        ResultBean<InitResultBean> result = uiasMgr.authInit();
        respond(callback, result.toJSONObject());
    }

    @Override
    public void certIssuer(String client_id, String ticket, String call_back, WVJBWebView.WVJBResponseCallback callback) {
        String mTicket = ticket;
        // An empty ticket is replaced by a fresh login ticket for client_id. If that request fails
        // or has no result object, the original ticket is passed on unchanged.
        if (TextUtils.isEmpty(ticket)) {
            ResultBean<TicketInfoBean> loginTicket = uiasMgr.getLoginTicket(client_id, "");
            if (loginTicket.isSuccess()) {
                TicketInfoBean resultObj = loginTicket.getResultObj();
                if (resultObj != null) {
                    mTicket = resultObj.getTicket();
                }
            }
        }
        ResultBean<String> result = certHelper.certIssuer(client_id, mTicket, call_back);
        respond(callback, result.toJSONObject());
    }

    @Override
    public void getCertList(WVJBWebView.WVJBResponseCallback callback) {
        ResultBean<List<CertInfoBean>> certList = deviceMgr.getCertList();
        respond(callback, certList.toJSONObject());
    }

    @Override
    public void importPfxCert(String b64Pfx, String password, WVJBWebView.WVJBResponseCallback callback) {
        ResultBean<String> importPfxCert = deviceMgr.importPfxCert(b64Pfx, password);
        respond(callback, importPfxCert.toJSONObject());
    }

    @Override
    public void initCertHelper(String deviceId, String appName, String conName, String backUrl, WVJBWebView.WVJBResponseCallback callback) {
        this.deviceId = deviceId;
        // An empty deviceId falls back to the device's own identifier.
        if (TextUtils.isEmpty(deviceId)) {
            this.deviceId = DeviceUtils.getDeviceId();
        }
        this.appName = appName;
        this.conName = conName;
        try {
            // The stored this.deviceId is used here, so the fallback value reaches the helper.
            certHelper.init(this.deviceId, appName, conName, backUrl, "");
            respond(callback, successJson());
        } catch (Exception e) {
            // Any exception from init is answered as code -3 rather than propagated.
            respond(callback, buildResult(-3, "参数错误"));
        }
    }

    @Override
    public void initConfigServer(String configServer, WVJBWebView.WVJBResponseCallback callback) {
        try {
            sdk.initConfigServer(configServer);
            respond(callback, successJson());
        } catch (Exception e) {
            respond(callback, buildResult(-3, "参数错误"));
        }
    }

    /**
     * Code -2 marks input rejected before any manager call.
     */
    public final JSONObject errorJson(String msg) {
        return buildResult(-2, msg);
    }

    public final ResultBean checkPin(String pin) {
        return deviceMgr.verifyPin(pin);
    }

    @Override
    public void loginByCert(String pin, WVJBWebView.WVJBResponseCallback callback) {
        // On the success path the answer is the result returned by the certificate login step.
        ResultBean result = new ResultBean();
        // Codes here are strings ("-1"), while buildResult writes integer codes.
        if (uiasMgr == null) {
            result.setCode("-1");
            result.setError("认证模块初始化失败");
            respond(callback, result.toJSONObject());
            return;
        }

        if (deviceMgr == null) {
            result.setCode("-1");
            result.setError("证书管理模块初始化失败");
            respond(callback, result.toJSONObject());
            return;
        }

        if (TextUtils.isEmpty(pin)) {
            result.setCode("-1");
            result.setError("pin码不能为空");
            respond(callback, result.toJSONObject());
            return;
        }

        // The deviceId is first set from the device, then overwritten by the first certificate
        // whose subject id is non-empty. For example, subjects ["", "A"] give "A". If listing
        // fails, the device value remains. It stays in the field for later calls even when the
        // empty-list branch returns.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceUtils.getDeviceId();

            ResultBean<List<CertInfoBean>> certLists = deviceMgr.getCertList();
            if (certLists.isSuccess()) {
                List<CertInfoBean> certInfoBeans = certLists.getResultObj();
                if (certInfoBeans == null || certInfoBeans.size() <= 0) {
                    result.setCode("-1");
                    result.setError("证书列表为空");
                    respond(callback, result.toJSONObject());
                    return;
                } else {
                    for (CertInfoBean certInfoBean : certInfoBeans) {
                        if (!TextUtils.isEmpty(certInfoBean.getSubjectId())) {
                            deviceId = certInfoBean.getSubjectId();
                            break;
                        }
                    }
                }
            }
        }

        // appName and conName come from an earlier initCertHelper call; the fields are null if
        // none happened.
        certHelper.init(deviceId, appName, conName, "", "");

        ResultBean ret = deviceMgr.verifyPin(pin);
        if (!ret.isSuccess()) {
            SdkLogUtils.d("JsSdkApiImpl", ret.getError());
            ret.setError(ret.getError());
            ret.setCode(ret.getCode() + "");
            respond(callback, ret.toJSONObject());
            return;
        }

        // The server random is fetched only after the PIN has been accepted.
        ResultBean randResult = uiasMgr.getRandom();
        if (!randResult.isSuccess()) {
            respond(callback, randResult.toJSONObject());
            return;
        }
        String rand = (String) randResult.getResultObj();
        // The result object is JSON text, and only its "random" field is signed.
        String s = GsonUtils.getString(rand, "random");

        // The SM3 hash type code is sent as a string, with return type 1.
        ResultBean<String> strResultBean = deviceMgr.signMessage(s, String.valueOf(HASH_TYPE.SM3.getType()), 1);
        if (!strResultBean.isSuccess()) {
            respond(callback, strResultBean.toJSONObject());
            return;
        }
        String resultObj = strResultBean.getResultObj();

        // Replaces the locally built result, so the server's login answer is what the page
        // receives.
        result = uiasMgr.loginByCert("", resultObj);

        respond(callback, result.toJSONObject());
    }

    @Override
    public void loginByPwd(String clientId, String pwd, String cb_url, String clientSecret, WVJBWebView.WVJBResponseCallback callback) {
        ResultBean<NextAuthBean> result = uiasMgr.loginByPwd(clientId, pwd, cb_url, clientSecret);
        respond(callback, result.toJSONObject());
    }

    @Override
    public void logout(WVJBWebView.WVJBResponseCallback callback) {
        ResultBean result = uiasMgr.logout();
        respond(callback, result.toJSONObject());
    }

    @Override
    public void revokeCert(String cid, String pin, String cb_url, WVJBWebView.WVJBResponseCallback callback) {
        ResultBean<String> result = certHelper.certRevokeByCid(cid, pin, cb_url);
        respond(callback, result.toJSONObject());
    }

    @Override
    public void signData(String pin, byte[] b64Data, String signCert, String cb_url, WVJBWebView.WVJBResponseCallback callback) {
        // A failed PIN check is passed back as is, and nothing is signed.
        ResultBean<String> checked = checkPin(pin);
        if (!checked.isSuccess()) {
            respond(callback, checked.toJSONObject());
            return;
        }
        ResultBean<byte[]> resultBean = deviceMgr.signData(b64Data, signCert, cb_url);
        byte[] resultObj = resultBean.getResultObj();
        if (resultObj != null) {
            // Non-null signature bytes are turned into a String with the default charset and
            // passed to the String overload of toJSONObject.
            respond(callback, resultBean.toJSONObject(new String(resultObj)));
        } else {
            respond(callback, resultBean.toJSONObject());
        }
    }

    @Override
    public void signMessage(String pin, String md5HexData, String signCert, int returnType, WVJBWebView.WVJBResponseCallback callback) {
        // Same PIN gate as signData before the device signs the message.
        ResultBean<String> checked = checkPin(pin);
        if (!checked.isSuccess()) {
            respond(callback, checked.toJSONObject());
            return;
        }
        ResultBean<String> result = deviceMgr.signMessage(md5HexData, signCert, returnType);
        respond(callback, result.toJSONObject());
    }

    @Override
    public void verifyData(String certSn, String signedData, WVJBWebView.WVJBResponseCallback callback) {
        ResultBean<String> result = deviceMgr.verifyData(certSn, signedData);
        respond(callback, result.toJSONObject());
    }

    @Override
    public void verifyMessage(String certSn, String signedData, WVJBWebView.WVJBResponseCallback callback) {
        ResultBean<String> result = deviceMgr.verifyMessage(certSn, signedData);
        respond(callback, result.toJSONObject());
    }


    public final JSONObject buildResult(int type, String msg) {
        // Always holds exactly "code" and "error"; with constant keys, the catch only logs.
        JSONObject json = new JSONObject();
        try {
            json.put("code", type);
            json.put("error", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public final JSONObject successJson() {
        JSONObject json = new JSONObject();
        try {
            // Code 0 is the success code the bridge methods send after calls that have no result
            // object.
            json.put("code", 0);
            json.put("error", "调用成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public final void respond(final WVJBWebView.WVJBResponseCallback callback, final JSONObject data) {
        // Callers on any thread get their answer delivered on the UI thread through ThreadUtils.
        ThreadUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                callback.callback(data);
            }
        });
    }

}
