/*
 * Manages one process-wide VPN session through SPVPNClient and reports the results as JsonModal
 * values. The callback-based login does the core work: it fetches a ticket unless a public login
 * is requested, starts the SDK login and registers a session-state receiver. The AjwxTask,
 * blocking-boolean and loginSync variants wrap it. The static fields tie everything together: open
 * marks a successful login, sessionStatusReceiver marks a session that is pending or active, and
 * counter tracks users so that recycleCounter can tear the session down through reset when the
 * last one leaves.
 */
package com.elleno.pack2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.SPVPNClient;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetRequest;
import com.elleno.net.NetResponse;
import com.elleno.onetalk.util.ProgressBuilder;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.DialogReflex;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnUtil {
    /**
     * Number of increaseCounter calls not yet matched by recycleCounter; it changes only while a
     * session is open or pending.
     */
    private static int counter;
    /**
     * Set to 1 when the SDK reports a successful login, and back to 0 on an offline notice or
     * reset.
     */
    private static int open;
    /**
     * Non-null from the start of a login until it fails, goes offline or is reset. Every entry
     * point treats it like an open session, so a second login while one is pending reports success
     * at once.
     */
    private static BroadcastReceiver sessionStatusReceiver;

    /**
     * errcode is 0 on success, 1 when no ticket was obtained (error is then the ticket result),
     * and otherwise the SDK message id with its text.
     */
    interface Callback {
        void onResult(int errcode, Object error);
    }

    public static void login(CoreActivity main, JsonModal data, Callback callback) {
        if (open == 1 || sessionStatusReceiver != null) {
            callback.onResult(0, null);
            return;
        }
        boolean inner = false;
        String userid = null;
        // A null request means a ticket login with a default appId; otherwise the "public" flag
        // selects the shared account and skips the ticket.
        if (data == null) {
            data = new JsonModal(false);
            data.put("appId", "YOUR_APP_ID");
        } else {
            inner = data.optBoolean("public");
        }
        if (!inner) { //获取授权票据
            JsonModal result = KoalUtil.getTicket(main, data);
            // The ticket is read from the nested result.ticket under detail only when the outer
            // result is 0. The pops restore result so that a failure hands the callback its top
            // level.
            if (result.optInt("result") == 0 && result.asModal("detail") != null) {
                if (result.asModal("result") != null) {
                    userid = result.optString("ticket");
                    result.pop();
                }
                result.pop();
            }
            // Without a ticket the login stops with code 1, and the ticket response is passed as
            // the error.
            if (userid == null) {
                callback.onResult(1, result);
                return;
            }
        }
        Properties param = new Properties();
        param.setProperty("vpn_host", "vpn.gateway.example");
        param.setProperty("vpn_port", "443");
        if (inner) { //公开
            param.setProperty("auth_server", "本地认证"); //公共账号配置此项
        }
        // A ticket login uses the ticket as both user name and password.
        param.setProperty("auth_username", inner ? "shareduser" : userid);
        param.setProperty("auth_password", inner ? "YOUR_PUBLIC_PASSWORD" : userid);
        SPVPNClient.login(main, param, new SPVPNClient.OnVPNLoginCallback() {
            @Override
            public void onVPNLoginMessage(int msgid, String msg) {
                Logger.t("koal", "onVPNLoginMessage: " + msgid + ", " + msg, Logger.LEVEL_INFO);
                // Every message other than success counts as a failure. The session receiver is
                // dropped so that a later login can start again, and the message id is passed on
                // as the error code.
                if (msgid == SPVPNClient.MSGID_LOGIN_SUCC) {
                    open = 1;
                    Logger.t("koal", "SSLVPN: " + (SPVPNClient.isNetHooking() ? "hook" : SPVPNClient.getHttpProxy().toString()), Logger.LEVEL_INFO);
                    callback.onResult(0, msg);
                } else {
                    if (sessionStatusReceiver != null) {
                        SPVPNClient.unregistBroadcastReceiver(main, sessionStatusReceiver);
                        sessionStatusReceiver = null;
                    }
                    callback.onResult(msgid, msg);
                }
            }
        });
        // The receiver is created right after the login starts. An offline session state clears it
        // and open, so the next login builds a new session.
        sessionStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String topic = intent.getStringExtra("topic");
                String content = intent.getStringExtra("content");
                Logger.t("koal", "SSLVPN: " + topic + ", " + content, Logger.LEVEL_INFO);
                if ("session_status".equals(topic)
                        && "offline".equals(SPJSONUtil.parseObject(content).optString("session_state"))) {
                    if (sessionStatusReceiver != null) {
                        SPVPNClient.unregistBroadcastReceiver(context, sessionStatusReceiver);
                        sessionStatusReceiver = null;
                    }
                    open = 0;
                }
            }
        };
        SPVPNClient.registSessionStateReceiver(main, sessionStatusReceiver);
    }

    /**
     * Adapts the callback to an AjwxTask by posting {result: errcode, detail: error}.
     */
    public static void login(CoreActivity main, JsonModal data, AjwxTask task) {
        login(main, data, new Callback() {
            @Override
            public void onResult(int errcode, Object error) {
                JsonModal result = new JsonModal(false);
                result.put("result", errcode);
                result.put("detail", error);
                task.post(result); //回调
            }
        });
    }

    /**
     * Blocks the calling thread for up to 60 seconds behind a non-cancelable progress dialog,
     * shows any failure in a dialog, and returns whether open is 1.
     */
    public static boolean login(CoreActivity main, JsonModal data) {
        if (open == 1 || sessionStatusReceiver != null)
            return true;
        ProgressBuilder pb = new ProgressBuilder(main);
        pb.setNotCancel(true);
        pb.show("VPN建立中");
        // The value stays -1 if the wait times out, so a timeout is shown as a connection failure
        // with code -1.
        AtomicInteger value = new AtomicInteger(-1);
        Object[] retobj = new Object[1];
        CountDownLatch latch = new CountDownLatch(1);
        login(main, data, new Callback() {
            @Override
            public void onResult(int errcode, Object error) {
                value.set(errcode);
                retobj[0] = error;
                latch.countDown();
            }
        });
        try {
            // The await result is ignored, so a timeout falls through with the latest values.
            latch.await(60000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.t("koal", "SSLVPN login error", e);
        }
        // The dialog work is posted through TaskDispatcher, and the error dialog is skipped when
        // the activity is finishing.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                pb.hide();
                if (value.get() != 0 && !main.isFinishing()) {
                    String message;
                    // Code 1 is a ticket failure. The code and error text are appended when
                    // present; e.g. code X and error Y give "授权票据获取失败：[X] Y".
                    if (value.get() == 1) {
                        message = "授权票据获取失败";
                        if (retobj[0] != null && retobj[0] instanceof JsonModal) {
                            JsonModal result = (JsonModal) retobj[0];
                            if (result.asModal("detail") != null) {
                                String str = result.optString("code");
                                if (str != null) {
                                    message += "：[" + str + "]";
                                    str = result.optString("error");
                                    if (str != null) {
                                        message += " " + str;
                                    }
                                }
                                result.pop();
                            }
                        }
                    } else {
                        message = "网络连接失败：" + value.get();
                        if (retobj[0] instanceof String) {
                            message += ", " + retobj[0];
                        }
                    }
                    DialogReflex.build(main).setTitle("连接失败").setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
        // Read right after the wait, so it is false on timeout even if the login succeeds later.
        return open == 1;
    }

    /**
     * Blocking variant that returns {result: 0 or -1, detail: {code, error}}, or just {result: 0}
     * when a session already exists. The latch count, checked while holding the result lock,
     * decides whether the callback or the timeout path fills the result, so only the first one
     * writes and a late callback is dropped.
     */
    public static JsonModal loginSync(CoreActivity main, JsonModal data) {
        JsonModal result = new JsonModal(false);
        if (open == 1 || sessionStatusReceiver != null) {
            result.put("result", 0);
            return result;
        }
        CountDownLatch latch = new CountDownLatch(1);
        login(main, data, new Callback() {
            @Override
            public void onResult(int errcode, Object error) {
                synchronized (result) {
                    if (latch.getCount() == 0) return;
                    result.put("result", errcode == 0 ? 0 : -1);
                    result.push("detail", false);
                    result.put("code", String.valueOf(errcode));
                    // Failures carry a readable text; e.g. errcode 5 with message m gives
                    // "网络连接失败：5, m".
                    result.put("error", errcode == 0 ? error : "网络连接失败：" + errcode + ", " + error);
                    result.pop();
                    latch.countDown();
                }
            }
        });
        try {
            // A timeout is turned into an exception so that it shares the failure path below.
            if (!latch.await(60000, TimeUnit.MILLISECONDS))
                throw new TimeoutException();
        } catch (Exception e) {
            Logger.t("koal", "SSLVPN login error", e);
            synchronized (result) {
                if (latch.getCount() != 0) {
                    latch.countDown();
                    result.put("result", -1);
                    result.push("detail", false);
                    result.put("code", "1");
                    result.put("error", "网络连接失败：-1");
                    result.pop();
                }
            }
        }
        return result;
    }

    /**
     * Logs in with the shared account, which skips the ticket step.
     */
    public static JsonModal loginPublic(CoreActivity main) {
        JsonModal data = new JsonModal(false);
        data.put("public", true);
        return loginSync(main, data);
    }

    /*
        result: [0]已登录/[-1]未登录
        onlineInfo: 登录信息
        hook: 劫持标志
        service/port: 可用服务/代理端口
        portal: 系统门户(未登录时)
    */
    public static JsonModal getServiceList(CoreActivity main) {
        List<SPServiceInfo> list = SPVPNClient.getServiceList(); //服务列表
        JsonModal result = new JsonModal(false);
        result.put("result", open == 1 ? 0 : -1);
        result.push("detail", false);
        SPOnlineInfo o = SPVPNClient.getOnlineInfo();
        if (o != null) {
            result.put("onlineInfo", LangUtil.toMap(o, true));
        }
        result.put("hook", SPVPNClient.isNetHooking()); //网络劫持
        result.put("port", SPVPNClient.getProxyPort());
        result.push("service", true); //服务列表
        for (int i = 0; i < list.size(); i++) {
            result.put(LangUtil.toMap(list.get(i), true));
        }
        result.pop();
        // Portal information is fetched only while no login has succeeded.
        if (open == 0) {
            GatewayRsp resp = GatewayAgentAuth.getPortal("vpn.gateway.example", 443, ""); //系统门户
            result.push("portal", false);
            result.put("errcode", resp.errcode);
            result.put("errmsg", resp.errmsg);
            result.put("data", resp.json);
            result.pop();
        }
        // Closes the detail entry opened above, so the caller receives result at its top level.
        result.pop();
        return result;
    }

    /**
     * Sends a plain GET to data.url and returns the HTTP status as result and the body text as
     * detail.
     */
    public static JsonModal request(CoreActivity main, JsonModal data) {
        NetRequest req = new NetRequest("GET", data.optString("url"));
        NetResponse res = req.send();
        JsonModal result = new JsonModal(false);
        result.put("result", res.getStatusCode());
        result.put("detail", res.readText());
        return result;
    }

    /**
     * Logs out only when a receiver exists, meaning a login was started and hasn't ended; open and
     * counter are zeroed in every case.
     */
    public static void reset(CoreActivity main) {
        if (sessionStatusReceiver != null) {
            SPVPNClient.unregistBroadcastReceiver(main, sessionStatusReceiver);
            sessionStatusReceiver = null;
            SPVPNClient.logout();
            Logger.t("koal", "SSLVPN logout", Logger.LEVEL_INFO);
        }
        if (open != 0) open = 0;
        if (counter != 0) counter = 0;
    }

    /**
     * Counts only while a session is open or pending, which matches the guard in recycleCounter.
     */
    public static void increaseCounter(CoreActivity main) {
        if (open == 1 || sessionStatusReceiver != null)
            ++counter;
    }

    public static void recycleCounter(CoreActivity main) {
        if (open == 1 || sessionStatusReceiver != null) {
            counter--;
            // The last release, or any extra release, clamps counter to 0 and tears the session
            // down; e.g. two increases followed by two recycles reset on the second recycle.
            if (counter <= 0) {
                counter = 0;
                reset(main);
            }
        }
    }
}
