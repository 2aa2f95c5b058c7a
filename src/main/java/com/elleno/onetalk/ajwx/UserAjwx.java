/*
 * Bridges calls from web pages into account, session and device services. Every public method
 * takes a view or activity, a JsonModal of arguments and an AjwxTask, and returns one of four
 * things: a bracketed text array such as "[0]", a JsonModal, a bare code, or the task itself. Most
 * methods either forward to a helper or make one request on the main HTTP client, and then copy a
 * successful change into the cached user info held by CoreInfo. verify sets up a session's
 * services after login, and clear, loginByCode and closeAccount take them down again, so these
 * methods share static state in MqttUtil, RtcUtil and XGEvent.
 */
package com.elleno.onetalk.ajwx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateClient;
import com.elleno.mqtt.MqttUtil;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.task.GrantDozeTask;
import com.elleno.onetalk.task.GrantSomeTask;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ContactPreload;
import com.elleno.onetalk.util.CropTaskPort;
import com.elleno.onetalk.util.H264Checker;
import com.elleno.onetalk.util.LocationReport;
import com.elleno.onetalk.util.LogoutTask;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.PhoneReceiver;
import com.elleno.onetalk.util.RtcService;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.SQLite;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.onetalk.view.AuxiRegisterPage;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.onetalk.view.x5.AuxiOfficePage;
import com.elleno.pack2.KoalUtil;
import com.elleno.pack2.UhfUtil;
import com.elleno.pack2.VpnUtil;
import com.elleno.social.AccountUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.UUIDUtil;
import com.elleno.social.chat.ChatMqtt;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.BadgeUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5View;

import java.io.File;
import java.net.URLConnection;

/**
 * Has no fields, so each call reads and writes shared state only through core.main, its CoreInfo
 * setting and the static fields of the utility classes.
 */
public class UserAjwx {

    /**
     * Each koal method passes the host activity core.main and the untouched data to the KoalUtil
     * call with the matching name and returns its result as is. None of them reads the task.
     */
    public Object koalAuthcode(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.authcode(core.main, data);
    }

    public Object koalCertDelay(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.certDelay(core.main, data);
    }

    public Object koalCertIssuer(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.certIssuer(core.main, data);
    }

    public Object koalCertResetPin(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.certResetPin(core.main, data);
    }

    public Object koalCertRevoke(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.certRevoke(core.main, data);
    }

    public Object koalDelLocalCert(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.delLocalCert(core.main, data);
    }

    public Object koalForgetPasswordResetPwd(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.forgetPasswordResetPwd(core.main, data);
    }

    public Object koalForgetPasswordSendSmsCode(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.forgetPasswordSendSmsCode(core.main, data);
    }

    public Object koalGetCertList(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.getCertList(core.main, data);
    }

    public Object koalGetCertState(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.getCertState(core.main, data);
    }

    public Object koalGetTicket(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.getTicket(core.main, data);
    }

    public Object koalLogin(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.login(core.main, data);
    }

    public Object koalLoginBySms(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.loginBySms(core.main, data);
    }

    public Object koalLoginCds(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.loginCds(core.main, data);
    }

    public Object koalRenew(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.renew(core.main, data);
    }

    public Object koalReset(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return KoalUtil.reset(core.main, data);
    }

    public Object uhfCall(WebCoreView core
            , JsonModal data, AjwxTask task) {
        // The only forwarder that does not pass the activity; UhfUtil gets the arguments alone.
        return UhfUtil.call(data);
    }

    public Object vpnGetServiceList(WebCoreView core
            , JsonModal data, AjwxTask task) {
        // Reads nothing from data; the list comes from VpnUtil given the activity alone.
        return VpnUtil.getServiceList(core.main);
    }

    public Object vpnLogin(WebCoreView core
            , JsonModal data, AjwxTask task) {
        // Gives the task to VpnUtil and returns the task object itself instead of a result array,
        // as setHead does after launching its crop work.
        VpnUtil.login(core.main, data, task);
        return task;
    }

    public Object vpnRequest(WebCoreView core
            , JsonModal data, AjwxTask task) {
        return VpnUtil.request(core.main, data);
    }

    public Object vpnReset(WebCoreView core
            , JsonModal data, AjwxTask task) {
        // VpnUtil.reset returns nothing that is used here, so the page always gets "[1]".
        VpnUtil.reset(core.main);
        return "[1]";
    }

