package com.elleno.onetalk.util;

import android.content.Intent;
import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.AccountUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

/**
 * One WeChat round trip for AuxiSharePage, described by the port {type: 0 bind, 1 login, 2/3
 * share, 4 pay; appId}. The result goes to the task as [code, rest]: 0 done, 1 cancelled, 2 failed
 * (rest: the server's code). The WeChat SDK is not part of this build, so a request cannot be handed
 * to WeChat and fails at once; a response intent that WeChat sends back is still read and, for an
 * auth, its code is exchanged with the app server (login by "token", bind by "user.bind").
 */
public class WXAuthPort {
    /** Extras of WeChat's response intent: the result code and the auth code. */
    private static final String RESP_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String RESP_AUTH_CODE = "_wxapi_sendauth_resp_token";

    private final CoreActivity main;
    private final JsonModal port;
    private final AjwxTask task;
    private boolean running;

    public WXAuthPort(CoreActivity main, JsonModal port, AjwxTask task) {
        this.main = main;
        this.port = port;
        this.task = task;
    }

    public boolean validate() {
        int type = port.optInt("type", -1);
        return type >= 0 && type <= 4 && !TextUtils.isEmpty(port.optString("appId"));
    }

    public boolean isRunning() {
        return running;
    }

    public void launch() {
        running = false;
        Logger.t("WXAuthPort", "wechat sdk unavailable", Logger.LEVEL_WARN);
        task.post("[2]");
    }

    public void cancel() {
        running = false;
        task.post("[1]");
    }

    public void response(Intent intent) {
        running = false;
        int err = intent == null ? -1 : intent.getIntExtra(RESP_ERR_CODE, -1);
        if (err == -2) {
            task.post("[1]");
            return;
        }
        if (err != 0) {
            task.post("[2]");
            return;
        }
        int type = port.optInt("type");
        if (type != 0 && type != 1) {
            task.post("[0]");
            return;
        }
        String authCode = intent.getStringExtra(RESP_AUTH_CODE);
        CoreInfo info = (CoreInfo) main.getSetting();
        int code;
        if (type == 1) {
            JsonModal newToken = new JsonModal(false);
            String[] params = {"grant_type", "wechat", "aid", info.getAid(), "user", authCode};
            code = main.getMainHttp().reqData("token", params, new NetReqParam("POST", null), newToken);
            if (code == 0 && !AccountUtil.saveLoginUser(main, newToken)) code = -2;
        } else {
            code = main.getMainHttp().reqCode("user.bind",
                    new String[]{"idt", "3", "authCode", authCode}, new NetReqParam("PUT", null), 2);
        }
        task.post(code == 0 ? "[0]" : "[2," + code + "]");
    }

    /** The registration info a WeChat login left for an unknown user, or null. */
    public static JsonModal getWxReg(CoreActivity main) {
        return (JsonModal) main.getShared("wx_reg", false);
    }

    /**
     * Registers the account (the WeChat info plus the phone and its auth code) and logs it in;
     * gives the server's code, 0 when done, -2 when the login could not be saved.
     */
    public static int register(CoreActivity main, JsonModal regInfo) {
        JsonModal newToken = new JsonModal(false);
        String[] params = LangUtil.toParams(regInfo.toGeneric());
        int code = main.getMainHttp().reqData("user.account", params, new NetReqParam("POST"), newToken);
        if (code == 0 && !AccountUtil.saveLoginUser(main, newToken)) code = -2;
        return code;
    }
}
