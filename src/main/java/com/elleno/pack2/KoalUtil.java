/*
 * Turns the H5 pages' identity calls into calls on the SDK's single instance, and wraps every
 * answer through toResult. Every account call reaches the SDK through uias, which runs the
 * synchronized init once. If a setup step fails, its result becomes the call's answer and ready
 * stays false, so the next call tries the whole setup again. A successful login or renewal keeps
 * the session id in static state and sets up the certificate helper for the user. The certificate
 * calls skip init and need that helper. reset logs out and clears both ready and the session id.
 */
package com.elleno.pack2;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.zentafen.IDeviceMgr;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.smf.SmfCertHelperImpl;
import com.zentafen.kzt.ssologin.IKztUiasMgr;
import com.zentafen.kzt.ssologin.bean.InitResultBean;
import com.zentafen.kzt.ssologin.bean.NextAuthBean;
import com.zentafen.kzt.ssologin.bean.TicketInfoBean;
import com.zentafen.sdk.KZTSdk;
import com.zentafen.sdk.pki.ICertHelperApi;

import java.io.File;

/**
 * 统一身份认证(KZT SDK)桥接: the user.koal* handlers of the H5 pages. Every call answers
 * {result: 0 | -1, detail: {code, error, result}}, detail being the SDK's answer.
 * The SDK is set up on first use against the gateway of the setting (system property
 * "koal.gateway", else the string koal_gateway_url), which lists the addresses of the other servers.
 */
public class KoalUtil {
    private static final String TAG = "koal";
    /**
     * True only after both the config server and authInit succeeded; written under the class lock.
     */
    private static boolean ready;
    /**
     * Session of the last successful login or renewal; renew and keepAlive use it.
     */
    private static String sessionId;

    /**
     * Answers null when the SDK is ready, otherwise the result of the step that failed.
     */
    private static synchronized ResultBean<?> init(CoreActivity main) {
        if (ready) {
            return null;
        }
        KZTSdk sdk = KZTSdk.getInstance();
        // The SDK keeps its files in a kzt folder under the app's files directory, with its logs
        // in a log folder beneath it.
        File dir = new File(main.getFilesDir(), "kzt");
        String appId = main.getString(R.string.koal_app_id);
        // the app id is the key of the signed requests; the secret stays the SDK's own
        sdk.initSdk(main.getApplication(), dir.getAbsolutePath(), new File(dir, "log").getAbsolutePath(),
                appId, null, null);
        sdk.setCertHelperImpl(SmfCertHelperImpl.getInstance());
        // A system property overrides the gateway address from the resources.
        String gateway = System.getProperty("koal.gateway", main.getString(R.string.koal_gateway_url));
        ResultBean<String> config = sdk.initConfigServer(gateway);
        // authInit is not tried after a config failure; ready stays false, so the next call
        // repeats the whole setup.
        if (!config.isSuccess()) {
            Logger.t(TAG, "initConfigServer: " + config, Logger.LEVEL_WARN);
            return config;
        }
        ResultBean<InitResultBean> init = sdk.getKZTUiasMgr().authInit();
        if (!init.isSuccess()) {
            return init;
        }
        ready = true;
        return null;
    }

    /**
     * result is 0 or -1 from isSuccess; detail is the bean's own JSON form, so the page sees the
     * SDK's code and message.
     */
    private static JsonModal toResult(ResultBean<?> bean) {
        JsonModal result = new JsonModal(false);
        result.put("result", bean.isSuccess() ? 0 : -1);
        result.put("detail", bean.toJSONObject());
        return result;
    }

    /**
     * Builds a bean from a code and message so local errors take the same shape as SDK answers.
     */
    private static JsonModal error(String code, String error) {
        return toResult(new ResultBean<>(code, error));
    }

    /**
     * The manager is the return value, so a setup failure comes back through failed[0]. A null
     * return always means failed[0] has been set.
     */
    private static IKztUiasMgr uias(CoreActivity main, JsonModal[] failed) {
        ResultBean<?> init = init(main);
        if (init != null) {
            failed[0] = toResult(init);
            return null;
        }
        return KZTSdk.getInstance().getKZTUiasMgr();
    }