    /**
     * Sets up the logged-in session and returns data, with userCache and assit added. It returns
     * null when no usable user can be loaded, and returns data unchanged when OauthHelper holds
     * the lock. The order matters: the user check comes first so that no service starts for an
     * invalid user, uid-keyed storage is prepared before chat and RTC, and permission and network
     * hints come last.
     */
    public Object verify(WebCoreView core, JsonModal data, AjwxTask task) {
        // A held OAuth lock skips all setup but still returns the non-null data, so the caller
        // cannot tell from a null result that nothing was started.
        if (OauthHelper.lockTask()) {
            core.log.d("verify canceled by oauth", Logger.LEVEL_WARN);
            return data;
        }
        CoreInfo setting = (CoreInfo)core.main.getSetting();
        String uid = setting.getUid();
        SharedPreferences pref = core.main.getUserPref(uid);
        // A missing or invalid user ends verify with null before any service starts. A cached copy
        // is accepted, but the page is told through the userCache flag.
        if (setting.getUserInfo() == null) {
            JsonModal userInfo = AccountUtil.loadUser(core.main);
            if (userInfo == null) {
                return null;
            }
            if (userInfo.optBoolean("cache")) {
                data.put("userCache", true);
            } else if (userInfo.optBoolean("invalid")) {
                return null;
            }
        }
        AssistUtil.updateLauncherIcon();
        LocateClient.TYPE = 1;
        // Queues this class's initTopics, named by the "user.initTopics" part of the string, with
        // setting as its argument, so topic loading does not block verify.
        AjwxUtil.runAjwxTask(core.main, "initPager@user.initTopics", null, setting);
        // The database, notice store and notice cache are all keyed by the uid read above, so they
        // are switched to the current user before anything reads them.
        SQLite.upgrade(core.main, uid);
        NoticeUtil.create(uid);
        NoticeUtil.openCache(uid, 300);
        // Contact preloading runs on TaskDispatcher, so verify continues without waiting for it.
        ContactPreload cb = new ContactPreload(core.main, null);
        TaskDispatcher.start(cb);

        // UUIDUtil is initialised once per process. It uses the MAC address, or the device id from
        // setting when AssistUtil rejects that address.
        if (! UUIDUtil.isInit()) {
            String mac = AppUtil.getMacAddress(core.main);
            if (AssistUtil.isWrongMac(mac))
                mac = setting.getDid();
            UUIDUtil.init(mac);
        }
        // The preference defaults to "1", so SHOW_CHAT_PRIME is true unless the user stored some
        // other value.
        ChatHandler.SHOW_CHAT_PRIME = "1".equals(pref.getString("chat_prime", "1"));
        String mqttServer = setting.getMqttUrl();
        // On the first verify the ChatHandler is built, stored in MqttUtil.MQTT_EVENT and its
        // server and token-refresh URL are persisted. A later verify reuses that handler and only
        // swaps in the current token, so a repeated call never creates a second client.
        if (mqttServer != null) {
            ChatMqtt chat;
            if (MqttUtil.MQTT_EVENT == null) {
                // Uses the application context, so the handler is not tied to one activity that
                // may later finish.
                Context ctx = core.main.getAppActivity().getApplicationContext();
                chat = new ChatHandler(ctx, mqttServer,
                        setting.getDid(), setting.getA2Token(), setting.getUid());
                String tokenRefresh = setting.getA2Req("token").getUrl();
                // commit writes synchronously, so the saved server and refresh URL are on disk
                // before MQTT starts below.
                core.main.getMainEdit()
                        .putString("_mqtt_server", mqttServer)
                        .putString("_token_refresh", tokenRefresh).commit();
                MqttUtil.MQTT_EVENT = chat;
            } else {
                chat = (ChatMqtt) MqttUtil.MQTT_EVENT;
                chat.setToken(setting.getA2Token());
            }
            // The optional mqttGlobal value is applied on both paths before the asynchronous
            // start.
            chat.setGlobal(data.optString("mqttGlobal"));
            MqttUtil.startAsyn();
        } else if (core.main.getMainPref().contains("_mqtt_server")) {
            // Without an MQTT URL the stale keys are removed, so nothing that reads main prefs
            // later sees a server from an earlier session.
            core.main.getMainEdit()
                    .remove("_mqtt_server").remove("_token_refresh").commit();
        }

        // RTC settings are stored as strings in the user's prefs and parsed here. Each must hold a
        // decimal number, because parseInt throws otherwise. With no stored "_rtc_alert", for
        // example, RTC_ALERT becomes 3.
        RtcUtil.RTC_ALERT = Integer.parseInt(pref.getString("_rtc_alert", "3"));
        RtcUtil.RTC_EXTRA = Integer.parseInt(pref.getString("_rtc_extra", "1"));
        RtcUtil.RTC_FRONT = "1".equals(pref.getString("_rtc_front", "1")); // 默认前置
        RtcUtil.RTC_ROTATE = "1".equals(pref.getString("_rtc_rotate", "1")); // 默认旋转
        RtcUtil.RTC_VIDEO = Integer.parseInt(pref.getString("_rtc_video2", "3"));
        RtcUtil.RTC_THIRD = Integer.parseInt(pref.getString("_rtc_third", "0"));
        RtcUtil.RTC_GAIN_LEVEL = Integer.parseInt(pref.getString("_rtc_gain_level", "1"));
        String rtcServer = setting.getRtcUrl();
        // The whole RTC, push and service block runs only when setting has an RTC URL.
        if (rtcServer != null) {
            RtcService.check(false);
            // RtcUtil is started only while RTC_URL is still null, so a repeated verify does not
            // start it twice.
            if (RtcUtil.RTC_URL == null) {
                RtcUtil.RTC_URL = rtcServer;
                RtcUtil.start();
            }
            JsonModal userApps = setting.getUserApps();
            // ICE servers come from the servers child of userApps when it exists. The pop pairs
            // with that successful asModal, so userApps is back at its outer level for the
            // disableSfu read below.
            if (userApps != null && userApps.asModal("servers") != null) {
                RtcUtil.setIceServer(userApps);
                userApps.pop();
            } else {
                RtcUtil.setIceServer(null);
            }
            // A stored "rtc_sfu" flag in main prefs wins. Otherwise SFU is on unless userApps sets
            // disableSfu; with userApps null it is on.
            RtcUtil.RTC_SFU = core.main.getMainPref().getBoolean("rtc_sfu", userApps == null || ! userApps.optBoolean("disableSfu"));

            Logger.t("XG", "brand name: " + XGEvent.getBrandName(), Logger.LEVEL_INFO);
            // Check code 0 registers "mqtt" with an empty token. Code 2 splits the push token at
            // its first '@', so "ab@cd" becomes ("ab", "cd"). Any other code leaves the token
            // registration alone.
            int xgcode = XGEvent.checkXG(core.main);
            if (xgcode == 0) {
                XGEvent.updateToken("mqtt", "");
            } else if (xgcode == 2) {
                String pushToken = XGEvent.getPushToken();
                int i = XGEvent.getPushToken().indexOf('@');
                XGEvent.updateToken(pushToken.substring(0, i), pushToken.substring(i + 1));
            }
            // ALERT_DUPLICATE is reset on every verify, not carried over from an earlier session.
            XGEvent.ALERT_DUPLICATE = null;
            core.main.getMainEdit().putString("_rtc_server", rtcServer).commit();
            // startService can throw on newer Android versions when the app may not start services
            // from the background. The error is only logged so the rest of verify still runs.
            try {
                Intent serviceIntent = new Intent(core.main, RtcService.class);
                core.main.startService(serviceIntent);
            } catch (Exception e) {
                core.log.d("start rtc service error", e);
            }
            // The H264 check is scheduled on the dispatcher only while no ability has been
            // recorded.
            if (! H264Checker.hasAbility(core.main))
                TaskDispatcher.start(new H264Checker(core.main));
        }
        // These two run whether or not an RTC URL exists.
        RtcUtil.checkThird(core.main);
        RtcUtil.check();

        LocationReport.checkBg();
        StateReport.start(core.main);
        // Only the stored value "2" enables X5. The default is "2" when X5 is suggested and "0"
        // otherwise, while office pages default to "0".
        X5WebView.useX5 = "2".equals(pref.getString("_use_x5",
                X5WebView.isSuggestedX5() ? "2" : "0"));
        AuxiOfficePage.useX5 = "2".equals(pref.getString("_use_x5_office", "0"));
        PhoneReceiver.check(core.main);

        data.put("assit", setting.getChatsAssit());
        // Runtime permissions exist from API 23 on. There, GrantSomeTask is posted when isSafe
        // fails and the doze check runs only once it passes. Older devices go to checkMdm.
        if (Build.VERSION.SDK_INT >= 23) {
            if (! GrantSomeTask.isSafe(core.main)) {
                TaskDispatcher.post(new GrantSomeTask(core.main, true));
            } else {
                GrantDozeTask.checkDoze(core.main);
            }
        } else {
            GrantDozeTask.checkMdm(core.main);
        }
        // Without an active network the top tip is shown, so the page can tell that the offline
        // state is expected.
        if (! AppUtil.hasActiveNetwork(core.main)) {
            MainRootRender.setTopTip(true);
        }
        OauthHelper.showBack();
        KoalUtil.keepAlive(core.main);
        return data;
    }

