/*
 * Buffers analytics events as one JSON object per line in a per-user state file and uploads them
 * in batches. start() reads the user id and the last upload time from preferences, and that
 * enables everything; close() clears them again under the same lock. The count methods append
 * records and call submit() once the last upload is ten minutes old; check() does so after five.
 * onSubmit() wraps the file's lines in a JSON array, adds device and user fields to each record
 * and posts them. Only a success code empties the file and stores the new upload time.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 状态报告工具
 */
public class StateReport {
    /**
     * Key in the per-user preferences that holds the time of the last successful upload.
     */
    private static final String KEY_LAST_MILLIS = "state_report";
    /**
     * Key for the user type, written from the login report in countLogin() and read back in
     * getUserInfo().
     */
    private static final String KEY_USER_TYPE = "state_user_type";
    /**
     * check() uploads once 5 minutes have passed since the last upload, while count() waits for
     * 10.
     */
    private static final long CHECK_INTERVAL = (long) 5 * 60 * 1000; //5min
    private static final long COUNT_INTERVAL = (long) 10 * 60 * 1000; //10min
    /**
     * Separator written after each record; onSubmit() turns each one into a comma to build a JSON
     * array.
     */
    private static final char DELIM = '\n';

    private static final String TAG = "StateReport";
    private static String uid;
    /**
     * Null until start() finds a stored uid, and most methods return early while it is null. The
     * object is also the monitor that serialises file appends, uploads and close().
     */
    private static AtomicLong lastMillis;
    private static File outputFile;
    /**
     * True during an upload. submit() then skips, and countForeground()/countBackground() record
     * nothing.
     */
    private static boolean sending;
    /**
     * Start of the current foreground period. 0 means none is open, so app-active and app-inactive
     * records alternate.
     */
    private static long activeTime;
    /**
     * sid, subsid and module of the current call, used to record rtc-init and rtc-ring only once
     * and to fill rtc-report.
     */
    private static JsonModal lastTalk;

    //region 报送与检测机制
    public static void check() {
        if (lastMillis == null) return;
        long now = System.currentTimeMillis();
        long duration = now - lastMillis.get();
        // Example: last upload at T and check at T+6 min gives 360000 ≥ 300000, so an upload
        // starts.
        if (duration >= CHECK_INTERVAL) {
            submit();
        }
    }

    public static void submit() {
        if (lastMillis == null) return;
        if (sending) return;
        // The upload does network I/O, so on the main thread it is queued as a task that names
        // onSubmit by string; renaming that method breaks this path.
        if (TaskDispatcher.isMainLooper()) {
            TaskDispatcher.push(new TaskReflex(StateReport.class, "onSubmit"));
            return;
        }
        onSubmit();
    }