    /**
     * Can be null; every caller answers noCertHelper in that case.
     */
    private static ICertHelperApi certHelper() {
        return KZTSdk.getInstance().getCertHelper();
    }

    private static JsonModal noCertHelper() {
        return error("-1", "证书模块未初始化");
    }

    /**
     * A signed-in user gets the certificate manager of this device set up for them.
     */
    private static JsonModal signedIn(ResultBean<NextAuthBean> login) {
        // Only a success carrying a result object records the session; a failure leaves the
        // previous sessionId in place.
        if (login.isSuccess() && login.getResultObj() != null) {
            sessionId = login.getResultObj().getSessionId();
            if (login.getResultObj().getUserInfo() != null) {
                // The helper is set up for the user id of the answer; when the answer has no user
                // info it is not set up.
                KZTSdk.getInstance().initCertHelper(login.getResultObj().getUserInfo().getId());
            }
        }
        return toResult(login);
    }

    /**
     * 账号口令登录并换取应用票据: data {account, password, appId}; answers the ticket, or why the
     * login failed.
     */
    public static JsonModal login(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        IKztUiasMgr uias = uias(main, failed);
        if (uias == null) {
            return failed[0];
        }
        // verifyCode is read from data as well and passed along with the account and password.
        JsonModal login = signedIn(uias.loginByPwd("", data.optString("account"), data.optString("password"),
                data.optString("verifyCode")));
        // A failed login is answered as it is. Only after success is a ticket fetched with the
        // same data, so its appId and clientId choose the ticket.
        if (login.optInt("result") != 0) {
            return login;
        }
        return getTicket(main, data);
    }

    /**
     * 发送登录短信验证码: data {mobile}.
     */
    public static JsonModal authcode(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        IKztUiasMgr uias = uias(main, failed);
        if (uias == null) {
            return failed[0];
        }
        return toResult(uias.getMobileCode(data.optString("mobile")));
    }

    /**
     * 短信验证码登录: data {mobile, code}.
     */
    public static JsonModal loginBySms(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        IKztUiasMgr uias = uias(main, failed);
        if (uias == null) {
            return failed[0];
        }
        return signedIn(uias.loginBySms("", data.optString("mobile"), data.optString("code")));
    }

    /**
     * 证书中心短信登录: data {mobile, code}.
     */
    public static JsonModal loginCds(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        // This login needs both the SDK setup and the certificate helper, and checks them in that
        // order.
        if (uias(main, failed) == null) {
            return failed[0];
        }
        if (certHelper() == null) {
            return noCertHelper();
        }
        return toResult(KZTSdk.getInstance().loginCdsBySms(data.optString("mobile"), data.optString("code")));
    }

    /**
     * 获取应用的一次性票据: data {appId, clientId}; appId defaults to the app's own.
     */
    public static JsonModal getTicket(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        IKztUiasMgr uias = uias(main, failed);
        if (uias == null) {
            return failed[0];
        }
        // Without an appId in data, the ticket is asked for the app's own id from the resources.
        String appId = data.optString("appId", main.getString(R.string.koal_app_id));
        ResultBean<TicketInfoBean> ticket = uias.getLoginTicket(appId, data.optString("clientId"));
        return toResult(ticket);
    }

    /**
     * 会话续期.
     */
    public static JsonModal renew(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        IKztUiasMgr uias = uias(main, failed);
        if (uias == null) {
            return failed[0];
        }
        // Renews the session of the last sign-in; a successful answer replaces sessionId through
        // signedIn.
        return signedIn(uias.renewSession(sessionId));
    }

    /**
     * 注销并重置: logs out; the next call sets the SDK up again.
     */
    public static JsonModal reset(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        IKztUiasMgr uias = uias(main, failed);
        if (uias == null) {
            return failed[0];
        }
        // The logout answer is returned whatever it is, but the state is cleared even when logout
        // failed, so the next call sets the SDK up again.
        ResultBean<Boolean> logout = uias.logout();
        // Takes the same lock as init, so a setup running in parallel never sees half-cleared
        // state.
        synchronized (KoalUtil.class) {
            ready = false;
            sessionId = null;
        }
        return toResult(logout);
    }