    /**
     * Counterpart of verify: it first stops MQTT, shared app state, RTC, notices and reporting,
     * then runs the token check and sets the badge to 0 with every service already down. Always
     * returns null.
     */
    public Object clear(WebCoreView core, JsonModal data, AjwxTask task) {
        MqttUtil.release();
        CoreActivity.clearAppShared();
        RtcUtil.release();
        RtcUtil.releaseThird(core.main);
        NoticeUtil.release();
        LocationReport.closeBg(false);
        StateReport.close(core.main);

        CoreInfo info = (CoreInfo) core.main.getSetting();
        NetA2Token token = info.getA2Token();
        TokenUtil.checkToken(core.main,
                info.getAid(), info.getUid(), info.getRegStatus(), token);
        BadgeUtil.setBadge(core.main, 0);
        // The theme is kept only when a title background is set; 0 means none.
        if (info.getTitleBackground() != 0) {
            MainRootRender.keepTheme(core.main, info.getTitleBackground(), info.getTitleForeground());
        }
        if (Build.VERSION.SDK_INT >= 23) {
            GrantDozeTask.checkDoze(core.main);
        } else {
            GrantDozeTask.checkMdm(core.main);
        }
        // OauthHelper.next runs last, after all teardown.
        OauthHelper.next();
        return null;
    }

    /**
     * Reloads apps and user when the account is registered but no user info is cached. With
     * data.clear it also finishes every activity from the current one up to the app's root
     * activity, which itself stays open.
     */
    public Object home(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        if (info.getRegStatus() > 0 && info.getUserInfo() == null) {
            AccountUtil.loadApps(core.main);
            AccountUtil.loadUser(core.main, "4,5");
        }
        if (data != null && data.optBoolean("clear")) {
            CoreActivity root = core.main.getAppActivity();
            if (core.main != root) {
                CoreActivity temp = core.main;
                // Follows the parent links and stops at root, so only activities opened above root
                // are finished.
                while (temp != root) {
                    temp.finish();
                    temp = temp.parent;
                }
            }
        }
        MainRootRender.showHome();
        return null;
    }

    public Object showHome(WebCoreView core, JsonModal data, AjwxTask task) {
        MainRootRender.showHome();
        return null;
    }

    /**
     * Returns "[true]" when loading the user changed the apps modification time, and "[false]"
     * otherwise. An orgId in data is first saved with PUT; if that fails the result is "[0]", and
     * no reload is done.
     */
    public Object checkApps(WebCoreView core, JsonModal data, AjwxTask task) {
        if (data != null && data.exist("orgId")) {
            NetReqBody reqBody = new NetReqBody("PUT", data);
            int code = core.main.getMainHttp().reqCode("user.account", null, reqBody, NetClient.AUXI_TEXT);
            if (code != 0) return "[0]";
            CoreInfo info = (CoreInfo) core.main.getSetting();
            // The cached user's orgId changes only after the server accepted it.
            info.getUserInfo().putNotCast("orgId", data.get("orgId"));
        }
        long cur = AccountUtil.getAppsModified(core.main);
        AccountUtil.loadUser(core.main, "4,5");
        long mod = AccountUtil.getAppsModified(core.main);
        return "[" + (cur != mod) + "]";
    }

    /**
     * Returns "[appsChanged,user]". The user becomes the literal null when its modified stamp
     * equals the caller's. For example, data.modified 5 and a loaded user with modified 5 give
     * "[false,null]" when the apps time did not move. A failed load with no caller stamp also
     * yields null, since both stamps are then 0.
     */
    public Object checkInfo(WebCoreView core, JsonModal data, AjwxTask task) {
        long cur = AccountUtil.getAppsModified(core.main);
        JsonModal usr = AccountUtil.loadUser(core.main, "4,5");
        long mod = AccountUtil.getAppsModified(core.main);
        long oldMod = data != null ? data.optLong("modified") : 0;
        long newMod = usr != null ? usr.optLong("modified") : 0;
        return "[" + (cur != mod) + "," + (oldMod == newMod ? "null" : usr) + "]";
    }


