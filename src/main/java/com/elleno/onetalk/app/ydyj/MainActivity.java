/*
 * Starts the app's main activity: it sets up process-wide settings, keeps any push, shared-text or
 * deep-link payload for later, and shows a start page while a timeline leads to loading the main
 * web root view. When CORE_LIST already holds more than one entry, this instance only forwards its
 * intent to the main activity and then finishes or stays for a repair task. Deferred steps go
 * through TaskDispatcher to run(), which picks its action from msgWhat. The lifecycle hooks move
 * appSleep through its states to re-wake the home page. onDestroy releases global services only
 * after a confirmed back-press exit.
 */
package com.elleno.onetalk.app.ydyj;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttKeeper;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.task.MainPrivacyTask;
import com.elleno.onetalk.util.AppLoader;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LocationReport;
import com.elleno.onetalk.util.MainRtTimeline;
import com.elleno.onetalk.util.MainTimeline;
import com.elleno.onetalk.util.NetworkChecker;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.RtcKeeper;
import com.elleno.onetalk.util.RtcService;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.MainRootView;
import com.elleno.onetalk.view.MainTabsClick;
import com.elleno.onetalk.view.StartPageView;
import com.elleno.social.CommonUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.chat.ChatMqtt;
import com.elleno.social.http.Net2A2Mapper;
import com.elleno.stat.UMUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.CrashLog;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

import org.json.JSONObject;

public class MainActivity extends CoreActivity implements Runnable {

    /**
     * Chooses the action of run(): -2 closes the repair task, -1 finishes, 0 shows the main view,
     * 1 loads it. A negative value also marks a secondary instance, so onDestroy and onBackPressed
     * fall back to the default behaviour.
     */
    private int msgWhat;

    private MainRootView rootView;
    private StartPageView startView;
    private boolean testMode;

    /**
     * Sleep state: 0 awake, 1 paused while the app is sleeping, 2 stopped after that, 3 restarted.
     * Only 3 makes onResume re-wake the home page and tabs, and every onPause resets it to 0 or 1.
     */
    private int appSleep;
    private MainTimeline timeline;
    /**
     * Time of the last back press that showed the exit toast, starting at 0.
     */
    private long exitTime;
    /**
     * Set only by onBackPressed; it decides whether onDestroy releases the global services.
     */
    private boolean exitForce;

    private void createApp() {

        Intent intent = getIntent();
        // Test mode comes from a boolean extra or from an intent with the scheme "test". The file
        // log is opened only if none exists yet.
        testMode = intent.getBooleanExtra("test_mode", false) || "test".equals(intent.getScheme());
        if (testMode && Logger.FILE_LOG == null) {
            AssistUtil.openFileLog(this); //测试模式写日志
        }
        
        CrashLog.register(AppUtil.getFilePath(this, getString(R.string.file_log_crash)));

        // COMPANY must be set first because the next two values are built from it, for example
        // VIEW_PREFIX becomes "com.elleno.onetalk.view".
        Logger.COMPANY = "com.elleno.onetalk";
        VIEW_PREFIX = Logger.COMPANY + ".view";
        APP_LOADER = Logger.COMPANY + ".util.AppLoader";

        SystemBarTintManager.DEFAULT_TINT_COLOR = 0xFF1C82D3;

        MAIN_HTTP_AUXI = new Net2A2Mapper();
        AppUtil.NOTIFICATION_LARGE_ICOM = R.drawable.ic_launcher;
        AppUtil.NOTIFICATION_SMALL_ICOM = R.drawable.ic_launcher_s;

        // The isRegistered checks stop a second registration if createApp runs again in the same
        // process. The application context is passed, not the activity.
        if (!MqttKeeper.isRegistered())
            MqttKeeper.register(this.getApplicationContext());
        if (!RtcKeeper.isRegistered())
            RtcKeeper.register(this.getApplicationContext());

        this.log.d("app is created");
    }

