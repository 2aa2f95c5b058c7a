/*
 * Handles a link that another app uses to open this app, and drives sign-in until the link's
 * target is opened. run() reads the link's query: a "source" parameter starts token single
 * sign-on, while an "oauthAppId" parameter either opens the other app to get a code, logs in by
 * that code, or checks whether that platform is bound. Server replies come back to this same
 * instance through the callbacks named in each task string (onLogin, onLoginSso, onFind, onBind,
 * onLogout, onHome), which update a full-screen popup. The static fields helper, SSO_BACK and
 * SSO_LOCK let the static entry points reach the pending instance. Activity lifecycle callbacks
 * notice when the host activity starts again, so the user can be sent back to the calling app.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.PressTextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * API 14 is the level that added Application.registerActivityLifecycleCallbacks, which
 * registerBack and unregisterBack rely on; Runnable lets open() post the whole flow as a task.
 */
@TargetApi(14)
public class OauthHelper implements Runnable, View.OnClickListener,
        Application.ActivityLifecycleCallbacks
{
    //---------------------------------------------------------------- 基本信息 //

    private static final int ID_EXIT = 1;
    /**
     * View ids given to the popup's children and looked up again with mRoot.findViewById; ID_EXIT
     * and ID_BUTTON also select the branch in onClick.
     */
    private static final int ID_PROGRESS = 2;
    private static final int ID_TEXT = 3;
    private static final int ID_BUTTON = 4;

    /**
     * Pending instance that next, keep, back and update act on. registerBack and the "[-3]" branch
     * of onLogin set it; unregisterBack, backForManual and the static methods clear it.
     */
    private static OauthHelper helper;
    /**
     * Host activity, taken in run; onLogout may switch it to the app's root activity.
     */
    private CoreActivity main;

    private String uri;
    private String oauthAppId;
    private String openid;
    private String code;
    private String state;
    private boolean ssoApp;

    /**
     * registerBack sets 1, keepForManual sets 2, and unregisterBack and backForManual reset it to
     * 0.
     */
    private int step; // 0: login; 1: monitor; 2: manual

    /**
     * Only stores the link; all parsing waits until run() executes on the dispatcher.
     */
    public OauthHelper(String uri) {
        this.uri = uri;
    }

    //---------------------------------------------------------------- 显示窗口 //

    private FrameLayout mRoot;
    /**
     * Created only by showWindow, so every method that calls dismiss() needs initView and
     * showWindow to have run first.
     */
    private PopupWindow mWin;

    /**
     * Builds the popup content: a close label in the top-left corner, and a centred column of
     * spinner, status text and a switch-account button. The id-based helpers below depend on this
     * tree, so it must be built before any of them is called.
     */
    private void initView() {
        Context context = AssistUtil.newCompactTheme(main);
        mRoot = new FrameLayout(context);

        float textSize = main.getResDimension(R.dimen.page_button_text_size);
        int textColor = main.getResColor(R.color.page_cell_title);

        TextView tvExit = new TextView(context);
        tvExit.setText("关闭");
        tvExit.setTextColor(textColor);
        tvExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvExit.setId(ID_EXIT);
        tvExit.setOnClickListener(this);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin is reused as the left margin, so the close label sits the same distance
        // from both edges.
        lp.topMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        lp.leftMargin = lp.topMargin;
        mRoot.addView(tvExit, lp);

        LinearLayout llProgress = new LinearLayout(context);
        llProgress.setOrientation(LinearLayout.VERTICAL);

        ProgressBar pb = new ProgressBar(context);
        pb.setId(ID_PROGRESS);
        int pbSize = main.getResDimensionPixelSize(R.dimen.page_button_height);
        LinearLayout.LayoutParams lllp =
                new LinearLayout.LayoutParams(pbSize, pbSize);
        lllp.gravity = Gravity.CENTER_HORIZONTAL;
        llProgress.addView(pb, lllp);

        TextView tvText = new TextView(context);
        tvText.setText("正在打开");
        tvText.setTextColor(textColor);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvText.setId(ID_TEXT);
        LinearLayout.LayoutParams lllp1 =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lllp1.gravity = Gravity.CENTER_HORIZONTAL;
        llProgress.addView(tvText, lllp1);

        Button btn = new Button(context);
        btn.setText("切换第三方账号登录");
        btn.setBackground(main.getResDrawable(R.drawable.round_button_stated_bg));
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        btn.setId(ID_BUTTON);
        // Stays hidden until onFind or onBind finds a conflicting binding and calls showButton.
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(this);
        LinearLayout.LayoutParams lllp2 =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lllp2.gravity = Gravity.CENTER_HORIZONTAL;
        // The gap above the button equals the text size in pixels; for example, a 42px text size
        // gives a 42px gap.
        lllp2.topMargin = (int) textSize;
        llProgress.addView(btn, lllp2);

        FrameLayout.LayoutParams lp1 =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.CENTER;
        mRoot.addView(llProgress, lp1);

        mRoot.setBackgroundColor(Color.WHITE);
    }

    private void showWindow() {
        // -1 is MATCH_PARENT for both width and height, so the popup covers the whole window.
        mWin = new PopupWindow(mRoot, -1, -1);
        mWin.showAtLocation(main.baseLayout, Gravity.NO_GRAVITY, 0, 0);
    }

    private void setText(String text) {
        TextView tvText = (TextView) mRoot.findViewById(ID_TEXT);
        tvText.setText(text);
    }

    private void hideProgress() {
        mRoot.findViewById(ID_PROGRESS).setVisibility(View.GONE);
    }

    private void showProgress() {
        mRoot.findViewById(ID_PROGRESS).setVisibility(View.VISIBLE);
    }

    private void hideButton() {
        mRoot.findViewById(ID_BUTTON).setVisibility(View.GONE);
    }

    private void showButton() {
        mRoot.findViewById(ID_BUTTON).setVisibility(View.VISIBLE);
    }

    //---------------------------------------------------------------- 打开应用 //

    private void getCode() {
        try {
            AppUtil.openBrowser(main, String.format("%s://oauth?appId=onetalk&state=%s", oauthAppId, NetA2Mapper.encodeUrl(uri)));
        } catch (Exception ex) {
            main.log.d("open error", ex);
            setText("打开第三方应用失败");
            hideProgress();
        }
    }

    /**
     * Sends the stored oauthAppId and code to the server; onLogin receives the result.
     */
    private void login() {
        JsonModal data = new JsonModal(false);
        data.put("oauthAppId", oauthAppId);
        data.put("code", code);
        AjwxUtil.runAjwxTask(main, "onLogin@user.loginByCode", data, this);
    }

    /**
     * Opens the decoded state link once a login or bind succeeds; an empty state does nothing.
     * When shared is true, the link is not opened here but saved under "extra_push" as JSON with
     * ctype 240 and the link as content. Non-SSO flows first start watching for a return to the
     * host activity.
     */
    private void openByState(boolean shared) {
        if (!LangUtil.isEmpty(state)) {
            state = NetA2Mapper.decodeUrl(state);
            if (!AssistUtil.isExtUrl(state)) {
                setText("链接不支持");
                hideProgress();
            } else {
                if (!ssoApp) {
                    registerBack();
                }
                if (!shared) {
                    AssistUtil.openExtUrl(main.baseLayout.getWebParent(), main, state);
                } else {
                    JsonModal data = new JsonModal(false);
                    data.put("ctype", Integer.valueOf(240));
                    data.put("content", state);
                    // The url key is written between push("extras") and pop(), so it lands inside
                    // the nested extras object.
                    data.push("extras", false);
                    data.put("url", state);
                    data.pop();
                    String push = data.toString();
                    main.setShared("extra_push", push);
                }
            }
        }
    }

    /**
     * For single sign-on, finishing the host activity returns to the caller. Otherwise the other
     * app is reopened through its "<oauthAppId>://app" scheme.
     */
    private void backApp() {
        if (ssoApp) {
            this.main.finish();
        } else {
            try {
                AppUtil.openBrowser(this.main, String.format("%s://app", oauthAppId));
            } catch (Exception ex) {
                this.main.log.d("open error", ex);
                setText("打开第三方应用失败");
                hideProgress();
            }
        }
    }

    /**
     * Starts from getActivity(-1) and follows parent links, finishing each activity. It stops at
     * the root activity, at the host activity or when the chain ends, so neither of those two is
     * finished.
     */
    private void clearTop() {
        CoreActivity root = main.getAppActivity();
        CoreActivity prev = CoreActivity.getActivity(-1);
        while (prev != root && prev != null && prev != main) {
            prev.finish();
            prev = prev.parent;
        }
    }

    //---------------------------------------------------------------- 监控前台 //

    private void registerBack() {
        step = 1;
        helper = this;
        main.getApplication().registerActivityLifecycleCallbacks(this);
        main.log.d("register oauth back");
    }

    private void unregisterBack() {
        step = 0;
        helper = null;
        main.getApplication().unregisterActivityLifecycleCallbacks(this);
        main.log.d("unregister oauth back");
    }

    /**
     * Used by next() at step 1: stops monitoring, trims the activity stack and closes the popup,
     * without returning to the other app.
     */
    private void removeBack() {
        unregisterBack();
        clearTop();
        mWin.dismiss();
    }

    /**
     * Stops listening for lifecycle events but keeps helper set, so a later back() reaches
     * backForManual.
     */
    private void keepForManual() {
        step = 2;
        main.getApplication().unregisterActivityLifecycleCallbacks(this);
        main.log.d("unregister oauth back");
        mWin.dismiss();
    }

    private void backForManual() {
        step = 0;
        helper = null;
        backApp();
    }

    /**
     * Runs for the close label and for back() at step 1. It leaves monitoring first, so
     * onActivityStarted cannot trigger backApp a second time.
     */
    private void exitBack() {
        if (step == 1) {
            unregisterBack();
        }
        backApp();
        mWin.dismiss();
    }

    /**
     * Ends monitoring so the message stays on screen, and stops the spinner.
     */
    private void updateText(String text) {
        if (step == 1) {
            unregisterBack();
        }
        setText(text);
        hideProgress();
    }

    /**
     * oauthAppId of the last single sign-on, set in onLoginSso. showBack only acts when it is set,
     * and its value chooses the back label.
     */
    private static String SSO_BACK;

    /**
     * Adds a back label to the title bar of getActivity(0), which finishes that activity when
     * tapped. The R.id.tv_exit lookup keeps repeated calls from adding a second label.
     */
    private static void showBackButton() {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main.baseLayout != null) {
            ViewGroup par = main.baseLayout.getTopParent();
            if (par != null && par.findViewById(R.id.tv_exit) == null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, main.getResDimensionPixelSize(R.dimen.title_height));
                int size = main.getResDimensionPixelSize(R.dimen.title_text_size_small);
                PressTextView tv = new PressTextView(main);
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                tv.setTextColor(main.getResColor(R.color.title_text_select));
                tv.setPadding(size, 0, size, 0);
                // The short id "zyj", set in run, gets a longer label; every other id gets the
                // plain one.
                tv.setText(SSO_BACK.equals("zyj") ? "返回圳应急" : "返回");
                tv.setId(R.id.tv_exit);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CoreActivity.getActivity(0).finish();
                    }
                });
                main.baseLayout.addTopView(tv, lp);
                MainRootRender.setButtonLight(main, tv);
            }
        }
    }

    //---------------------------------------------------------------- 业务流程 //

    @Override
    public void run() {
        main = CoreActivity.getActivity(-1);
        // Without a base layout the link is ignored, and so is a link that has no query.
        if (main.baseLayout != null) {
            main.log.d(uri);
            // 第三方打开app
            String query = AssistUtil.getUriQueryString(uri);
            if (query != null) {
                // 带source参数时使用单点登录
                oauthAppId = AssistUtil.getQueryParameter(query, "source");
                if (oauthAppId != null) {
                    ssoApp = true;
                    // This one source id is replaced by the short id "zyj". That short id is then
                    // sent to the server, used in the back label and used in the backApp scheme.
                    if ("com.yitu.prewarn".equals(oauthAppId)) {
                        oauthAppId = "zyj"; // 圳应急
                    }
                    state = AssistUtil.getQueryParameter(query, "state");
                    JsonModal data = new JsonModal(false);
                    data.put("oauthAppId", oauthAppId);
                    data.put("token", AssistUtil.getQueryParameter(query, "token"));
                    AjwxUtil.runAjwxTask(main, "onLoginSso@user.loginBySso", data, this);
                    initView();
                    showWindow();
                } else {
                    oauthAppId = AssistUtil.getQueryParameter(query, "oauthAppId");
                    if (!LangUtil.isEmpty(oauthAppId)) { // 其他app唤醒
                        openid = AssistUtil.getQueryParameter(query, "openid");
                        code = AssistUtil.getQueryParameter(query, "code");
                        state = AssistUtil.getQueryParameter(query, "state");
                        CoreInfo info = (CoreInfo) main.getSetting();
                        // A link that starts with "oauth" is taken as the other app's reply, so a
                        // missing code there means authorization failed.
                        if (uri.startsWith("oauth") && LangUtil.isEmpty(code)) {
                            initView();
                            showWindow();
                            setText("获取第三方app授权失败");
                            hideProgress();
                        } else {
                            // With registration status 0, the flow logs in directly by code, or
                            // fetches a code first. In any other status it first asks the server
                            // which platforms are bound.
                            if (info.getRegStatus() == 0) {
                                if (LangUtil.isEmpty(code)) {
                                    // Returns before the popup is built, because the other app
                                    // comes to the front and the code arrives later through a new
                                    // link.
                                    getCode();
                                    // 等待返回app
                                    return;
                                }
                                login();
                            } else {
                                // 判断是否绑定了该app
                                JsonModal data = new JsonModal(false);
                                data.put("oauthAppId", oauthAppId);
                                AjwxUtil.runAjwxTask(main, "onFind@user.findPlatform", data, this);
                            }
                            initView();
                            showWindow();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_EXIT:
                exitBack();
                break;
            case ID_BUTTON:
                // Without a code, the switch button requests a new code and closes the popup. With
                // a code, it retries the login in place.
                if (LangUtil.isEmpty(code)) {
                    getCode();
                    mWin.dismiss();
                    break;
                }
                setText("正在登录");
                showProgress();
                hideButton();
                login();
                break;
        }
    }

    /**
     * "[0]" loads the home data and stores the state link as a shared push. "[-3]" publishes this
     * instance at step 0 and logs out; after onLogout, a later next() calls login() again. Any
     * other reply is shown as a failure.
     */
    public void onLogin(Object o) {
        if ("[0]".equals(o)) {
            AjwxUtil.runAjwxTask(main.baseLayout.getWebParent(), "onHome@user.home", null, this);
            openByState(true);
            setText("登录成功，正在打开");
        } else if ("[-3]".equals(o)) {
            helper = this;
            AjwxUtil.runAjwxTask(main.baseLayout.getWebParent(), "onLogout@user.home", null, this);
        } else {
            main.log.d("login failure: " + o, Logger.LEVEL_WARN);
            setText("登录失败 " + o);
            hideProgress();
        }
    }

    /**
     * Created by open() for single-sign-on links. It holds 0 while waiting; onLoginSso sets 2 for
     * "[-4]" and 1 otherwise, and lockTask waits on it.
     */
    private static AtomicInteger SSO_LOCK;

    /**
     * The lock is released before any branch runs, so a thread blocked in lockTask resumes
     * whatever the reply is. "[-4]" and "[-5]" open the state link, shared or directly, and "[-5]"
     * and failures add the back button.
     */
    public void onLoginSso(Object o) {
        if (SSO_LOCK != null) {
            synchronized (SSO_LOCK) {
                SSO_LOCK.set("[-4]".equals(o) ? 2 : 1);
                SSO_LOCK.notify();
            }
        }
        SSO_BACK = oauthAppId;
        if ("[-4]".equals(o)) {
            AjwxUtil.runAjwxTask(main.baseLayout.getWebParent(), "onHome@user.home", null, this);
            openByState(true);
            mWin.dismiss();
        } else if ("[-5]".equals(o)) {
            openByState(false);
            mWin.dismiss();
            showBackButton();
        } else {
            main.log.d("sso failure: " + o, Logger.LEVEL_WARN);
            mWin.dismiss();
            showBackButton();
        }
    }

    public void onHome(Object o) {
    }

    /**
     * Finishes every activity from the host up to, but not including, the root. If the host was
     * not the root, the popup is rebuilt on the root so the retried login has somewhere to show
     * its progress.
     */
    public void onLogout(Object o) {
        CoreActivity root = main.getAppActivity();
        CoreActivity prev = main;
        while (prev != root) {
            prev.finish();
            prev = prev.parent;
        }
        if (root != this.main) {
            this.main = root;
            initView();
            showWindow();
        }
    }

    /**
     * A null reply means the query failed. Otherwise the "id" list is scanned, with bind 0 for no
     * entries, 1 when an entry ends with openid (or there is no openid and the list is non-empty),
     * and 2 otherwise. For example, with openid "xyz", ids ["p_xyz"] give 1 and ["p_abc"] give 2.
     */
    public void onFind(Object o) {
        if (o == null) {
            setText("绑定信息查询失败");
            hideProgress();
            return;
        }
        // 0: 没有绑定，1: 当前绑定，2: 其他绑定
        int bind = 0;
        JsonModal result = (JsonModal) o;
        if (result.asModal("id") != null) {
            if (result.length() > 0) {
                if (!LangUtil.isEmpty(openid)) {
                    bind = 2;
                    for (int i = 0; i < result.length(); i++) {
                        result.ofModal(i);
                        String id = result.optString("id");
                        if (id.endsWith(openid)) {
                            bind = 1;
                            // Each ofModal(i) is matched by a pop(), including before the break,
                            // so the final pop() at the end leaves the "id" list itself.
                            result.pop();
                            break;
                        }
                        result.pop();
                    }
                } else {
                    bind = 1;
                }
            }
            result.pop();
        }
        // With no binding, a code is obtained first, or the code in hand is used to bind; onBind
        // gets the result.
        if (bind == 0) { // 未绑定，先授权再绑定
            if (LangUtil.isEmpty(code)) {
                getCode();
                mWin.dismiss();
            } else {
                JsonModal data = new JsonModal(false);
                data.put("oauthAppId", oauthAppId);
                data.put("code", code);
                AjwxUtil.runAjwxTask(main, "onBind@user.bindPlatform", data, this);
            }
        } else if (bind == 1) { // 当前绑定，直接打开
            // The already-bound case opens the incoming link itself rather than the decoded state.
            if (AssistUtil.isExtUrl(uri)) {
                registerBack();
                AssistUtil.openExtUrl(main.baseLayout.getWebParent(), main, uri);
            } else {
                setText("链接不支持");
                hideProgress();
            }
        } else if (LangUtil.isEmpty(code)) { // 其他绑定
            setText("一键通账号已绑定其他第三方账号");
            hideProgress();
            showButton();
        } else {
            setText("正在登录");
            login();
        }
    }

    /**
     * "[4]" means the third-party account belongs to another account here, so the switch button is
     * offered.
     */
    public void onBind(Object o) {
        if ("[0]".equals(o)) {
            openByState(false);
            setText("绑定成功，正在打开");
        } else if ("[4]".equals(o)) {
            setText("第三方账号已绑定其他一键通账号");
            hideProgress();
            showButton();
        } else {
            main.log.d("bind failure: " + o, Logger.LEVEL_WARN);
            setText("绑定失败 " + o);
            hideProgress();
        }
    }

    //---------------------------------------------------------------- 返回监控 //

    @Override
    public void onActivityCreated(Activity activity, Bundle outState) {
    }

    /**
     * Fires only while registered, i.e. at step 1. When the host activity starts again, monitoring
     * stops, the user goes back to the other app and the popup closes.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == main) {
            unregisterBack();
            backApp();
            mWin.dismiss();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    //---------------------------------------------------------------- 静态方法 //

    public static void open(String uri) {
        // 第三方打开app
        TaskDispatcher.post(new OauthHelper(uri));
        if (uri.indexOf("source=") != -1) {
            SSO_LOCK = new AtomicInteger();
        }
    }

    /**
     * Step 0 retries the login, and step 1 trims the activity stack without going back. Step 2
     * returns early, so helper stays set for a later back().
     */
    public static void next() {
        if (helper != null) {
            switch (helper.step) {
                case 0:
                    helper.login();
                    break;
                case 1:
                    helper.removeBack();
                    break;
                case 2:
                    return;
            }
            helper = null;
        }
    }

    /**
     * Only step 1 moves to manual mode; in other states the call is ignored.
     */
    public static void keep() {
        if (helper != null) { // 手动返回(保持显示)
            if (helper.step == 1) {
                helper.keepForManual();
            }
        }
    }

    /**
     * Step 1 returns to the other app and closes the popup; step 2 only returns. Either way helper
     * is cleared.
     */
    public static void back() {
        if (helper != null) {
            switch (helper.step) {
                case 1:
                    helper.exitBack();
                    break;
                case 2:
                    helper.backForManual();
                    break;
            }
            helper = null;
        }
    }

    /**
     * Shows the text in the pending popup and forgets the instance.
     */
    public static void update(String text) {
        if (helper != null) {
            helper.updateText(text);
            helper = null;
        }
    }

    /**
     * The button is added on the dispatcher, and only after a single sign-on has recorded
     * SSO_BACK.
     */
    public static void showBack() {
        if (SSO_BACK != null) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    showBackButton();
                }
            });
        }
    }

    /**
     * Blocks the caller until onLoginSso reports, but only when the lock still holds 0, and
     * returns true only for "[-4]". If the reply already arrived, or no lock exists, it returns
     * false. Every path that saw a lock clears it.
     */
    public static boolean lockTask() {
        if (SSO_LOCK != null) {
            synchronized (SSO_LOCK) {
                if (SSO_LOCK.intValue() == 0) {
                    try {
                        SSO_LOCK.wait();
                        int code = SSO_LOCK.intValue();
                        SSO_LOCK = null;
                        return code == 2;
                    } catch (Exception ex) {
                    }
                }
            }
            SSO_LOCK = null;
        }
        return false;
    }
}
