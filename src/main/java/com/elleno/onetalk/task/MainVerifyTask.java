/*
 * Runs at startup on a worker thread to make sure the device has an identity and then to prepare
 * the start screen. verifyData() creates and stores a device id if none exists, and registers with
 * the server to get aid and uid. It then submits the app version when it has changed, reports any
 * crash log, records the install time, and loads guide or ad images into the start view. run()
 * reads the okay flag to choose the next step. If okay is true, delayToShow() proceeds using
 * startTime and adsDuration. Otherwise a dialog offers retry, continue or feedback, and tryCount
 * counts down the remaining attempts.
 */
package com.elleno.onetalk.task;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elleno.app.CoreActivity;
import com.elleno.data.DeviceInfo;
import com.elleno.data.ScreenInfo;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.NewsInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.view.StartPageView;
import com.elleno.social.TokenUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.DialogReflex;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/** 验证主数据任务。*/
public class MainVerifyTask implements Runnable {
    private Logger log = new Logger(MainVerifyTask.class);
    private MainActivity main;

    public MainVerifyTask(MainActivity main) {
        this.main = main;
    }

    /**
     * Zero means no failure is pending. The first failure sets it to 4, and each later failure
     * lowers it by one. At 1 the positive button closes the activity instead of retrying.
     */
    private int tryCount;
    /**
     * Set to true once a uid is known. run() uses it to choose between moving on and showing the
     * retry dialog.
     */
    private boolean okay;
    /**
     * startTime is reset on every run, and zeroing it later hands timing to the start view's
     * paging. startDelay is the minimum splash time in milliseconds. adsDuration, when the ad data
     * supplies it, replaces that remaining time.
     */
    private long startTime, startDelay, adsDuration;

    /**
     * An exception from verifyData() only sets the timeline error and leaves okay as it was. A
     * failure before the uid is confirmed therefore still leads to the dialog.
     */
    public void run() {
        startTime = System.currentTimeMillis();
        startDelay = 100;
        try {
            log.d("verify task start");
            verifyData();
            log.d("verify task end");
        } catch (Exception ex) {
            main.getTimeline().setErrorMsg(R.string.error_verify_task);
            log.d("verify task error", ex);
        }
        if (okay) {
            delayToShow(); //进入下一个流程。
        } else {
            askForOnUi(); //询问是否重试。
        }
    }

    /**
     * Receives every button of the dialog built in askFor(). The final branch covers the negative
     * "继续" button and any other value, and moves on without a uid.
     */
    public void onAsk(DialogInterface dialog, int which) { //询问结果。
        if (which == DialogInterface.BUTTON_POSITIVE) { //重试或关闭。
            if (tryCount == 1) {
                main.finish();
            } else {
                // Queues this same task again, so run() starts verification over with the current
                // tryCount.
                TaskDispatcher.push(this);
            }
        } else if (which == DialogInterface.BUTTON_NEUTRAL) { //提交反馈。
            JsonModal data = new JsonModal(false);
            data.put("description", main.getString(R.string.error_lost_uid));
            // The handler name before the @ matches onFeedback below, which receives the result of
            // this asynchronous submission.
            AjwxUtil.runAjwxTask(main, "onFeedback@setting.feedback", data, this);
        } else { //跳过重试。
            delayToShow(); //进入下一个流程。
        }
    }

    /**
     * After feedback, the last attempt moves on to the start screen, and any earlier attempt
     * retries verification.
     */
    public void onFeedback(Object o) {
        main.log.d("feedback result: " + o, Logger.LEVEL_INFO);
        if (tryCount == 1) {
            delayToShow(); //进入下一个流程。
        } else {
            TaskDispatcher.push(this);
        }
    }

    public void askFor() { //询问用户是否继续
        EventReflex e = new EventReflex(this, "onAsk");
        // Builds the dialog from tryCount as it stands after the failed run. For example, the
        // fourth failure in a row leaves tryCount at 1, so the button reads "关闭".
        DialogReflex.build(main).setTitle(R.string.error_lost_uid).setMessage("您的网络好像有问题，请检查后再试！").
                setPositiveButton(tryCount == 1 ? "关闭" : "重试", e).setNegativeButton("继续", e).
                setNeutralButton("反馈", e).setOnCancelListener(e).show();
    }