    /**
     * Called only from onDestroy right before System.exit(0), so the log commit has to happen here
     * or it is lost.
     */
    private void closeApp() {

        MqttUtil.release();
        this.log.d("app is destroyed");

        Logger.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Another core activity already exists: forward this intent to the app activity if it is a
        // MainActivity, leave the queue and bring the parent to the foreground.
        if (CORE_LIST.size() > 1) {

            setContentView(R.layout.view_start_page);

            Intent intent = this.getIntent();
            CoreActivity main = this.getAppActivity();
            if (main instanceof MainActivity)
                ((MainActivity) main).onNewIntent(intent);
            this.removeFromQueue();
            if (this.parent != null)
                this.parent.goForeground();

            // A "repair" extra keeps this instance alive with its own start page and a
            // MainRtTimeline. Without it, run() finishes this instance 500 ms later.
            if (intent.getBooleanExtra("repair", false)) {
                msgWhat = -2;
                startView = this.findViewById(R.id.startPageView);
                timeline = new MainRtTimeline(this);
            } else {
                msgWhat = -1;
                this.postDelayed(500);
            }

        } else {

            AppUtil.ignoreApiWarning(this, false);
            // createApp runs only when isCreated(true) reports false. The statics below are
            // reassigned on every primary create, including a recreate.
            if (this.isCreated(true)) {
                this.log.d("app is recreated");
            } else {
                createApp();
            }

            MAIN_PREF_NAME = this.getString(R.string.file_main_prefs);
            TRANSITION_ANIMATION = new int[]{
                    R.anim.slide_right_in, R.anim.slide_keep,
                    R.anim.slide_keep, R.anim.slide_right_out,
                    R.anim.fade_in, R.anim.fade_out};

            Intent intent = this.getIntent();
            // Payload order: the "extra_push" extra, then the notification push, then the custom
            // content. Only when all three are null is the intent checked for shared text or a
            // deep link.
            String push = intent.getStringExtra("extra_push");
            if (push == null)
                push = XGEvent.getNotificationPush(this);
            if (push == null) {
                push = XGEvent.getCustomContent(intent);
            }
            if (push != null) {
                setShared("extra_push", push);
            } else {
                checkShare(intent, true);
            }

            MAIN_SETTING = new CoreInfo();
            setContentView(R.layout.view_start_page);
            startView = this.findViewById(R.id.startPageView);
            timeline = new MainTimeline(this);

            // Analytics start only when they are allowed and the privacy terms are accepted.
            if (MainPrivacyTask.isAllowUM(this)
                    && MainPrivacyTask.hasPrivacy(this)) {
                MainPrivacyTask.startUM(this);
            }
        }
    }

    @Override
    public void run() {
        // Any other msgWhat value does nothing.
        switch (msgWhat) {
            case -2: this.closeRepairTask(); break;
            case -1: this.finish(); break;
            case 0: this.showMainView(); break;
            case 1: this.loadMainView(); break;
        }
    }

    public void post() {
        TaskDispatcher.post(this);
    }

    public void postDelayed(long ms) {
        TaskDispatcher.post(this, ms);
    }

    /**
     * The state is set before posting so run() sees it. post() and postDelayed reuse whatever
     * msgWhat already holds.
     */
    public void postMsg(int msg) {
        msgWhat = msg;
        TaskDispatcher.post(this);
    }