    public static void onSubmit() {
        if (lastMillis == null) return;
        synchronized (lastMillis) {
            // Checked again after taking the lock because close() may have cleared the field while
            // this thread waited.
            if (lastMillis == null) return;

            String s = DataUtil.readText(outputFile);
            // An empty or missing buffer means there is nothing to send.
            if (!LangUtil.hasLength(s)) return;
            CoreActivity act = CoreActivity.getActivity(0);
            if (act == null || act.isFinishing()) return;
            CoreInfo cfg = (CoreInfo) act.getSetting();
            if (cfg == null || cfg.getA2Map() == null) return;

            sending = true;
            JsonModal vlu;
            try {
                // Example: "{"a":1}\n{"b":2}\n" is trimmed of its last newline and becomes
                // "[{"a":1},{"b":2}]".
                vlu = new JsonModal("[" + s.trim().replace(DELIM, ',') + "]");
            } catch (Exception e) {
                Logger.t(TAG, "state report error", e);
                // A buffer that fails to parse is emptied, so those records are dropped instead of
                // failing on every later upload.
                DataUtil.copyTo(new byte[0], outputFile, false);
                sending = false;
                return;
            }
            JsonModal info = getUserInfo(act, cfg);
            // Each record is stamped with platform, model, SDK level, device id and app version,
            // with title copied from s_event. For registered users the fields from getUserInfo()
            // are merged in.
            for (int i = 0; i < vlu.length(); i++) {
                vlu.ofModal(i);
                vlu.put("s_platform", "android");
                vlu.put("s_model", Build.MODEL);
                vlu.put("s_os", String.valueOf(Build.VERSION.SDK_INT));
                vlu.put("s_did", cfg.getDid());
                vlu.put("i_version", cfg.getAppVersion());
                vlu.put("status", 1);
                vlu.put("title", vlu.opt("s_event"));
                if (info != null) {
                    LangUtil.join(vlu.toGeneric(), info.toGeneric());
                }
                vlu.pop();
            }

            String[] names = {"?doctype=data_1203"};
            int code = act.getMainHttp().reqCode("notice.entries", names, vlu, NetClient.AUXI_TEXT);
            // Only code 0 empties the file and advances and persists lastMillis. On failure the
            // records stay in the file and the old time makes the next count() retry.
            if (code == 0) {
                DataUtil.copyTo(new byte[0], outputFile, false);
                lastMillis.set(System.currentTimeMillis());
                act.getUserEdit(uid)
                        .putLong(KEY_LAST_MILLIS, lastMillis.get())
                        .commit();
            }
            Logger.t(TAG, "state report [" + code + "]", Logger.LEVEL_INFO);
            sending = false;
        }
    }

    private static JsonModal getUserInfo(CoreActivity act, CoreInfo cfg) {
        // Unregistered users (reg status 0) get no user fields at all.
        if (cfg.getRegStatus() == 0) return null;
        JsonModal v = new JsonModal(false);
        v.put("s_uid", uid);
        SharedPreferences usr = act.getUserPref(uid);
        int type = usr.getInt(KEY_USER_TYPE, 0);
        v.put("i_user_type", type);

        JsonModal m = cfg.getUserInfo();
        if (m == null) return v;
        String s;
        s = m.optString("nickname");
        if (LangUtil.hasLength(s)) v.put("s_user_name", s);
        s = m.optString("orgId");
        if (LangUtil.hasLength(s)) v.put("s_org_id", s);
        s = m.optString("govArea");
        // Example: "/A/B/C" splits into ["", "A", "B", "C"]: length 4 gives province A, city B and
        // district C. A value without a slash adds nothing.
        if (s != null) {
            String[] ss = s.split("/");
            if (ss.length > 1) {
                v.put("s_gov_area", s);
                v.put("province", ss[1]);
            }
            if (ss.length > 2) v.put("city", ss[2]);
            if (ss.length > 3) v.put("district", ss[3]);
        }
        return v;
    }
    //endregion

    //region 埋点与操作
    public static void count(JsonModal vlu) {
        if (lastMillis == null) return;
        synchronized (lastMillis) {
            String s;
            if (lastMillis == null) return;
            s = vlu.toString();
            // Appending under the lock keeps an upload from reading or clearing the file in the
            // middle of a write.
            DataUtil.copyTo(s + DELIM, outputFile, true);
        }

        CoreActivity act = CoreActivity.getActivity(0);
        if (act == null || act.isFinishing()) return;
        long now = System.currentTimeMillis();
        long duration = now - lastMillis.get();
        // The elapsed time is checked outside the lock, and only while the first activity is
        // alive, since onSubmit() needs it.
        if (duration >= COUNT_INTERVAL) {
            submit();
        }
    }

    public static void count(JsonModal vlu, String... args) {
        if (vlu == null) vlu = new JsonModal(false);
        // args are key/value pairs; an odd trailing key is ignored. Example: ("a","1","b") adds
        // only a=1.
        for (int i = 1; i < args.length; i += 2) {
            vlu.put(args[i - 1], args[i]);
        }
        count(vlu);
    }

    public static void countClick(String... args) {
        JsonModal vlu = new JsonModal(false);
        vlu.put("ts_click_time", System.currentTimeMillis());
        count(vlu, args);
    }