    public void askForOnUi() { //在UI线程中显示
        // askFor() builds a dialog, so it is posted by name to run on the UI thread rather than on
        // the worker thread.
        TaskDispatcher.postReflex(this, "askFor");
    }

    public void reportIfCrashExists() { //检测并上报崩溃日志。
        String src = main.getString(R.string.file_log_crash);
        File tmp = new File(AppUtil.getFilePath(main, src));
        // A report is sent only if the crash log file exists, and the result is passed to
        // onReportCrash.
        if (tmp.exists()) {
            JsonModal data = new JsonModal(false);
            data.put("description", "应用自动提交的奔溃日志，包括视频通话日志");
            AjwxUtil.runAjwxTask(main, "onReportCrash@setting.feedback", data, this);
        }
    }

    public void onReportCrash(Object o) {
        main.log.d("report crash: " + o, Logger.LEVEL_INFO);
    }

    private SharedPreferences.Editor review(SharedPreferences.Editor edit) { //移除多余的配置项。
        // Every commit built through this method also drops these two keys, so they go away at the
        // next save of aid, uid or version.
        return edit.remove("_xg_token").remove("_xylink_number");
    }

    private String getPseudoInfo() {
        String str = AppUtil.getMacAddress(main);
        // Falls back to a generated unique id when the MAC address is unusable. Either value is
        // hashed with MD5, so the raw value is never stored as the did.
        if (AssistUtil.isWrongMac(str)) { //返回的Mac地址错误或无。
            str = AssistUtil.getUniqueId(main);
        }
        return LangUtil.toMD5(str.getBytes());
    }
    //开始验证数据。
    private void verifyData() throws Exception {
        SharedPreferences pref = main.getMainPref();
        // Debug logging, or a stored flag of 1, turns on WebView debugging. The flag also switches
        // debug logging on for the rest of the process.
        if (!Logger.IGNORE_DEBUG_LOG || pref.getInt("webview_debugging", 0) == 1) {
            if (Logger.IGNORE_DEBUG_LOG) Logger.IGNORE_DEBUG_LOG = false;
            AssistUtil.enableWebviewDebugging();
        }
        AssistUtil.setNoMedia(main, AssistUtil.getWorkPath(main, ""));
        //检测设备标识号did（device id）。
        CoreInfo info = (CoreInfo)main.getSetting();
        // The did is created only once and saved under "did". Later starts read it back through
        // the settings object.
        if (info.getDid() == null) { //创建伪标识号。
            info.setDid(getPseudoInfo());
            pref.edit().putString("did", info.getDid()).commit();
            if (!Logger.IGNORE_DEBUG_LOG) log.d("did: " + info.getDid());
        }
        //检测服务唯一标识号aid（application id）和设备用户标识号uid（user id）。
        if (info.getAid() == null || info.getUid() == null) {
            JsonModal data = new JsonModal(false);
            DeviceInfo device = AppUtil.getDeviceInfo(main);
            ScreenInfo screen = AppUtil.getScreenInfo(main);
            data.put("did", info.getDid());
            data.put("platform", "android");
            data.put("pushService", "mqtt");
            data.put("syncBadge", 1);
            data.put("version", info.getAppVersion());
            data.put("rtcVersion", 2);
            data.put("rtcModules", RtcUtil.getAllModules(main));
            data.put("brand", device.getBrand());
            data.put("model", device.getModel());
            data.put("imei", device.getImei());
            data.put("os", device.getVersionName());
            data.put("pixelsWidth", screen.getWidthPixels());
            data.put("pixelsHeight", screen.getHeightPixels());
            data.put("density", screen.getDensityDpi());
            Logger.c("mac address: " + AppUtil.getMacAddress(main), Logger.LEVEL_INFO);
            Logger.c("device: " + data, Logger.LEVEL_INFO);
            JsonModal json = main.getMainHttp().reqModal("device", new
                    String[] { "app", main.getString(R.string.app_id) }, data.toString());
            if (json != null) {
                info.setAid(json.getString("aid"));
                info.setUid(json.getString("uid"));
                info.setA2Token(TokenUtil.saveToken(main, info.getUid(), json, null, true));
                // Setting the old version to the current one right after registering makes the
                // version update step below skip this start.
                info.setOldVersion(info.getAppVersion());
                review(pref.edit()).putString("aid", info.getAid()).
                        putString("uid", info.getUid()).
                        putInt("version", info.getAppVersion()).commit();
                if (!Logger.IGNORE_DEBUG_LOG) log.d("aid: " + info.getAid());
            }
        }
        String uid = info.getUid();
        if (uid != null) { //完成设备注册。
            if (info.getA2Token() == null) {
                // A token that was not just saved by registration is loaded from storage for the
                // existing uid.
                info.setA2Token(TokenUtil.loadToken(main, info.getAid(), uid,
                        info.getRegStatus(), null, false));
            }
            okay = true;
            // A success after earlier failures resets the counter and clears the error text shown
            // on the timeline.
            if (tryCount != 0) {
                tryCount = 0;
                main.getTimeline().setErrorMsg(0);
            }
            if (!Logger.IGNORE_DEBUG_LOG) log.d("uid: " + uid);
        } else { //没有获得(uid)。
            main.getTimeline().setErrorMsg(R.string.error_lost_uid);
            if (tryCount == 0) {
                tryCount = 4; //最多尝试4次。
            } else {
                tryCount--;
            }
            // Returning here skips all remaining steps, so okay stays false and run() shows the
            // retry dialog.
            return;
        }
        if (info.getOldVersion() != info.getAppVersion()) { //首次版本或已升级。
            JsonModal json = new JsonModal(false);
            json.put("syncBadge", 1);
            json.put("version", info.getAppVersion());
            json.put("rtcVersion", 2);
            json.put("rtcModules", RtcUtil.getAllModules(main));
            NetReqBody body = new NetReqBody("PUT", json);
            int code = main.getMainHttp().reqCode("dev.update",
                    new Object[] { info.getAid() }, body, NetClient.AUXI_TEXT);
            // Only code 0 stores the new version. Any other code leaves the versions different, so
            // the update is tried again on the next start.
            if (code == 0) {
                info.setOldVersion(info.getAppVersion());
                review(pref.edit()).putInt("version", info.getAppVersion()).commit();
            }
            main.log.d("version submit [" + code + "]: " + info.getAppVersion(), Logger.LEVEL_WARN);
        }
        // Crash logs are reported only when debug logging is off.
        if (Logger.IGNORE_DEBUG_LOG) { //上报崩溃日志。
            reportIfCrashExists();
        }
        //上传统计数据。
        if (pref.getLong("install_time", 0) == 0) {
            StateReport.start(main);
            long millis = StateReport.countInstall();
            StateReport.close(main);
            // A result of 0 is not stored, so the install count is attempted again on the next
            // start.
            if (millis != 0) pref.edit().putLong("install_time", millis).commit();
        }
        //获取广告信息。
        JsonModal jo = null;
        int guide = Integer.parseInt(main.getString(R.string.num_guide_version));
        // When the guide version in resources differs from the stored one in a release build, the
        // bundled asset replaces the server ad. Storing the version afterwards shows the guide
        // once per guide version.
        if (guide != pref.getInt("guide_edition", 0) && info.isRelease()) {
            //强制显示启动引导界面
            InputStream is = main.getAssets().open(main.getString(R.string.asset_default_verify));
            String data = DataUtil.readText(is);
            if (data != null) {
                data = AssistUtil.adaptScreen(data); //适配屏幕
                jo = new JsonModal(data);
            }
            pref.edit().putInt("guide_edition", guide).commit();
        } else if (info.existA2Req("ad.start")) {
            jo = main.getMainHttp().reqModal("ad.start", null, new
                    String[] { "screen", String.valueOf(CoreActivity.SCREEN_WIDTH) });
        }
        if (jo != null) {
            if (!Logger.IGNORE_DEBUG_LOG) log.d(jo);
            String[] files = null;
            String[] urls = null;
            // Inside "ads", ofModal(i) enters element i and pop() steps back out. The last pop()
            // leaves the array so the flags below are read from the top object. files and urls
            // share indices.
            if (jo.asModal("ads") != null) {
                int len = jo.length();
                if (len > 0) {
                    files = new String[len];
                    urls = new String[len];
                    for (int i = 0; i < len; i++) {
                        jo.ofModal(i);
                        files[i] = jo.getString("src");
                        urls[i] = jo.optString("alt");
                        jo.pop();
                    }
                }
                jo.pop();
            }
            NewsInfo[] news = null;
            if (files != null) {
                if (jo.optBoolean("local")) {
                    String local = info.getWebRoot();
                    // An absolute web root is prefixed onto each file, and local becomes null so
                    // the files are read from disk. For example, root "/w/" and src "a.png" give
                    // "/w/a.png". Any other root is kept as an asset path prefix.
                    if (local.charAt(0) == '/') {
                        for (int i = 0; i < files.length; i++) files[i] = local + files[i];
                        local = null;
                    }
                    news = createNewsInfo(local, files, urls);
                } else if (jo.optBoolean("waitFor")) { //等待下载。
                    MainLoadTask task = new MainLoadTask(main, files, jo.optBoolean("overlay"));
                    files = task.resolveFiles();
                    task.onAfter();
                    if (task.getFiles() != null) news = createNewsInfo(null, files, urls);
                } else { //后台中下载。
                    // Uses whatever resolveFiles() returns now. Any remaining downloads run later
                    // as a task delayed by minorTaskDelay.
                    MainLoadTask task = new MainLoadTask(main, files, jo.optBoolean("overlay"));
                    files = task.resolveFiles();
                    news = createNewsInfo(null, files, urls);
                    if (task.length() > 0) TaskDispatcher.push(task.delay(minorTaskDelay));
                }
            }
            if (news != null) { //发布广告。
                if (jo.exist("adsDuration")) {
                    adsDuration = jo.getLong("adsDuration"); //广告播放时间
                } else {
                    // With no duration given, startTime is set to 0 so delayToShow() only allows
                    // showing and leaves the timing to the view.
                    startTime = 0; //由分页控制时间。
                }
                final StartPageView e = main.getStartView();
                final NewsInfo[] nwi = news;
                // The view gets its own copy of the ad data and applies it inside a Runnable
                // posted to the view's thread.
                final JsonModal joc = jo.clone();
                e.post(new Runnable() {
                    public void run() {
                        if (joc.exist("hiddenLogo")) e.setHiddenLogo(joc.getBoolean("hiddenLogo"));
                        if (joc.exist("background")) e.setBackgroundColor(joc.getInt("background"));
                        if (joc.exist("foreground")) e.setFooterColor(joc.getInt("foreground"));
                        if (joc.exist("centerCrop")) e.setCenterCrop(joc.getBoolean("centerCrop"));
                        e.setNewsInfo(nwi);
                        e.invalidate();
                    }
                });
            }
        }
    }