    private void loadMainView() {
        // Set to 0 first, so the next run() shows the main view. If getSetting returns null,
        // nothing is posted here.
        msgWhat = 0;
        CoreInfo info = (CoreInfo) getSetting();
        if (info != null) {
            String homeUrl = info.getHomeUrl();
            if (homeUrl != null) {
                // The login URL replaces the home URL when it exists and the registration status
                // is 0.
                if (info.getLoginUrl() != null && info.getRegStatus() == 0)
                    homeUrl = info.getLoginUrl();
                rootView = WebCoreMock.trim(this, MainRootView.class, 0);
                // The cache is cleared for non-release builds or after a version change: a release
                // with appVersion 5 and oldVersion 4 gives clear = true.
                boolean clear = !info.isRelease() || info.getAppVersion() != info.getOldVersion();
                rootView.onLoad(homeUrl, clear);
            } else {
                // With no home URL, the start page is allowed to show and post() runs showMainView
                // at once.
                if (startView != null) {
                    startView.setAllowedShowing(true);
                    this.post();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showMainView() {

        if (startView == null)
            return;

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The status-bar tweak applies only on API 19 to 22 and only for brand code 4.
        // FLAG_FULLSCREEN is cleared in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                AppUtil.getBrandCode() == 4) {
            SystemBarTintManager.fixMeizuStatusBarLightMode(params);
        }

        // The main layout is built only when the root view is loaded and the timeline reports
        // error 0. Otherwise the timeline's error layout is shown with the translucent status bar
        // turned off.
        if (rootView != null && timeline.getErrorMsg() == 0) {

            timeline.onDisplay();
            this.getWindow().setAttributes(params);

            baseLayout = new BaseLayout(this);
            MainRootRender render = new MainRootRender(rootView);
            baseLayout.useRender(render);
            this.setContentView(baseLayout, this.getFitsLayoutParams());

            // An OAuth link that checkShare saved during onCreate is opened once the main layout
            // exists.
            String uri = (String) this.getShared("oauth_uri", true);
            if (uri != null) {
                OauthHelper.open(uri);
            }

            rootView.evalJavascript("preload()");
            // Set to null after handing the view to the render, so the cleanup below does not
            // destroy the view now on screen. In the error branch it is still set and gets
            // destroyed.
            rootView = null;

        } else {

            timeline.onAbandon();
            params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            this.getWindow().setAttributes(params);
            this.setContentView(timeline.getErrorLayout());

        }

        if (rootView != null) {
            rootView.destroy();
            rootView = null;
        }
        // Afterwards getStartView and getTimeline return null, and a second showMainView call
        // returns early.
        startView.destroy();
        startView = null;
        timeline = null;
        this.log.d("main view is showed");
    }

    /**
     * If rootView still exists, the main view was never shown and only that view is destroyed.
     * Otherwise the base layout was built and is cleared.
     */
    private void closeMainView() {
        if (startView != null) {
            ViewGroup group = (ViewGroup) startView.getParent();
            if (group != null)
                group.removeView(startView);
            startView.destroy();
            startView = null;
        }
        if (rootView != null) {
            rootView.destroy();
            rootView = null;
        } else {
            clearBaseLayout();
        }
    }

    private void closeRepairTask() {
        if (this.isFinishing())
            return;
        // Only a repair instance has both a timeline and a start view. It displays the timeline or
        // abandons it, depending on its error code.
        if (timeline != null && startView != null) {
            if (timeline.getErrorMsg() == 0) {
                timeline.onDisplay();
            } else {
                timeline.onAbandon();
            }
        }
    }

    @Override
    protected void onPause() {
        if (this.isAppSleeping())
            appSleep = 1;
        else
            appSleep = 0;
        MainTabsClick.closeCurrentPage();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (appSleep == 1)
            appSleep = 2;
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (appSleep == 3) {
            MainRootRender.wakenHome(this);
            MainTabsClick.wakenRootWrap(this);
            StateReport.check();
        }
        super.onResume();
        MainTabsClick.startCurrentPage();
    }

    @Override
    protected void onRestart() {
        if (appSleep == 2) {
            appSleep = 3;
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {

        // A secondary instance skips all teardown.
        if (msgWhat < 0) {
            super.onDestroy();
            return;
        }
        
        this.closeMainView();
        // Without a confirmed exit, only the views are closed and the services stay running.
        if (!exitForce) {
            this.log.d("app is kept, but no main", Logger.LEVEL_WARN);
            super.onDestroy();
            return;
        }

        NetworkChecker.close();
        RtcUtil.release();
        RtcUtil.releaseThird(this);
        NoticeUtil.release();
        LocationReport.closeBg(false);
        ImageCacheManager.release();
        UMUtil.close(this);

        MainTabsClick.setCurrentPage(null);
        this.release();

        // When parked, MQTT is kept for stateless mode if the chat connection is valid and
        // stateless use is allowed. Otherwise MQTT and state reporting are shut down. When not
        // parked, the whole process ends.
        if (this.isParked()) {

            if (MqttUtil.isCreated()) {
                if (!((ChatMqtt) MqttUtil.MQTT_EVENT).isInvalid()
                        && AppLoader.useStateless(this.getApplicationContext())) {
                    RtcService.check(true);
                    this.log.d("app is stateless");
                } else {
                    MqttUtil.release();
                    StateReport.close(this);
                }
            }
            this.log.d("app is slept");

        } else {

            this.closeApp();
            System.exit(0);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        if (msgWhat < 0) {
            super.onBackPressed();
            return;
        }

        // Double press to exit: from exitTime 0, a press at t = 5000 shows the toast, and a press
        // at t = 6500 (1500 ms later, within 2000) exits. Test mode, or having no base layout yet,
        // exits on the first press.
        if (!testMode && baseLayout != null) { //检测双击返回
            long curTime = System.currentTimeMillis();
            if (curTime - exitTime > 2000) {
                exitTime = curTime;
                CommonUtil.toast(R.string.info_exit);
                return;
            }
        }
        exitForce = true;
        this.finish();
        this.setAppFlag(false);
    }

    public MainTimeline getTimeline() {
        return timeline;
    }

    public StartPageView getStartView() {
        return startView;
    }

    /**
     * Returns a JSON payload string or null. With saveFlag true it also stores the payload, or the
     * OAuth link, for showMainView or the web page to pick up later.
     */
    private String checkShare(Intent intent, boolean saveFlag) {

        String push = null;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            // Shared text becomes a payload whose content is the text, with share = true written
            // between push("extras") and pop().
            JsonModal info = new JsonModal(false);
            info.put("content", text);
            info.push("extras", false);
            info.put("share", true);
            info.pop();
            push = info.toString();
            if (saveFlag)
                setShared("extra_push", push);
            return push;
        }

        String link = intent.getDataString();
        if (link == null) {
            link = intent.getStringExtra("raw_data");
        }
        if (link == null)
            return null;

        final String XT_LINK = "onetalk:";
        final String AU_LINK = "http://onetalk.com/";
        if (!link.startsWith(XT_LINK) && !link.startsWith(AU_LINK))
            return null;

        String linkPath;
        if (link.startsWith(XT_LINK)) {
            if (link.startsWith("//", 8))
                linkPath = link.substring(10);
            else
                linkPath = link.substring(8);
        } else {
            linkPath = link.substring(19);
        }

        // OAuth links are stored for later when saveFlag is set and opened immediately when it is
        // not. Either way they produce no payload.
        if (linkPath.indexOf("oauthAppId=") != -1 || linkPath.startsWith("oauth")) {
            if (saveFlag) {
                setShared("oauth_uri", linkPath);
            } else {
                OauthHelper.open(linkPath);
            }
            return null;
        }

        // An empty path or "app" yields no payload, so the app just opens.
        if (linkPath.length() == 0 || linkPath.equals("app"))
            return null;
        JsonModal info = new JsonModal(false);
        info.put("ctype", 240);
        // The content is taken from getDataString(), not from the raw_data fallback read above.
        info.put("content", intent.getDataString());
        info.push("extras", false);
        info.put("url", linkPath);
        info.pop();
        push = info.toString();
        if (saveFlag)
            setShared("extra_push", push);
        return push;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Same order as onCreate but without the notification push. checkShare runs with saveFlag
        // false, so OAuth links open immediately.
        String push = intent.getStringExtra("extra_push");
        if (push == null) {
            push = XGEvent.getCustomContent(intent);
            if (push == null) {
                push = checkShare(intent, false);
            }
        }

        if (push != null) {
            WebCoreView port;
            if (baseLayout != null) {
                port = baseLayout.getWebPort(0);
            } else {
                port = null;
            }
            // If web port 0 exists, the payload goes straight to onPushMessage: parsable JSON is
            // passed as is, and any other text is quoted as a string literal. Otherwise it is
            // stored for later.
            if (port != null) {
                Object json = LangUtil.text2Json(push);
                push = json != null ? json.toString() : JSONObject.quote(push);
                port.evalJavascript("onPushMessage(" + push + ")");
            } else {
                setShared("extra_push", push);
            }
        }
    }
}