    public static long countInstall() {
        if (lastMillis == null) return 0;
        long now = System.currentTimeMillis();
        JsonModal vlu = new JsonModal(false);
        vlu.put("s_event", "app-install");
        vlu.put("ts_install_time", now);
        count(vlu);
        // Uploads at once by calling onSubmit() directly, without submit()'s sending check or its
        // hand-off from the main thread.
        onSubmit();
        return now;
    }

    public static void countForeground() {
        if (lastMillis == null || activeTime != 0 || sending) return;
        activeTime = System.currentTimeMillis();
        JsonModal vlu = new JsonModal(false);
        vlu.put("s_event", "app-active");
        vlu.put("ts_active_time", activeTime);
        count(vlu);
    }

    public static void countBackground() {
        if (lastMillis == null || activeTime == 0 || sending) return;
        long now = System.currentTimeMillis();
        JsonModal vlu = new JsonModal(false);
        vlu.put("s_event", "app-inactive");
        vlu.put("ts_inactive_time", now);
        // Example: active at 1000 and inactive at 61000 gives i_duration 60000 ms.
        vlu.put("i_duration", now - activeTime);
        count(vlu);
        activeTime = 0;
    }

    private static void countLogin(Context ctx) {
        // A stored login report is saved first as the user type, then recorded and submitted.
        String s = (String) CoreActivity.getAppShared("login_report", true);
        if (s != null) {
            JsonModal vlu = new JsonModal(s);
            int type = vlu.optInt("i_user_type");
            CoreActivity.getAppUserEdit(ctx, uid)
                    .putInt(KEY_USER_TYPE, type)
                    .commit();
            boolean dot = false;
            if (!sending) {
                sending = true;
                dot = true;
            }
            count(vlu);
            countForeground();
            if (dot) sending = false;
            submit();
            return;
        }
        CoreActivity act = CoreActivity.getActivity(0);
        // Without a login report, the foreground record is written only when the first activity
        // has a base layout.
        if (act == null || act.baseLayout == null) return;
        countForeground();
    }

    public static void countTalkCall(JsonModal msg) {
        lastTalk = new JsonModal(false);
        lastTalk.put("sid", msg.opt("sid"));
        lastTalk.put("module", msg.opt("module"));
    }

    public static void countTalkInit(JsonModal msg) {
        Object sid = msg.opt("sid");
        // rtc-init is recorded once per sid. An init that follows countTalkCall() for the same sid
        // records nothing.
        if (lastTalk == null || !sid.equals(lastTalk.opt("sid"))) {
            lastTalk = new JsonModal(false);
            lastTalk.put("sid", sid);
            lastTalk.put("subsid", msg.opt("subsid"));
            lastTalk.put("module", msg.opt("module"));
            JsonModal vlu = new JsonModal(false);
            vlu.put("s_event", "rtc-init");
            vlu.put("s_sid", sid);
            vlu.put("s_subsid", msg.opt("subsid"));
            vlu.put("s_module", msg.opt("module"));
            vlu.put("i_type", msg.opt("inviterType"));
            vlu.put("s_from_id", msg.opt("inviter"));
            vlu.put("s_to_id", uid);
            vlu.put("ts_begin", msg.optLong("inviteTime"));
            vlu.put("ts_notify_time", System.currentTimeMillis());
            String nch = "rtc";
            // The channel defaults to rtc. The first queued item chooses push if it has msgId, or
            // mqtt if it has cid.
            if (msg.queue() > 0) {
                JsonModal m = msg.clone(0);
                if (m.exist("msgId")) {
                    nch = "push";
                } else if (m.exist("cid")) {
                    nch = "mqtt";
                }
            }
            vlu.put("s_nch", nch);
            count(vlu);
        }
    }

    public static void countTalkRing() {
        // The "ring" flag on lastTalk limits rtc-ring to one record per call.
        if (lastTalk == null || lastTalk.exist("ring")) return;
        lastTalk.put("ring", true);
        JsonModal vlu = new JsonModal(false);
        vlu.put("s_event", "rtc-ring");
        vlu.put("s_sid", lastTalk.opt("sid"));
        vlu.put("s_subsid", lastTalk.opt("subsid"));
        vlu.put("ts_ring_time", System.currentTimeMillis());
        count(vlu);
    }