    /**
     * 忘记密码, 发送验证码: data {mobile}.
     */
    public static JsonModal forgetPasswordSendSmsCode(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        IKztUiasMgr uias = uias(main, failed);
        if (uias == null) {
            return failed[0];
        }
        return toResult(uias.forgetPasswordSendSmsCode(data.optString("mobile")));
    }

    /**
     * 忘记密码, 重置: data {mobile, code, password}.
     */
    public static JsonModal forgetPasswordResetPwd(CoreActivity main, JsonModal data) {
        JsonModal[] failed = new JsonModal[1];
        IKztUiasMgr uias = uias(main, failed);
        if (uias == null) {
            return failed[0];
        }
        return toResult(uias.forgetPasswordResetPwd(data.optString("mobile"), data.optString("code"),
                data.optString("password")));
    }

    /**
     * 申请证书: data {certDN}.
     */
    public static JsonModal certIssuer(CoreActivity main, JsonModal data) {
        // Certificate calls do not run init; they only work once a sign-in has set up the helper.
        ICertHelperApi helper = certHelper();
        return helper == null ? noCertHelper() : toResult(helper.certIssuer(data.optString("certDN", "")));
    }

    /**
     * 证书延期: data {certInfo}.
     */
    public static JsonModal certDelay(CoreActivity main, JsonModal data) {
        ICertHelperApi helper = certHelper();
        return helper == null ? noCertHelper() : toResult(helper.certDelay(data.optString("certInfo", "")));
    }

    /**
     * 证书注销: data {certInfo}.
     */
    public static JsonModal certRevoke(CoreActivity main, JsonModal data) {
        ICertHelperApi helper = certHelper();
        return helper == null ? noCertHelper() : toResult(helper.certRevoke(data.optString("certInfo", "")));
    }

    /**
     * 重置证书PIN: data {certInfo}.
     */
    public static JsonModal certResetPin(CoreActivity main, JsonModal data) {
        ICertHelperApi helper = certHelper();
        return helper == null ? noCertHelper() : toResult(helper.certResetPin(data.optString("certInfo", "")));
    }

    /**
     * 证书状态: data {local}, the local state unless local is false.
     */
    public static JsonModal getCertState(CoreActivity main, JsonModal data) {
        ICertHelperApi helper = certHelper();
        // local defaults to true, so only an explicit false asks for the state away from the
        // device.
        return helper == null ? noCertHelper() : toResult(helper.getCertState(data.optBoolean("local", true)));
    }

    /**
     * 本机证书列表.
     */
    public static JsonModal getCertList(CoreActivity main, JsonModal data) {
        IDeviceMgr deviceMgr = KZTSdk.getInstance().getDeviceMgr();
        // A missing device manager gets the same uninitialised-module error as a missing
        // certificate helper.
        return deviceMgr == null ? noCertHelper() : toResult(deviceMgr.getCertList());
    }

    /**
     * 删除本机证书.
     */
    public static JsonModal delLocalCert(CoreActivity main, JsonModal data) {
        IDeviceMgr deviceMgr = KZTSdk.getInstance().getDeviceMgr();
        return deviceMgr == null ? noCertHelper() : toResult(deviceMgr.delLocalCert());
    }

    /**
     * Called when the app's own session is verified: renews a signed-in SSO session in the
     * background, nothing when there is none.
     */
    public static void keepAlive(final CoreActivity main) {
        // With no SDK setup or no session, nothing is scheduled.
        if (!ready || sessionId == null) {
            return;
        }
        // The renewal runs through TaskDispatcher, not on the caller's thread; its answer is only
        // logged.
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                JsonModal result = renew(main, new JsonModal(false));
                Logger.t(TAG, "keepAlive: " + result, Logger.LEVEL_INFO);
            }
        });
    }
}
