/*
 * Turns push-service callbacks into in-app actions: a system notice, an alert page, an
 * incoming-call dialog, or a request to start the main activity. handleMessageArrived passes the
 * text to handleMessage, which routes by ctype: alerts go through handleAlertMsg, call invitations
 * are checked for age and handed to RtcUtil, and whatever is left is shown with
 * ChatHandler.showNotice and returned. Registration results are split into type and token and
 * uploaded by updateToken when the token is new. Static state links the steps: PENDING_FORCE is
 * stamped when a message arrives and consumed by isPendingForce, and PENDING_TITLE/PENDING_CONTENT
 * are filled by setPendingCache and read by setPendingIntent.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.AlertActivity;
import com.elleno.onetalk.app.ydyj.AlertPopActivity;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.push.XGPush;
import com.elleno.social.NoticeUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;

public class XGEvent extends XGPush {
    public static final boolean PENDING_FULL = true; // 通话在全屏禁用header
    public static final int PENDING_CHANNEL = 255; // 通道处理
    public static final String KEY_XG = "_xg_";
    public static final String KEY_PUSH = "push_data";
    /**
     * talk asks handleMessageArrived to start the main activity with the message; open, when
     * present on an alert, skips its expiry check.
     */
    public static final String KEY_TALK = "talk", KEY_OPEN = "open";
    /**
     * Compared with Build.VERSION.SDK_INT; from this API level on, talk-flagged messages skip the
     * system notice, pending text is cached, and isPendingForce is false unless a message has just
     * arrived.
     */
    public static final int PENDING_VERSION = 29;
    /**
     * Text for the pending notification built by setPendingIntent; written only by
     * setPendingCache, and null means the defaults are used.
     */
    private static String PENDING_TITLE, PENDING_CONTENT;
    /**
     * Arrival time in ms of the latest push message, stamped only when
     * AppNotification.isVendorLimit() is false; isPendingForce reads it and resets it to 0.
     */
    public static long PENDING_FORCE;

    /**
     * Each instance callback only forwards to a static handler, and the other receiver classes in
     * this package call the same static handlers.
     */
    @Override
    public void toRegisterResult(Context context, int status, Object info) {
        handleRegisterResult(context, status, info);
    }

    @Override
    public void toMessageArrived(Context context, Object message, Object info) {
        handleMessageArrived(context, message, info);
    }

    @Override
    public void toNotificationArrived(Context context, Object message, Object info) {
        handleNotificationArrived(context, message, info);
    }

    @Override
    public void toNotificationClicked(Context context, Object message, Object info) {
        handleNotificationClicked(context, message, info);
    }

    /**
     * With status 1, info must be a String of the form type@token; e.g. "t1@abc" sends type "t1"
     * and token "abc" to updateToken. A token without '@' makes indexOf return -1, and
     * substring(0, -1) throws. Other statuses are only logged.
     */
    public static void handleRegisterResult(Context context, int status, Object info) {
        String token = (String) info;
        Logger.t("XG", "OnRegisterResult : code is " + status + ", token is " + token, Logger.LEVEL_WARN);
        if (status == 1) { // success
            int idx = token.indexOf('@');
            updateToken(token.substring(0, idx), token.substring(idx + 1));
        }
    }

    public static void handleMessageArrived(Context context, Object message, Object channel) {
        // The arrival time is stamped first so that an alert page opened while this message is
        // handled sees it in isPendingForce.
        if (!AppNotification.isVendorLimit()) PENDING_FORCE = System.currentTimeMillis();
        Logger.t("XG", "OnTextMessage : message is " + message + " pushChannel " + channel, Logger.LEVEL_WARN);
        StateReport.start(context);
        String cdata = (String) message;
        if (!LangUtil.hasLength(cdata)) return;
        // Passing true lets handleMessage set talk on a call invite when no usable activity
        // exists; handleAlertMsg sets talk itself. A talk flag makes this method start the main
        // activity with the modal as JSON.
        JsonModal data = handleMessage(cdata, true);
        if (data != null && data.optBoolean(KEY_TALK)) {
            Logger.t("XG", "start main ...", Logger.LEVEL_INFO);
            AssistUtil.startMain(context, data.toString());
        }
    }

    /**
     * The notification-arrived and notification-clicked handlers only log and change no state.
     */
    public static void handleNotificationArrived(Context context, Object message, Object channel) {
        Logger.t("XG", "onNotificationArrived : notification is " + message + " pushChannel " + channel, Logger.LEVEL_WARN);
    }

    public static void handleNotificationClicked(Context context, Object message, Object channel) {
        Logger.t("XG", "onNotificationClicked : notification is " + message + " pushChannel " + channel, Logger.LEVEL_WARN);
    }

    /**
     * Uploads a new push token for the device id in a task queued on TaskDispatcher. It returns
     * silently when there is no activity at index 0, no HTTP client, no base layout or no CoreInfo
     * setting, or when the token equals the one saved under _xg_token. The saved value changes
     * only after the request returns code 0, so a failed upload is retried on the next
     * registration with the same token.
     */
    public static void updateToken(String type, String token) {
        CoreActivity main = CoreActivity.getActivity(0); // app process
        if (main == null || main.getMainHttp() == null || main.baseLayout == null) return;
        String prev = main.getMainPref().getString("_xg_token", null);
        if (token.equals(prev)) return;

        CoreInfo info = (CoreInfo) main.getSetting();
        if (info == null) return;
        String aid = info.getAid();
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                JsonModal body = new JsonModal(false);
                String pushService = type;
                // Four type values are rewritten to other service names; any other type is sent
                // unchanged.
                if ("xiaomi".equals(type)) pushService = "xiaomiext";
                else if ("flyme".equals(type)) pushService = "flyme2";
                else if ("vivo".equals(type)) pushService = "vivo2";
                else if ("oppo".equals(type)) pushService = "oppo2";
                body.put("pushService", pushService);
                body.put("pushToken", token);
                // For an empty token the rtc pair is sent as empty strings, while pushService
                // still carries the type.
                if (token.length() > 0) {
                    body.put("rtcPushService", pushService);
                    body.put("rtcPushToken", token);
                } else {
                    body.put("rtcPushService", "");
                    body.put("rtcPushToken", "");
                }

                NetReqBody req = new NetReqBody("PUT", body);
                int code = main.getMainHttp().reqCode("dev.update", new Object[]{aid}, req, NetClient.AUXI_TEXT);
                if (code == 0) main.getMainEdit().putString("_xg_token", token).commit();
                Logger.t("XG", "token submit [" + code + "]: " + aid, Logger.LEVEL_WARN);
            }
        });
    }

    /**
     * On the main looper the same modal is returned; on any other thread showNotice gets a copy
     * rebuilt from its JSON text, so later changes to the returned modal do not reach the notice.
     */
    private static JsonModal safeReturn(JsonModal data) {
        if (TaskDispatcher.isMainLooper()) return data;
        else return new JsonModal(data.toString()); // be changed in main-looper
    }

    // return new data to start main, or null when handled here
    public static JsonModal handleMessage(Object data, boolean justInTalk) {
        // A string that is not JSON is shown as a plain content notice and returned without ctype
        // routing or the KEY_XG flag.
        if (data instanceof String) {
            String cdata = (String) data;
            if (!LangUtil.hasJson(cdata)) {
                JsonModal rc = new JsonModal(false);
                rc.put("content", cdata);
                ChatHandler.showNotice(safeReturn(rc), 0);
                return rc;
            }
        }
        JsonModal rc = new JsonModal(data);
        int ctype = rc.optInt("ctype");
        // handleAlertMsg returns null when it dropped a duplicate or handled the alert itself, so
        // nothing more is shown.
        if (ctype == 240) {
            rc = handleAlertMsg(rc);
            if (rc != null) {
                rc.put(KEY_XG, true);
                // With talk set on API 29 and up, no notice is posted; the caller starts the main
                // activity from the returned modal instead, as handleMessageArrived does.
                if (Build.VERSION.SDK_INT >= PENDING_VERSION && rc.optBoolean(KEY_TALK)) {
                    Logger.t("XG", "xg notify ignored: " + rc, Logger.LEVEL_INFO);
                } else ChatHandler.showNotice(safeReturn(rc), 0);
            }
            return rc;
        }
        // call holds the inviter name of an "init" invite, live marks a ctype 2000 message with
        // extras, and isGroup marks a group invite.
        String call = null; boolean live = false, isGroup = false;
        if (ctype == 2000 && rc.asModal("extras") != null) {
            live = true;
            if ("init".equals(rc.opt("type"))) call = rc.optString("inviterName");
            if (call != null) {
                StateReport.countTalkInit(rc);
                long time = rc.optLong("inviteTime");
                // An invite counts as live only within 60 s of inviteTime; e.g. an invite sent
                // 45000 ms ago stays live, while one sent 90000 ms ago skips the call handling and
                // becomes a plain notice below.
                live = (System.currentTimeMillis() - time < 60000);
                // inviterType 1 forces a subsid so the invite takes the group path.
                if (rc.optInt("inviterType") == 1) rc.put("subsid", "*");
                isGroup = rc.exist("subsid");
            }
            rc.pop();
        }
        if (call != null || live) {
            // A ctype 2000 message that is not an "init" invite goes to RtcUtil, resets the call
            // setup and never produces a notice.
            if (call == null) { // cancel live talk
                ChatHandler.cancelGhost();
                RtcUtil.procMessage(rc.getModal("extras"));
                RtcUtil.resetSetup(); // delete a calling
                return null;
            }
            if (live) {
                // The invite is handled in-app only when an activity with a base layout exists;
                // otherwise, with justInTalk, talk is set for the caller.
                CoreActivity main = CoreActivity.getActivity(-1);
                if (main != null && main.baseLayout != null) {
                    if (Build.VERSION.SDK_INT >= PENDING_VERSION) setPendingCache(rc, 2);
                    rc.ofModal("extras");
                    String mod = rc.optString("module");
                    // Any module other than webrtc goes to RtcUtil.callThird; a missing module is
                    // treated as webrtc.
                    if (mod != null && !mod.equals("webrtc")) {
                        RtcUtil.callThird(mod, rc.clone());
                        return null;    // callThird() use the clone
                    }
                    rc.pop(); // handle for webrtc

                    // masks is sid@subsid, and mode comes from an extras object nested inside
                    // extras, staying 0 without one. isJoining returning -1 or 1 drops the
                    // message; any other result reconnects if needed and lets RtcUtil process the
                    // extras.
                    if (isGroup) {
                        rc.ofModal("extras");
                        String masks = rc.optString("sid") + "@" + rc.optString("subsid"), users;
                        int mode = 0;
                        if (rc.asModal("extras") != null) {
                            mode = rc.optInt("mode");
                            rc.pop();
                        }
                        users = RtcUtil.getJoiningList(rc);
                        rc.pop();
                        switch (RtcUtil.isJoining(masks, users, mode)) {
                            case -1:
                            case 1:
                                return null;
                            default: // need re-invite
                                if (!RtcUtil.isConnected()) RtcUtil.check();
                                RtcUtil.procMessage(rc.getModal("extras"));
                                return null;
                        }
                    }
                    rc.ofModal("extras");
                    String mask = rc.optString("inviter");
                    // A one-to-one invite from an inviter not already in a call opens the call
                    // dialog with name, syn and payload; a nested mode of 1 marks it audio only.
                    if (!RtcUtil.isCalling(mask)) {
                        if (!RtcUtil.isConnected()) RtcUtil.check(); // 尝试重连
                        JsonModal note = new JsonModal(false);
                        note.put("name", call);
                        note.put("syn", mask);
                        note.put("payload", rc.opt("sid"));
                        if (rc.asModal("extras") != null) { // webrtc
                            if (rc.optInt("mode") == 1) note.put("isAudio", true);
                            rc.pop();
                        }
                        rc.pop();

                        AuxiModal diag = new AuxiModal(main.baseLayout);   // new for webrtc
                        RtcUtil.open(diag.getParent(), note);
                        return null;
                    }
                    // When a call with this inviter is already running, the invite falls through
                    // and is shown as a notice.
                    rc.pop();
                } else if (justInTalk) rc.put(KEY_TALK, true);
            }
            // Every invite reaching this point (stale, already in a call, or without a usable
            // activity) becomes a notice with the inviter name as content and no title.
            call = "视频通话邀请：" + call;
            rc.put("content", call);
            rc.remove("title");
        }
        rc.put(KEY_XG, true);
        if (Build.VERSION.SDK_INT >= PENDING_VERSION && rc.optBoolean(KEY_TALK)) {
            Logger.t("XG", "xg notify ignored: " + rc, Logger.LEVEL_INFO);
        } else ChatHandler.showNotice(safeReturn(rc), 0);
        return rc;
    }

    /**
     * Wraps the push_data string extra as extras.xgPush and returns the JSON text, or null when
     * the intent has no such extra.
     */
    public static String getCustomContent(Intent intent) {
        String cdata = intent.getStringExtra(KEY_PUSH);
        String rc = null;
        if (cdata != null) {
            JsonModal data = new JsonModal(false);
            data.push("extras", false);
            data.put("xgPush", cdata);
            data.pop(); rc = data.toString();
        }
        return rc;
    }

    public static String getNotificationPush(CoreActivity main) {
        return AppPending.getPushData(main);
    }

    /**
     * Opens the alert page with rc as extra and a title bar under extra.head, using rc's title or
     * a default. isPendingForce is read, and cleared, before the page opens. When moveToFront
     * reports the app is not in front, a pending notification spec is attached; startWait runs
     * only when it is in front. Any exception is logged and no alert is shown.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startAlert(CoreActivity main, JsonModal rc) {
        try {
            boolean isFront = RtcUtil.moveToFront(main, isPendingForce());
            JsonModal data = new JsonModal(false);
            data.put("key", "AuxiAlertPage");
            data.put("intent", AlertActivity.class.getSimpleName());
            data.push("extra", rc);
            data.push("head", false);
            data.put("key", "AuxiTitleBarT1");
            String title = rc.optString("title");
            if (LangUtil.isEmpty(title)) title = "通知";
            data.put("text", title);
            // head sits inside extra, so two pops are needed before the remaining fields go on the
            // root.
            data.pop();
            data.pop();
            data.put("fadeIn", true);
            data.put("fadeOut", true);
            data.put("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
            AjwxPort port = main.baseLayout.getWebParent();
            if (!isFront) setPendingIntent(data, 240);
            AjwxUtil.runAjwxTask(port, "open", data, null);
            if (isFront) RtcUtil.startWait();
        } catch (Exception err) {
            main.log.d("open alert error", err);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startAlertPop(CoreActivity main, JsonModal rc) {
        try {
            boolean isFront = RtcUtil.moveToFront(main, isPendingForce());
            JsonModal data = new JsonModal(false);
            data.put("key", "AuxiAlertPopPage");
            data.put("intent", AlertPopActivity.class.getSimpleName());
            data.put("extra", rc);
            data.put("fadeIn", true);
            data.put("fadeOut", true);
            data.put("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
            AjwxPort port = main.baseLayout.getWebParent();
            if (!isFront) setPendingIntent(data, 240);
            AjwxUtil.runAjwxTask(port, "open", data, null);
            if (isFront) RtcUtil.startWait();
        } catch (Exception err) {
            main.log.d("open alert error", err);
        }
    }

    /**
     * Holds only the last alert id seen, with hyphens removed: a repeat right after it is dropped,
     * but A, B, A lets the second A through. A message without an id stores null.
     */
    public static String ALERT_DUPLICATE; // message may be duplicate, only once
    /**
     * Drops duplicate alerts, records an nc-alert stat, then decides from the alert fields and the
     * current activity. It returns rc for a notice, or rc with talk set so the caller starts the
     * main activity. It returns null when the alert was handled here: passed to an open
     * AlertActivity, opened as a URL, or opened as an alert page.
     */
    public static JsonModal handleAlertMsg(JsonModal rc) {
        String msgId = rc.optString("msgId");
        if (msgId == null) msgId = rc.optString("cid"); // for mqtt
        if (msgId != null) {
            msgId = msgId.replace("-", "");
            if (msgId.equals(ALERT_DUPLICATE)) {
                Logger.t("XG", "alert duplicate: " + rc, Logger.LEVEL_WARN);
                return rc = null;
            }
        }
        ALERT_DUPLICATE = msgId;
        if (msgId != null) {
            // A 32-character id, such as a hyphenated 36-character UUID after stripping, is
            // reformatted by StateReport.fitUUID.
            if (msgId.length() == 32) msgId = StateReport.fitUUID(msgId);
        }
        rc.put("s_msg_id", msgId); // fit uuid

        // for alert
        JsonModal data = new JsonModal(false);
        data.put("s_event", "nc-alert");
        data.put("ts_notify_time", System.currentTimeMillis());
        data.put("s_nch", rc.exist("msgId") ? "push" : "mqtt"); // no xg msgId
        data.put("s_msg_id", rc.opt("s_msg_id"));
        data.put("ts_msg_time", rc.optLong("modified"));
        data.put("s_from_id", "system");
        data.put("s_to_id", StateReport.getUid());

        // Without extras or extras.alert, rc goes back for a plain notice and the stat is not
        // counted.
        if (rc.asModal("extras") == null) return rc; // no extras
        data.put("s_chat", rc.opt("chat_id"));
        if (rc.asModal("alert") == null) { // no alert
            rc.pop();
            return rc;
        }
        StateReport.count(data);

        // Only mode 1 alerts go on to page handling; all others are shown as notices.
        if (rc.optInt("mode") != 1) { // not in-page
            rc.pop(); rc.pop();
            return rc;
        }
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null || main.baseLayout == null) { // need be access
            rc.reset();
            rc.put("talk", true);
            return rc;
        }
        if (main instanceof AlertActivity) { // pass to same page
            rc.reset(); main.baseLayout.postToFront(rc.toString(), null);
            return rc = null;
        }
        // Inside TalkActivity the alert is shown as a notice instead of a page.
        if (main instanceof TalkActivity) {
            rc.pop(); rc.pop();
            return rc;
        }

        // expired unless opened explicitly
        if (rc.remove(KEY_OPEN) == null) {
            long time = rc.optLong("time");
            long ttl = rc.optLong("ttl", 600000);
            if (System.currentTimeMillis() - time > ttl) {
                rc.reset(); return rc;
            }
        }

        // Without a view, an extras url is opened outside the page and nothing is shown; without a
        // url the alert falls back to a notice.
        if (rc.asModal("view") == null) {
            rc.pop();
            String url = rc.optString("url");
            if (url != null) { // 直接打开url
                rc.reset();
                AjwxPort port = main.baseLayout.getWebParent();
                AssistUtil.openExtUrl(port, main, url);
                return rc = null;
            }
            rc.pop(); rc.pop();
            return rc;
        }

        // style 0 opens the full alert page and any other value the pop-up; both receive the root
        // modal after reset. On API 29 and up the cache is cleared first so setPendingIntent uses
        // the default alert text.
        int style = rc.optInt("style");
        rc.reset(); // modal.view

        if (Build.VERSION.SDK_INT >= PENDING_VERSION) setPendingCache(rc, 3);
        if (style == 0) startAlert(main, rc); 
        else startAlertPop(main, rc);

        return rc = null;
    }
    /**
     * Fills the text setPendingIntent uses. Mode 1 reads inviterName at the current level, mode 2
     * clears and then reads it from extras, mode 3 clears, and any other mode copies title and
     * content. In mode 1 a missing inviterName leaves the previous text in place.
     */
    public static void setPendingCache(JsonModal rc, int mode) {
        if (mode == 1) {    // 主叫
            String user = rc.optString("inviterName");
            if (user != null) {
                PENDING_TITLE = null;
                PENDING_CONTENT = "视频通话邀请：" + user;
            }
        } else if (mode == 2) { // 被叫
            PENDING_TITLE = null; PENDING_CONTENT = null;
            if (rc.asModal("extras") != null) {
                String user = rc.optString("inviterName");
                if (user != null) PENDING_CONTENT = "视频通话邀请：" + user;
                rc.pop();
            }
        } else if (mode == 3) { // clear
            PENDING_TITLE = null; PENDING_CONTENT = null;
        } else {    // 消息
            PENDING_TITLE = rc.optString("title");
            PENDING_CONTENT = rc.optString("content");
        }
    }

    /**
     * Every call resets PENDING_FORCE to 0, so a recent arrival yields true only once. For
     * example, an alert 3 s after arrival gets true, and a second call right after gets the
     * API-level default, which is true only below 29.
     */
    public static boolean isPendingForce() {
        if (PENDING_FORCE != 0) {
            long du = System.currentTimeMillis() - PENDING_FORCE;
            if (du < 10000) {
                Logger.t("XG", "pending force to start", Logger.LEVEL_WARN);
                PENDING_FORCE = 0; return true;
            } else PENDING_FORCE = 0;
        }
        return Build.VERSION.SDK_INT < PENDING_VERSION;
    }
    /**
     * Adds a pending object to data with the cached or default title and content, chosen by mode
     * (240 for alerts, anything else for calls), plus the badge, PENDING_CHANNEL, PENDING_FULL and
     * id 3, then registers AppPending. cancelPendingIntent removes notification id 3.
     */
    public static void setPendingIntent(JsonModal data, int mode) {
        data.push("pending", false);
        String title = PENDING_TITLE, content = PENDING_CONTENT;
        if (mode == 240) { // ALERT
            if (title == null) title = "通知";
            if (content == null) content = "您有新的通知，请打开查看";
        } else { // default, RTC
            if (title == null) title = "通话";
            if (content == null) content = "您有新的通话，请打开查看";
        }
        data.put("title", title);
        data.put("content", content);
        data.put("badge", NoticeUtil.getBadge()); // ensure
        data.put("channel", PENDING_CHANNEL);
        data.put("full", PENDING_FULL);
        data.put("id", 3);
        AppPending.needLockExpired();
        data.pop(); AppPending.register();
    }
    /**
     * Cancels notification 3 only while AppPending reports a lock, using the activity at index 0
     * as context.
     */
    public static void cancelPendingIntent() {
        if (AppPending.isLock()) {
            CoreActivity main = CoreActivity.getActivity(0); // app process
            AppUtil.cancelNotification(main, 3);
        }
    }
}
