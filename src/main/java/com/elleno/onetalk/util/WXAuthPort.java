/*
 * Runs one WeChat request for a page and turns WeChat's reply into a result string posted to the
 * AjwxTask. validate checks the port, and launch builds an auth, pay or image share request and
 * hands it to the SDK. response reads the result intent that WXEntryActivity passes back. Pay and
 * share results are posted at once. An auth code goes through TaskDispatcher to onAuthStart, which
 * exchanges it with the app server off the main thread, and onAuthEnd then posts the answer.
 * running is true only between a sent request and its cancel or response.
 */
package com.elleno.onetalk.util;

import android.content.Intent;
import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.wxapi.WXEntryActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.AccountUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * One WeChat round trip for AuxiSharePage, described by the port {type: 0 bind, 1 login, 2/3
 * share, 4 pay; appId}. The result goes to the task as [code, rest]: 0 done, 1 cancelled, 2 failed
 * (rest: the server's code). The request goes to WeChat through its SDK, with the port's appId or
 * the app's own (R.string.wechat_app_id); WeChat answers with an intent to WXEntryActivity, which is
 * read here and, for an auth, its code exchanged with the app server (login by "token" grant
 * "wechat", bind by "user.bind" as the platform "wechat"). A login by a WeChat user bound to no
 * account (code 8) keeps the server's registration data as "wx_reg" and gives [1, 8].
 */
public class WXAuthPort {
    /** Extras of WeChat's response intent: the result code and the auth code. */
    private static final String RESP_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String RESP_AUTH_CODE = "_wxapi_sendauth_resp_token";

    private final CoreActivity main;
    private final JsonModal port;
    private final AjwxTask task;
    /**
     * Set by launch from sendReq's result and cleared by cancel or response, so isRunning tells
     * whether an answer from WeChat is still awaited.
     */
    private boolean running;

    public WXAuthPort(CoreActivity main, JsonModal port, AjwxTask task) {
        this.main = main;
        this.port = port;
        this.task = task;
    }

    /**
     * Accepts only a type from 0 to 4, where a missing type reads as -1 and fails, together with a
     * non-empty app id from the port or the app's resource.
     */
    public boolean validate() {
        int type = port.optInt("type", -1);
        return type >= 0 && type <= 4 && !TextUtils.isEmpty(appId());
    }

    /**
     * The port's appId wins; an absent or empty one falls back to the app's own WeChat app id
     * resource.
     */
    private String appId() {
        String appId = port.optString("appId");
        return TextUtils.isEmpty(appId) ? main.getString(R.string.wechat_app_id) : appId;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Call after a passing validate: any type other than 0, 1 or 4 is built as an image share
     * below.
     */
    public void launch() {
        String appId = appId();
        IWXAPI api = WXAPIFactory.createWXAPI(main, appId, true);
        // Without an installed WeChat, or when registration fails, the request is not tried and
        // the task gets [2], failed.
        if (!api.isWXAppInstalled() || !api.registerApp(appId)) {
            Logger.t("WXAuthPort", "wechat unavailable", Logger.LEVEL_WARN);
            task.post("[2]");
            return;
        }
        int type = port.optInt("type");
        BaseReq req;
        // Auth requests ask for the user-info scope; the state records whether it is a bind (type
        // 0) or a login (type 1).
        if (type == 0 || type == 1) {
            SendAuth.Req auth = new SendAuth.Req();
            auth.scope = "snsapi_userinfo";
            auth.state = type == 0 ? "bind" : "login";
            req = auth;
        } else if (type == 4) {
            // Every pay field is read from the port as given; the SDK request only carries them to
            // WeChat.
            PayReq pay = new PayReq();
            pay.appId = appId;
            pay.partnerId = port.optString("partnerId");
            pay.prepayId = port.optString("prepayId");
            pay.nonceStr = port.optString("nonceStr");
            pay.timeStamp = port.optString("timeStamp");
            pay.packageValue = port.optString("package");
            pay.sign = port.optString("sign");
            req = pay;
        } else {
            // A share sends the image file at the port's "thumb" path; type 3 goes to the timeline
            // scene and type 2 to a chat session.
            WXImageObject image = new WXImageObject();
            image.imagePath = port.optString("thumb");
            SendMessageToWX.Req share = new SendMessageToWX.Req();
            share.message = new WXMediaMessage(image);
            share.scene = type == 3 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            req = share;
        }
        // The send time in milliseconds tags the request as its transaction.
        req.transaction = String.valueOf(System.currentTimeMillis());
        // When the host activity is WXEntryActivity, it is given this port so WeChat's answer
        // reaches response; this is done before sendReq so the port is in place when the answer
        // comes.
        if (main instanceof WXEntryActivity) ((WXEntryActivity) main).setWXAuthPort(this);
        // sendReq returns false when the request could not be handed to WeChat; then no answer
        // will come, so failure is posted right away.
        running = api.sendReq(req);
        if (!running) task.post("[2]");
    }

    /**
     * Posts [1], cancelled, whether or not a request was running.
     */
    public void cancel() {
        running = false;
        task.post("[1]");
    }

    /**
     * A null intent or a missing result code extra gives -1, which is posted as failed; -2 is the
     * user's cancel.
     */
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
        if (type == 4) { // WeChat's pay response, for the page's entry
            // err is always 0 here, so the task gets [0, {errCode: 0, transaction, prepayId}], the
            // last two read from the intent's extras.
            JsonModal pay = new JsonModal(false);
            pay.put("errCode", err);
            pay.put("transaction", intent.getStringExtra("_wxapi_baseresp_transaction"));
            pay.put("prepayId", intent.getStringExtra("_wxapi_payresp_prepayid"));
            task.post("[0," + pay.toGeneric() + "]");
            return;
        }
        // Share types 2 and 3 need no server round trip: a zero result code alone means done.
        if (type != 0 && type != 1) {
            task.post("[0]");
            return;
        }
        // the server is asked off the main thread; the answer is posted from the main thread
        TaskDispatcher.push(new TaskSafeRef(this, "onAuthStart", new Class<?>[]{int.class, String.class},
                new Object[]{type, intent.getStringExtra(RESP_AUTH_CODE)}, "onAuthEnd", new Class<?>[]{String.class}));
    }

    /** Runs through TaskDispatcher: WeChat's auth code exchanged with the server; the answer for the task. */
    public Object onAuthStart(int type, String authCode) {
        // The returned Object[] is the argument list for onAuthEnd, matching its single String
        // parameter.
        CoreInfo info = (CoreInfo) main.getSetting();
        int code;
        if (type == 1) {
            JsonModal newToken = new JsonModal(false);
            // A login exchanges the auth code for a token under grant "wechat" with the app's aid;
            // the server's answer fills newToken.
            String[] params = {"grant_type", "wechat", "aid", info.getAid(), "user", authCode};
            code = main.getMainHttp().reqData("token", params, new NetReqParam("POST", null), newToken);
            // Code 8 means the WeChat user has no account yet: the answer is kept as shared
            // "wx_reg" for getWxReg and register, and the task gets [1,8] instead of a failure.
            if (code == 8) {
                main.setShared("wx_reg", newToken);
                return new Object[]{"[1,8]"};
            }
            // A granted token that cannot be saved as the logged-in user becomes -2, so it is
            // reported as failed rather than done.
            if (code == 0 && !AccountUtil.saveLoginUser(main, newToken)) code = -2;
        } else {
            // A bind sends the auth code by PUT under platform "wechat"; only the result code
            // matters.
            code = main.getMainHttp().reqCode("user.bind",
                    new String[]{"idt", "4", "platform", "wechat", "authCode", authCode}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
        }
        // Any nonzero code is passed on; for example, a server code 5 gives "[2,5]" and a failed
        // save gives "[2,-2]".
        return new Object[]{code == 0 ? "[0]" : "[2," + code + "]"};
    }

    /**
     * Called by TaskDispatcher with the string onAuthStart returned, which is posted to the task
     * unchanged.
     */
    public void onAuthEnd(String answer) {
        task.post(answer);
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
        // regInfo's fields become the request parameters as they stand, so it must hold everything
        // the server needs for "user.account".
        JsonModal newToken = new JsonModal(false);
        String[] params = LangUtil.toParams(regInfo.toGeneric());
        int code = main.getMainHttp().reqData("user.account", params, new NetReqParam("POST"), newToken);
        // A 0 answer still fails with -2 when it holds no "newToken" object or the login cannot be
        // saved.
        if (code == 0 && (newToken.asModal("newToken") == null || !AccountUtil.saveLoginUser(main, newToken))) code = -2;
        return code;
    }
}