    /**
     * The app id from resources is added to the caller's fields, and all of them are sent as POST
     * parameters. The page gets the numeric code.
     */
    public Object authcode(WebCoreView core,
            JsonModal data, AjwxTask task) {
        data.put("app", core.main.getString(R.string.app_id));
        String[] params = LangUtil.toParams(data.toGeneric());
        NetReqParam reqParam = new NetReqParam("POST", null);
        int code = core.main.getMainHttp().reqCode("user.authcode", params, reqParam, NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    /**
     * The argument is ignored; the page gets whatever the captcha request returns.
     */
    public Object captcha(WebCoreView core,
            JsonModal nothing, AjwxTask task) {
        return core.main.getMainHttp().reqObject("captcha", null, null);
    }

    /**
     * The password is hashed before sending, and extras is taken out of the parameters and passed
     * as the request's third argument. Without newAnonymousUid a successful reply must carry
     * newToken, or the code becomes -1; a failed AccountUtil.register gives -2. This variant
     * clears the current token instead of saving a new login.
     */
    public Object register(WebCoreView core,
            JsonModal data, AjwxTask task) {
        String pswd = data.getString("pswd");
        pswd = AccountUtil.toMd5(pswd);
        data.put("pswd", pswd);
        Object anonymous = data.remove("extras");
        JsonModal newToken = new JsonModal(false);
        String[] params = LangUtil.toParams(data.toGeneric());
        int code = core.main.getMainHttp().reqData("user.account", params, anonymous, newToken);

        if (code == 0) {
            String anonymousUid = newToken.optString("newAnonymousUid");
            // optString is treated as null when the reply has no newAnonymousUid, which selects
            // the plain token path.
            if (anonymousUid == null) {
                JsonModal saveToken = newToken.asModal("newToken");
                if (saveToken != null) {
                    CoreInfo info = (CoreInfo) core.main.getSetting();
                    TokenUtil.clearToken(core.main, info.getUid(), info.getA2Token());
                    newToken.pop();
                } else {
                    code = -1;
                }
            } else if (! AccountUtil.register(core.main, anonymousUid)) {
                code = -2;
            }
        } else if (code == -1) {
            CoreInfo info = (CoreInfo) core.main.getSetting();
            TokenUtil.clearToken(core.main, info.getUid(), info.getA2Token());
        }
        return "[" + code + "]";
    }

    /**
     * Activity overload: it returns the code as an Integer rather than bracketed text, and on
     * success saves the new login through saveLoginUser or registerAndLogin. A failed save gives
     * -2.
     */
    public Object register(CoreActivity core, JsonModal data, AjwxTask task) {
        String pswd = data.getString("pswd");
        pswd = AccountUtil.toMd5(pswd);
        data.put("pswd", pswd);
        JsonModal newToken = new JsonModal(false);
        String[] params = LangUtil.toParams(data.toGeneric());
        NetReqParam reqParam = new NetReqParam("POST");
        int code = core.getMainHttp().reqData("user.account", params, reqParam, newToken);

        if (code == 0) {
            String anonymousUid = newToken.optString("newAnonymousUid");
            if (anonymousUid == null) {
                JsonModal saveToken = newToken.asModal("newToken");
                if (saveToken != null) {
                    if (! AccountUtil.saveLoginUser(core, newToken)) {
                        code = -2;
                    }
                    newToken.pop();
                } else {
                    code = -1;
                }
            } else if (! AccountUtil.registerAndLogin(core, anonymousUid)) {
                code = -2;
            }
        } else if (code == -1) {
            CoreInfo info = (CoreInfo) core.getSetting();
            TokenUtil.clearToken(core, info.getUid(), info.getA2Token());
        }
        return code;
    }

    /**
     * Returns "[code]". On 0 it either saves the login, giving -2 if saving fails and -3 when the
     * reply asks for a dialog, or takes the -5 branch. On 3 the token is reset after 3000 and the
     * user is logged out with -1. On 10 it returns how long the lock has left.
     */
    public Object login(WebCoreView core,
            JsonModal data, AjwxTask task) {
        String uid = data.getString("account");
        String pswd = data.getString("pwd");
        String captchaId = data.optString("captchaId");
        String captchaCode = data.optString("captchaCode");
        JsonModal newToken = new JsonModal(false);
        CoreInfo info = (CoreInfo) core.main.getSetting();
        int code = AccountUtil.login(core.main, uid, pswd, captchaId, captchaCode, info.getAid(), newToken);
        if (code == 0) {
            // With IGNORE_DEBUG_LOG set and a password judged unsafe, the user is not saved. The
            // plain password is kept under the shared key "old_pwd" for setSafePwd, and only a
            // token built from newToken replaces the current one, so the page must make the user
            // change the password before the login counts.
            if (Logger.IGNORE_DEBUG_LOG && AuxiRegisterPage.isPwdUnsafe(pswd)) {
                code = -5;
                core.main.setShared("old_pwd", pswd);
                NetA2Token old = info.getA2Token();
                old = TokenUtil.createToken(newToken, old, true);
                info.setA2Token(old);
            } else {
                if (! AccountUtil.saveLoginUser(core.main, newToken)) {
                    code = -2;
                } else if (newToken.exist("showDialog")) {
                    code = -3;
                    AssistUtil.openLoginNext(core, core.main, newToken.optString("showDialog"));
                }
            }
        } else if (code == 3) {
            TokenUtil.reset(core.main, 3000);
            info.logout(-1);
        } else if (code == 10) {
            // 账号被锁定，返回剩余解锁时间
            long time = newToken.optLong("unblockTime");
            // unblockTime is turned into milliseconds left. For example, now plus 60000 gives
            // "[10,60000]", and a time already past gives "[10,0]". A value of 0 or less is
            // returned unchanged.
            if (time > 0) {
                time = time - System.currentTimeMillis();
                if (time < 0) time = 0;
            }
            return "[10," + time + "]";
        }
        return "[" + code + "]";
    }

    /**
     * user.check on the mobile number with idt 2 chooses the path. Code 0 sends an account POST
     * with the SMS code, and code 1 logs in by SMS. Any other check code is returned unchanged.
     */
    public Object loginBySms(WebCoreView core,
            JsonModal data, AjwxTask task) {
        String mobile = data.getString("mobile");
        int code = core.main.getMainHttp().reqCode("user.check", null,
                new String[]{"idt", "2", "id", mobile}, NetClient.AUXI_TEXT);
        if (code == 0) {
            String smsCode = data.getString("code");
            JsonModal newToken = new JsonModal(false);
            JsonModal regform = new JsonModal(false);
            regform.put("idt", 2);
            regform.put("id", mobile);
            regform.put("authCode", smsCode);
            String[] params = LangUtil.toParams(regform.toGeneric());
            NetReqParam reqParam = new NetReqParam("POST");
            code = core.main.getMainHttp().reqData("user.account", params, reqParam, newToken);
            if (code == 0) {
                String anonymousUid = newToken.optString("newAnonymousUid");
                if (anonymousUid == null) {
                    JsonModal saveToken = newToken.asModal("newToken");
                    if (saveToken != null) {
                        if (! AccountUtil.saveLoginUser(core.main, newToken)) {
                            code = -2;
                        }
                        newToken.pop();
                    } else {
                        code = -1;
                    }
                } else if (! AccountUtil.registerAndLogin(core.main, anonymousUid)) {
                    code = -2;
                }
            } else if (code > 0) {
                code = -4;
            } else if (code == -1) {
                CoreInfo info = (CoreInfo) core.main.getSetting();
                TokenUtil.clearToken(core.main, info.getUid(), info.getA2Token());
            }
        } else if (code == 1) {
            String smsCode = data.getString("code");
            JsonModal newToken = new JsonModal(false);
            CoreInfo info = (CoreInfo) core.main.getSetting();
            code = AccountUtil.loginBySms(core.main, mobile, smsCode, info.getAid(), newToken);
            if (code == 0) {
                if (! AccountUtil.saveLoginUser(core.main, newToken)) {
                    code = -2;
                } else if (newToken.exist("showDialog")) {
                    code = -3;
                    AssistUtil.openLoginNext(core, core.main, newToken.optString("showDialog"));
                }
            } else if (code == 3) {
                TokenUtil.reset(core.main, 3000);
                info.logout(-1);
            }
        }
        return "[" + code + "]";
    }

    /**
     * Hashes locally without any request. The hash is placed inside quotes, so the page receives
     * "[0,\"<hash>\"]".
     */
    public Object createPwd(WebCoreView core,
            JsonModal data, AjwxTask task) {
        String pswd = data.getString("pwd");
        return "[0,\"" + AccountUtil.toMd5(pswd) + "\"]";
    }

    /**
     * Re-authenticates with the mobile number from the cached user as the account, so cached user
     * info must exist. On success only the token is saved and the stored user is left as it is.
     */
    public Object verifyPwd(WebCoreView core,
            JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        String uid = info.getUserInfo().getString("mobile");
        String pswd = data.getString("pwd");
        String captchaId = data.optString("captchaId");
        String captchaCode = data.optString("captchaCode");
        JsonModal newToken = new JsonModal(false);
        int code = AccountUtil.login(core.main, uid, pswd, captchaId, captchaCode, info.getAid(), newToken);
        if (code == 0) {
            AccountUtil.saveLoginToken(core.main, newToken);
        }
        return "[" + code + "]";
    }

    public Object logout(WebCoreView core, JsonModal data, AjwxTask task) {
        // With report set, background time is counted and the state report submitted before
        // logout, while the session still exists.
        if (data != null && data.optBoolean("report")) {
            StateReport.countBackground();
            StateReport.submit();
        }
        boolean ok = AccountUtil.logout(core.main);
        int code = ok ? 0 : -2;
        return "[" + code + "]";
    }

    public Object logoutTask(WebCoreView core, JsonModal data, AjwxTask task) {
        // Missing data means mode 0 and no reason. The page always gets "[0]", whatever LogoutTask
        // does.
        int mode = data != null ? data.optInt("mode") : 0;
        String reason = data != null ? data.optString("reason") : null;
        LogoutTask.logout(mode, reason);
        return "[0]";
    }

    public Object check(WebCoreView core,
            JsonModal data, AjwxTask task) {
        // Every field of data is sent as a query parameter, and the page gets the bare code.
        String[] params = LangUtil.toParams(data.toGeneric());
        int code = core.main.getMainHttp().reqCode("user.check", null, params, NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    public Object forget(WebCoreView core, JsonModal data, AjwxTask task) {
        // Only newPswd is hashed; the other fields, such as the auth code, go out as given.
        String pswd = data.getString("newPswd");
        pswd = AccountUtil.toMd5(pswd);
        data.put("newPswd", pswd);
        String[] params = LangUtil.toParams(data.toGeneric());
        NetReqParam reqParam = new NetReqParam("POST", null);
        int code = core.main.getMainHttp().reqCode("user.forget", params, reqParam, NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    /* 用户信息 */

    public Object info(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo)core.main.getSetting();
        JsonModal result = info.getUserInfo();
        if (result != null &&
                (result.optBoolean("cache") || (data != null && data.optBoolean("reload")))) {
            result = null;
        }
        if (result == null && info.getRegStatus() > 0) {
            result = AccountUtil.loadUser(core.main);
        }
        return result;
    }

    /**
     * desc is read before the request. On success exactly one cached field is updated: description
     * when desc was sent, otherwise nickname.
     */
    public Object setInfo(WebCoreView core
            , JsonModal data, AjwxTask task) {
        Object desc = data.opt("desc");
        NetReqBody reqBody = new NetReqBody("PUT", data);
        int code = core.main.getMainHttp()
                .reqCode("user.account", null, reqBody, NetClient.AUXI_TEXT);
        if (code == 0) {
            CoreInfo info = (CoreInfo)core.main.getSetting();
            if (desc != null) {
                info.getUserInfo().put("description", desc);
            } else {
                info.getUserInfo().putNotCast("nickname", data.get("nickname"));
            }
        }
        return "[" + code + "]";
    }

    /**
     * On success all fields sent are merged into the cached user info, so the cache matches what
     * the server accepted.
     */
    public Object setOrg(WebCoreView core
            , JsonModal data, AjwxTask task) {
        NetReqBody reqBody = new NetReqBody("PUT", data);
        int code = core.main.getMainHttp()
                .reqCode("user.account", null, reqBody, NetClient.AUXI_TEXT);
        if (code == 0) {
            CoreInfo info = (CoreInfo)core.main.getSetting();
            JsonModal info1 = info.getUserInfo();
            LangUtil.join(info1.toGeneric(), data.toGeneric());
        }
        return "[" + code + "]";
    }

    /**
     * realName is also copied into the cached nickname before the merge, so the displayed name
     * follows the real name.
     */
    public Object setReal(WebCoreView core, JsonModal data, AjwxTask task) {
        NetReqBody reqBody = new NetReqBody("PUT", data);
        int code = core.main.getMainHttp()
                .reqCode("user.account", null, reqBody, NetClient.AUXI_TEXT);
        if (code == 0) {
            String nickname = data.getString("realName");
            CoreInfo info = (CoreInfo)core.main.getSetting();
            JsonModal info1 = info.getUserInfo();
            info1.putNotCast("nickname", nickname);
            LangUtil.join(info1.toGeneric(), data.toGeneric());
        }
        return "[" + code + "]";
    }

    /**
     * With authType 0 the auth code is the old password and is hashed like the new one; other auth
     * types send it raw. newPswd is always hashed.
     */
    public Object setPwd(WebCoreView core
            , JsonModal data, AjwxTask task) {
        if (data.getInt("authType") == 0) {
            data.put("authCode", AccountUtil.toMd5(data.getString("authCode")));
        }
        data.put("newPswd", AccountUtil.toMd5(data.getString("newPswd")));
        String[] params = LangUtil.toParams(data.toGeneric());
        NetReqParam reqParam = new NetReqParam("PUT", null);
        int code = core.main.getMainHttp().reqCode("user.password", params, reqParam, NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    /**
     * Sends no parameters; the page gets the bare status code.
     */
    public Object hasPwd(WebCoreView core, JsonModal data, AjwxTask task) {
        int code = core.main.getMainHttp().reqCode("user.pwd.status", null, null, NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    /**
     * Returns the task when CropTaskPort validates and launches. Otherwise it returns "[-1]" and
     * launches nothing.
     */
    public Object setHead(WebCoreView core, JsonModal data, AjwxTask task) {
        CropTaskPort portTask = new CropTaskPort(core, data, task);
        if (portTask.validate()) {
            portTask.launch();
            return task;
        } else {
            return "[-1]";
        }
    }

    public Object bind(WebCoreView core
            , JsonModal data, AjwxTask task) {
        NetReqParam reqParam = new NetReqParam("PUT", null);
        int code = core.main.getMainHttp()
                .reqCode("user.bind", LangUtil.toParams(data.toGeneric()), reqParam, NetClient.AUXI_TEXT);
        // Only idt below 4 updates the cache: 2 maps to mobile and any other such value to email.
        // For example idt 3 sets email, while idt 4, the platform binding used by bindPlatform,
        // leaves the cache alone.
        if (code == 0 && data.getInt("idt") < 4) {
            String key = data.getInt("idt") == 2 ? "mobile" : "email";
            CoreInfo info = (CoreInfo)core.main.getSetting();
            info.getUserInfo().putNotCast(key, data.get("id"));
        }
        return "[" + code + "]";
    }

    public Object unbind(WebCoreView core
            , JsonModal data, AjwxTask task) {
        NetReqParam reqParam = new NetReqParam("DELETE", null);
        int code = core.main.getMainHttp()
                .reqCode("user.bind", LangUtil.toParams(data.toGeneric()), reqParam, NetClient.AUXI_TEXT);
        // Uses the same idt mapping as bind, but removes the cached key instead of setting it.
        if (code == 0 && data.getInt("idt") < 4) {
            String key = data.getInt("idt") == 2 ? "mobile" : "email";
            CoreInfo info = (CoreInfo)core.main.getSetting();
            info.getUserInfo().remove(key);
        }
        return "[" + code + "]";
    }

    public Object party(WebCoreView core
            , JsonModal data, AjwxTask task) {
        // This overload ignores data; the activity overload further down sends data as parameters.
        return core.main.getMainHttp().reqObject("user.party", null, null);
    }

    /* 用户主页 */

    public Object initTopics(CoreActivity core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.getSetting();
        JsonModal pager;
        pager = core.getMainHttp().reqModal("user.topic", null, null);
        if (pager == null || pager.length() == 0) {
            pager = info.getDefaultPager();
        }
        return pager;
    }

    public Object topics(WebCoreView core, JsonModal data, AjwxTask task) {
        return core.main.getMainHttp().reqModal("user.topic", null, null);
    }

    public Object getTopic(CoreActivity core, JsonModal data, AjwxTask task) {
        return core.getMainHttp().reqModal("user.topic", null, null);
    }

    /**
     * Returns the code as an Integer, not as bracketed text.
     */
    public Object setTopic(CoreActivity core
            , JsonModal data, AjwxTask task) {
        NetReqParam reqParam = new NetReqParam("PUT");
        return core.getMainHttp()
                .reqCode("user.topic", LangUtil.toParams(data.toGeneric()), reqParam, NetClient.AUXI_TEXT);
    }

    /* 用户令牌 */

    public Object getAuth(WebCoreView core, JsonModal data, AjwxTask task) {
        // authId is passed as the single positional parameter of the "auth" request.
        Object[] params = {data.opt("authId")};
        return core.main.getMainHttp().reqObject("auth", params, null);
    }

    /**
     * Only when checkToken returns 0 is a token grant posted, carrying the current access token
     * and authId as digest. The reply is written into data itself. The code is added to data in
     * every case, and stays -1 when the token check fails.
     */
    public Object setAuth(WebCoreView core, JsonModal data, AjwxTask task) {
        int code = -1;
        CoreInfo info = (CoreInfo)core.main.getSetting();
        NetA2Token token = info.getA2Token();
        if (TokenUtil.checkToken(core.main,
                info.getAid(), info.getUid(), info.getRegStatus(), token) == 0) {
            String[] params = {"grant_type", "token",
                    "user", token.getAccessToken(), "digest", data.optString("authId")};
            NetReqParam reqParam = new NetReqParam("POST", null);
            code = core.main.getMainHttp().reqData("token", params, reqParam, data);
        }
        data.put("code", code);
        return data;
    }

    public Object setAuth2(WebCoreView core, JsonModal data, AjwxTask task) {
        // Same positional authId as getAuth, but sent as a PUT; the code is added to data, which
        // is returned.
        Object[] params = {data.opt("authId")};
        NetReqParam reqParam = new NetReqParam("PUT");
        int code = core.main.getMainHttp().reqCode("auth2", params, reqParam, NetClient.AUXI_TEXT);
        data.put("code", code);
        return data;
    }

    // 用于其他web应用，获取当前用户的accessToken
    public Object getAccessToken(WebX5View core, JsonModal data, AjwxTask task) {
        return getAccessToken(core.main, data, task);
    }

    public Object getAccessToken(WebCoreView core, JsonModal data, AjwxTask task) {
        return getAccessToken(core.main, data, task);
    }

    /**
     * The token is returned only when checkToken returns 0. It is wrapped in single quotes, as
     * "['token']", and "[null]" is returned when the check fails.
     */
    public Object getAccessToken(CoreActivity main, JsonModal data, AjwxTask task) {
        String token = null;
        CoreInfo info = (CoreInfo)main.getSetting();
        NetA2Token a2Token = info.getA2Token();
        if (TokenUtil.checkToken(main,
                info.getAid(), info.getUid(), info.getRegStatus(), a2Token) == 0) {
            token = a2Token.getAccessToken();
        }
        return token != null ? "['" + token + "']" : "[null]";
    }

    /* 企业信息 */

    public Object searchOrg(CoreActivity core, JsonModal data, AjwxTask task) {
        // Every field of data is sent as a query parameter; the reply model is returned as is.
        return core.getMainHttp().reqModal("corp.searchOrg",
                LangUtil.toParams(data.toGeneric()), null);
    }

    public Object searchDep(CoreActivity core, JsonModal data, AjwxTask task) {
        return core.getMainHttp().reqModal("corp.searchDep",
                LangUtil.toParams(data.toGeneric()), null);
    }

    /**
     * Any non-zero code makes the result null, so a partly filled out is never returned.
     */
    public Object searchAd(CoreActivity core, JsonModal data, AjwxTask task) {
        JsonModal out = new JsonModal(true);
        int code = core.getMainHttp().reqData("corp.searchAd",
                LangUtil.toParams(data.toGeneric()), null, out);
        if (code != 0)
            out = null;
        return out;
    }

    /* 申请入驻 */

    public Object applyForJoining(CoreActivity core, JsonModal data, AjwxTask task) {
        String urlPath; File file; String filePath, cdnPath;
        urlPath = (String) data.remove("licFile");
        if (urlPath != null) {
            file = new File(urlPath);
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            cdnPath = (String) CdnUploadTask.upload(core, file, mime, CdnUploadTask.RETURN_URL);
            if (cdnPath == null) {
                return 101;
            }
            data.put("licFile", cdnPath);
            // CDN缓存
            filePath = CdnUploadTask.getCachePath(core, cdnPath);
            DataUtil.copyFile(file, new File(filePath));
        }
        urlPath = (String) data.remove("certFile");
        if (urlPath != null) {
            file = new File(urlPath);
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            cdnPath = (String) CdnUploadTask.upload(core, file, mime, CdnUploadTask.RETURN_URL);
            if (cdnPath == null) {
                return 101;
            }
            data.put("certFile", cdnPath);
            // CDN缓存
            filePath = CdnUploadTask.getCachePath(core, cdnPath);
            DataUtil.copyFile(file, new File(filePath));
        }
        String orgId = (String) data.remove("orgId");
        String[] query = LangUtil.toParams(data.toGeneric());
        String[] params = {orgId, NetA2Mapper.formatUrl("appform?", query)};
        NetReqParam reqParam = new NetReqParam("POST");
        return core.getMainHttp().reqCode("corp.appform", params, reqParam, NetClient.AUXI_TEXT);
    }

    public Object myorgs(CoreActivity core, JsonModal data, AjwxTask task) {
        return core.getMainHttp().reqModal("corp.myorgs", null, null);
    }

    /**
     * Same path pattern as applyForJoining, but reads the "appforms?" list with the remaining
     * fields as query.
     */
    public Object auditList(CoreActivity core, JsonModal data, AjwxTask task) {
        String orgId = (String) data.remove("orgId");
        String[] query = LangUtil.toParams(data.toGeneric());
        String[] params = {orgId, NetA2Mapper.formatUrl("appforms?", query)};
        return core.getMainHttp().reqModal("corp.appform", params, null);
    }

    public Object myAuditList(CoreActivity core, JsonModal data, AjwxTask task) {
        return core.getMainHttp().reqModal("corp.myAppforms", null, null);
    }

    /**
     * memberUid goes into the path as "appform/<uid>?" and the remaining fields go into its query,
     * sent as a PUT.
     */
    public Object audit(CoreActivity core, JsonModal data, AjwxTask task) {
        String orgId = (String) data.remove("orgId");
        String memberUid = (String) data.remove("memberUid");
        String[] query = LangUtil.toParams(data.toGeneric());
        String[] params = {orgId, NetA2Mapper.formatUrl("appform/" + memberUid + "?", query)};
        NetReqParam reqParam = new NetReqParam("PUT");
        return core.getMainHttp().reqCode("corp.appform", params, reqParam, NetClient.AUXI_TEXT);
    }

    public Object auditInfo(CoreActivity core, JsonModal data, AjwxTask task) {
        String orgId = (String) data.remove("orgId");
        String memberUid = (String) data.remove("memberUid");
        // No query here, so any fields left in data after the two removals are not sent.
        String[] params = {orgId, "appform/" + memberUid};
        return core.getMainHttp().reqModal("corp.appform", params, null);
    }

    /**
     * Builds four entries, each opened with push(false) and closed with pop, all holding the
     * current user's uid and nickname. No request is made, so cached user info must exist.
     */
    public Object recommend(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        JsonModal out = new JsonModal(true);
        for (int i = 0 ; i < 4; i ++) {
            out.push(false);
            out.put("uid", info.getUid());
            out.put("nickname", info.getUserInfo().opt("nickname"));
            out.pop();
        }
        return out;
    }

    public Object reportLoc(CoreActivity core, JsonModal data, AjwxTask task) {
        NetReqParam reqParam = new NetReqParam("PUT", null);
        // lon and lat are passed as strings in the order the request expects.
        String[] params = {
                "lon", data.optString("lon"), "lat", data.optString("lat")
        };
        return core.getMainHttp().reqCode("report.loc", params, reqParam, NetClient.AUXI_TEXT);
    }

    /* 关闭账号 */

    public Object closeAccount(WebCoreView core, JsonModal data, AjwxTask task) {
        MqttUtil.stop();
        RtcUtil.disconnect();
        JsonModal result = new JsonModal(false);
        NetReqParam reqParam = new NetReqParam("DELETE", null);
        int code = core.main.getMainHttp().reqData("user.account", null, reqParam, result);
        core.log.d("account remove: " + code, Logger.LEVEL_INFO);
        if (AccountUtil.logout(core.main) && code == 0) {
            JsonModal saveToken = result.asModal("newToken");
            if (saveToken != null) {
                CoreInfo info = (CoreInfo) core.main.getSetting();
                NetA2Token newA2Token = TokenUtil.saveToken(core.main,
                        info.getUid(), result, info.getA2Token(), true);
                info.setA2Token(newA2Token);
                result.pop();
            }
        }
        // When opened above root, the activities are finished up to root and user.home is posted
        // to root to run there. Otherwise home is shown directly.
        CoreActivity root = core.main.getAppActivity();
        if (core.main != root) {
            CoreActivity temp = core.main;
            while (temp != root) {
                temp.finish();
                temp = temp.parent;
            }
            root.setPost("ajwx('user.home')", null);
        } else {
            MainRootRender.showHome();
        }
        return "[1]";
    }

    public Object party(CoreActivity core, JsonModal data, AjwxTask task) {
        return core.getMainHttp().reqModal("user.party", null, LangUtil.toParams(data.toGeneric()));
    }

    public Object type(CoreActivity core
            , JsonModal data, AjwxTask task) {
        NetReqParam reqParam = new NetReqParam("PUT");
        // idt, id and flag are sent as three positional parameters; get is used, so all three keys
        // must be present.
        return core.getMainHttp().reqCode("user.type", new Object[]{
                data.get("idt"), data.get("id"), data.get("flag")}, reqParam, NetClient.AUXI_TEXT);
    }

    public Object loginByCode(CoreActivity core
            , JsonModal data, AjwxTask task) {
        // A registered user is first fully logged out, with MQTT and RTC released, and the page
        // gets "[-3]". It must call again to run the code login.
        CoreInfo info = (CoreInfo) core.getSetting();
        if (info.getRegStatus() > 0) {
            MqttUtil.release();
            RtcUtil.release();
            RtcUtil.releaseThird(core);
            AccountUtil.logout(core);
            return "[-3]";
        }
        String app = data.optString("oauthAppId");
        String uid = data.optString("code");
        JsonModal newToken = new JsonModal(false);
        NetReqParam reqParam = new NetReqParam("POST", null);
        // oauthAppId is used as the grant type and the OAuth code is sent as user; on success the
        // new login is saved, or -2 when saving fails.
        String[] params = {"grant_type", app, "aid", info.getAid(), "user", uid};
        int code = core.getMainHttp().reqData("token", params, reqParam, newToken);
        if (code == 0) {
            if (! AccountUtil.saveLoginUser(core, newToken)) {
                code = -2;
            }
        }
        return "[" + code + "]";
    }

    public Object findPlatform(CoreActivity core, JsonModal data, AjwxTask task) {
        // Looks up the party bound with idt 4 for the given platform.
        String app = data.optString("oauthAppId");
        return core.getMainHttp().reqModal("user.party", null,
                new String[]{"idt", "4", "platform", app});
    }

    public Object bindPlatform(CoreActivity core
            , JsonModal data, AjwxTask task) {
        String app = data.optString("oauthAppId");
        String authCode = data.optString("code");
        NetReqParam reqParam = new NetReqParam("PUT", null);
        // Binds with idt 4, so bind's cache update does not apply; the cached user info is not
        // touched.
        int code = core.getMainHttp()
                .reqCode("user.bind", new String[]{"idt", "4", "platform", app, "authCode", authCode}, reqParam, NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    public Object loginBySso(CoreActivity core
            , JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.getSetting();
        String app = data.optString("oauthAppId");
        String uid = data.optString("token");
        JsonModal newToken = new JsonModal(false);
        NetReqParam reqParam = new NetReqParam("POST", null);
        String[] params = {"grant_type", app, "aid", info.getAid(), "user", uid};
        int code = core.getMainHttp().reqData("token", params, reqParam, newToken);
        // A reply for a different uid replaces the login, logging out first if registered, and
        // reports -4 when that succeeds or -2 when saving fails. The same uid only saves the token
        // and gives -5. Code 3 resets the token after 3000. info.getUid() must not be null here.
        if (code == 0 && ! info.getUid().equals(newToken.optString("uid"))) {
            if (info.getRegStatus() > 0)
                AccountUtil.logout(core);
            if (AccountUtil.saveLoginUser(core, newToken)) {
                code = -4;
            } else {
                code = -2;
            }
        } else if (code == 0) {
            AccountUtil.saveLoginToken(core, newToken);
            code = -5;
        } else if (code == 3) {
            TokenUtil.reset(core, 3000);
            info.logout(-1);
        }
        return "[" + code + "]";
    }

    public Object setSafePwd(WebCoreView core, JsonModal data, AjwxTask task) {
        // Reads the plain password kept by login's -5 branch and sends its hash as authCode, so
        // this only works after such a login.
        String old = (String) core.main.getShared("old_pwd", false);
        data.put("authCode", AccountUtil.toMd5(old));
        data.put("newPswd", AccountUtil.toMd5(data.getString("newPswd")));
        String[] params = LangUtil.toParams(data.toGeneric());
        NetReqParam reqParam = new NetReqParam("PUT", null);
        int code = core.main.getMainHttp().reqCode("user.password", params, reqParam, NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    public Object resetToken(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo)core.main.getSetting();
        NetA2Token token = info.getA2Token();
        // The token is emptied in place and then passed to checkToken. The page always gets "[1]",
        // and nothing is done when there is no token.
        if (token != null) {
            token.clear();
            TokenUtil.checkToken(core.main,
                    info.getAid(), info.getUid(), info.getRegStatus(), token);
        }
        return "[1]";
    }

}