    /**
     * Delay of 60000 ms (one minute) before a background ad download task runs.
     */
    private long minorTaskDelay = 60000;
    /**
     * With no local prefix, each entry is a file path; otherwise it is read from assets as prefix
     * plus name. Entries that fail to decode are skipped while keeping each image paired with
     * urls[i]. If nothing decodes it returns null, which the caller treats as no ads.
     */
    private NewsInfo[] createNewsInfo(String local, String[] files, String[] urls) {
        ArrayList<NewsInfo> list = new ArrayList<>();
        Bitmap map;
        AssetManager asset = local == null ? null : main.getAssets();
        for (int i = 0; i < files.length; i++) {
            map = null;
            if (asset == null) {
                File file = new File(files[i]);
                if (file.exists()) map = BitmapFactory.decodeFile(files[i]);
            } else {
                InputStream is = AppUtil.getResource(asset, local + files[i]);
                if (is != null) map = BitmapFactory.decodeStream(is);
            }
            if (map != null) list.add(new NewsInfo(map, urls[i]));
        }
        return list.isEmpty() ? null : list.toArray(new NewsInfo[list.size()]);
    }

    private void delayToShow() { //显示启动视图。
        // For example, with startDelay 100 and verification taking 40 ms, the delay is 60 and the
        // next step is posted after 60 ms. Taking 150 ms gives -50, so it is posted at once. A set
        // adsDuration is used as the delay as it stands.
        if (startTime > 0) {
            long delay;
            if (adsDuration > 0) {
                delay = adsDuration;
            } else { //剩余显示时间
                delay = startDelay - (System.currentTimeMillis() - startTime);
            }
            if (!Logger.IGNORE_DEBUG_LOG) log.d("show delayed: " + delay);
            if (delay > 0) {
                //延迟执行启动后的任务。
                main.getStartView().setAllowedShowing(true);
                main.postDelayed(delay);
            } else { //显示完了。
                main.post();
            }
        } else { //由分页控制显示时间。
            main.getStartView().setAllowedShowing(true);
        }
    }
}