    public static void countTalkAnswer(String to, int fail) {
        JsonModal vlu = new JsonModal(false);
        vlu.put("s_event", "rtc-answer");
        // to is "sid" or "sid@subsid". Example: "abc@1" gives sid abc and subsid 1.
        int i = to.indexOf('@');
        if (i == -1) {
            vlu.put("s_sid", to);
        } else {
            vlu.put("s_sid", to.substring(0, i));
            vlu.put("s_subsid", to.substring(i + 1));
        }
        vlu.put("ts_answer_time", System.currentTimeMillis());
        // i_action is 1 on success. On failure it is 2, and the failure code goes in i_reason.
        vlu.put("i_action", fail == 0 ? 1 : 2);
        if (fail != 0) vlu.put("i_reason", fail);
        count(vlu);
    }

    public static void countTalkMeeting(int error) {
        if (lastTalk != null) {
            JsonModal vlu = new JsonModal(false);
            vlu.put("s_event", "rtc-report");
            vlu.put("s_sid", lastTalk.opt("sid"));
            vlu.put("s_subsid", lastTalk.opt("subsid"));
            vlu.put("ts_rpt_time", System.currentTimeMillis());
            // i_join_status is 0 on success, or 4 together with i_err_code.
            vlu.put("i_join_status", error == 0 ? 0 : 4);
            if (error != 0) vlu.put("i_err_code", error);
            count(vlu);
        }
    }

    public static void clearTalkData() {
        lastTalk = null;
    }

    /**
     * Adds hyphens in the 8-4-4-4-rest layout. Example: "0123456789abcdef0123456789abcdef" gives
     * "01234567-89ab-cdef-0123-456789abcdef". Ids shorter than 20 characters throw
     * StringIndexOutOfBoundsException.
     */
    public static String fitUUID(String id) {
        return new StringBuilder(36).append(id.substring(0, 8))
                .append("-").append(id.substring(8, 12))
                .append("-").append(id.substring(12, 16))
                .append("-").append(id.substring(16, 20))
                .append("-").append(id.substring(20))
                .toString();
    }
    //endregion

    //region 生命周期
    public static String getUid() {
        return uid;
    }

    private static File getFile(Context ctx) {
        String dir = AppUtil.getFilePath(ctx, ctx.getString(R.string.file_user_cache));
        // Each user gets its own buffer at <user cache dir>/<uid>/state.txt.
        return new File(dir + "/" + uid + "/state.txt");
    }

    public static void start(Context ctx) {
        // Only the first start() with a stored uid initialises anything; later calls do nothing
        // until close().
        if (lastMillis == null) {
            if (CoreActivity.MAIN_PREF_NAME == null) {
                CoreActivity.MAIN_PREF_NAME = ctx.getString(R.string.file_main_prefs);
            }
            SharedPreferences pref = CoreActivity.getAppMainPref(ctx);
            uid = pref.getString("uid", null);
            if (uid != null) {
                pref = CoreActivity.getAppUserPref(ctx, uid);
                // A missing time reads as 0, so the elapsed time is huge and the first check or
                // count uploads right away.
                long millis = pref.getLong(KEY_LAST_MILLIS, 0);
                lastMillis = new AtomicLong(millis);
                outputFile = getFile(ctx);
                String path = outputFile.getAbsolutePath();
                Logger.t(TAG, "state file: " + path, Logger.LEVEL_INFO);
                countLogin(ctx);
            }
        }
    }

    public static void close(Context ctx) {
        // Kept in a local because the field is nulled inside the block. Using the same monitor
        // makes close() wait for a running append or upload.
        AtomicLong lock = lastMillis;
        if (lock != null) synchronized (lock) {
            uid = null;
            lastMillis = null;
            outputFile = null;
            lastTalk = null;
        }
    }

    //endregion
}
