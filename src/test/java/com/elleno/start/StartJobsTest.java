package com.elleno.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.stub.ChatEndpoints;
import com.elleno.stub.StartEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The start jobs through the program's own joins: launcher intent, consent, check, device
 * registration, tabs, deep links and pushes, bridge calls, the headless loader, the update check.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class StartJobsTest {
    private Launcher l;

    /** launches with the intent, agrees to the privacy dialog, waits for the main view */
    private boolean start(Intent intent) throws Exception {
        l = new Launcher();
        l.launch(intent);
        final boolean[] agreed = {false};
        return l.until(() -> {
            if (!agreed[0] && Launcher.dialog() != null && l.tree().contains("\"隐私协议\"")) {
                agreed[0] = l.pressDialog(DialogInterface.BUTTON_POSITIVE);
            }
            return l.content() != null && "com.elleno.view.BaseLayout".equals(l.content().getClass().getName());
        }, 60000);
    }

    private SharedPreferences mainPref() {
        return CoreActivity.getAppMainPref(l.main);
    }

    private static final long T = 30000;

    /** calls a method of the page's CoreView bridge object by name, as the page script does */
    private static Object js(WebView page, String name, Object... args) throws Exception {
        Object port = shadowOf(page).getJavascriptInterface("CoreView");
        for (Method m : port.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(port, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** what came back to the page script for the callback cb, or null */
    private String answer(String cb) {
        for (String c : l.callbacks) if (c.startsWith("'" + cb + "',")) return c.substring(cb.length() + 3);
        return null;
    }

    @Test
    public void startShowsTheTabsAfterConsentAndRegistersTheDevice() throws Exception {
        assertTrue(start(Launcher.intent(null, null, null)));
        // the process made its notification channels
        NotificationManager nm = l.main.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("msg_high"));
        // consent is kept
        assertTrue(mainPref().getBoolean("privacy_show", false));
        // the device got aid and uid from the server, with a token
        String uid = mainPref().getString("uid", null);
        assertNotNull(uid);
        assertNotNull(mainPref().getString("aid", null));
        assertTrue(l.server.log.contains("POST device"));
        assertNotNull(CoreActivity.getAppUserPref(l.main, uid).getString("access_token", null));
        // the tabs of the check JSON
        String tree = l.tree();
        for (String tab : new String[]{"消息", "通讯录", "工作台", "资讯", "我的"}) {
            assertTrue(tab, tree.contains("\"" + tab + "\""));
        }
    }

    @Test
    public void refusingConsentClosesTheApp() throws Exception {
        l = new Launcher();
        l.launch(Launcher.intent(null, null, null));
        assertTrue(l.until(() -> Launcher.dialog() != null, 20000));
        l.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(l.main.isFinishing());
        assertEquals(false, mainPref().getBoolean("privacy_show", false));
    }

    @Test
    public void deepLinksAndPushesReachThePage() throws Exception {
        // a deep link at launch is kept for the page
        assertTrue(start(Launcher.intent(Intent.ACTION_VIEW, "onetalk://news/1", null)));
        String kept = (String) ((CoreActivity) l.main).getShared("extra_push", false);
        assertEquals(240, new JSONObject(kept).getInt("ctype"));
        // a push payload for the running app goes to the page's onPushMessage
        Intent push = Launcher.intent(null, null, "extra_push={\"ctype\":1,\"title\":\"hi\"}");
        l.controller.newIntent(push);
        l.step(50);
        WebView web = l.mainWebView();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("onPushMessage({\"ctype\":1,\"title\":\"hi\"})"));
    }

    @Test
    public void aPushThatIsNotJsonReachesThePageAsOneString() throws Exception {
        assertTrue(start(Launcher.intent(null, null, null)));
        l.controller.newIntent(Launcher.intent(null, null, "extra_push=it's here"));
        l.step(50);
        String js = shadowOf(l.mainWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("onPushMessage(\"it's here\")"));
    }

    @Test
    public void bridgeCallsOfTheSettingGroup() throws Exception {
        assertTrue(start(Launcher.intent(null, null, null)));
        // changeServer rewrites the cached check file; a new ajaxUrl reloads the names
        String r = l.ajwx("setting.changeServer", "{\"ajaxUrl\":\"" + l.server.baseUrl() + "/x\",\"mqttUrl\":\"tcp://127.0.0.1:18830\"}", 20000);
        assertEquals("[2]", r);
        // appSetting opens the system's app settings
        assertEquals("[1]", l.ajwx("setting.appSetting", "{}", 20000));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", l.started.get(l.started.size() - 1).getAction());
        // feedback goes to the mail service (the service_url setting points it here), which
        // keeps the report file with the description; the board maps the user's key, then drops it
        JSONArray sent = new JSONArray(l.ajwx("setting.feedback", "{\"description\":\"切换标签后白屏\"}", 30000));
        assertTrue(sent.getBoolean(0));
        JSONObject mail = null;
        for (JSONObject m : l.server.store.list("mails")) if (m.getString("id").equals(sent.getString(1))) mail = m;
        assertTrue(mail.getString("subject").endsWith("意见反馈"));
        assertTrue(mail.getString("text").contains("切换标签后白屏"));
        assertTrue(mail.getString("text").contains(mainPref().getString("did", null)));
        String board = new JSONArray(l.ajwx("setting.mapBoard", "{}", T)).getString(0);
        assertEquals("[\"" + board + "\"]", l.ajwx("setting.mapBoard", "{}", T));
        assertEquals("[true]", l.ajwx("setting.delBoard", "{}", T));
        assertEquals("[false]", l.ajwx("setting.delBoard", "{}", T));
    }

    @Test
    public void aTappedNotificationReachesThePage() throws Exception {
        // the page posts a notification of a message; the user taps it: the system fires its
        // intent (the app's NOTIFY action), NotifyActivity hands the payload to the main page
        // and goes, and the main page is back on top
        assertTrue(start(Launcher.intent(null, null, null)));
        l.destroyFinished = true;
        final Activity home = l.main;
        js(l.mainWebView(), "notify", "{\"ctype\":0,\"from\":\"Lin\"}", "Lin", "会议改到三点");
        NotificationManager nm = l.main.getSystemService(NotificationManager.class);
        assertTrue(l.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), T));
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        assertTrue(l.until(() -> l.scripts.stream().anyMatch(js -> js.contains("onPushMessage({\"ctype\":0,\"from\":\"Lin\"})")), T));
        assertTrue(l.until(() -> l.main == home && home.isResumed(), T));
    }

    @Test
    public void startAdsAreDownloadedAndShown() throws Exception {
        // the first start shows the bundled guide; at the next start the server's ad is
        // downloaded into the web cache and stays on the start page; a tap opens its link
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String digest = String.format("%040x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(png.toByteArray())));
        ChatEndpoints.chats().cdn("POST", digest, png.toByteArray(), "image/png");
        JSONObject ad = new JSONObject().put("src", "/api/cdn.file/" + digest + ".png").put("alt", "http://news.example/spring");
        java.util.List<JSONObject> ads = com.elleno.stub.StubServers.app().store.list("ads");
        ads.add(ad);
        try {
            assertTrue(start(Launcher.intent(null, null, null)));
            l.launch(Launcher.intent(null, null, null));
            CoreInfo info = (CoreInfo) ((CoreActivity) l.main).getSetting();
            View page = l.byId("startPageView");
            // the check task sets the web cache after launch returns; the verify task hands the
            // downloaded ad to the start page (a post) after the file is there
            assertTrue(l.until(() -> new File(info.getWebCache() + "/api/cdn.file/" + digest + ".png").exists()
                    && org.robolectric.util.ReflectionHelpers.getField(page, "newsInfo") != null, T));
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
            }
            assertTrue(l.until(() -> !l.started.isEmpty() && "http://news.example/spring".equals(l.started.get(l.started.size() - 1).getDataString()), T));
        } finally {
            ads.remove(ad);
        }
    }

    @Test
    public void corePrimitivesKeepWhatThePageSets() throws Exception {
        // shared data (read once when asked to drop it), main and user preferences (an empty
        // value removes), typed preferences, the setting's fields
        assertTrue(start(Launcher.intent(null, null, null)));
        WebView page = l.mainWebView();
        String uid = mainPref().getString("uid", null);
        js(page, "setShared", "draft", "写到一半");
        assertEquals("写到一半", js(page, "getShared", "draft", false));
        assertEquals("写到一半", js(page, "getShared", "draft", true));
        assertNull(js(page, "getShared", "draft", false));
        js(page, "setPreference", "font", "large", null);
        assertEquals("large", mainPref().getString("font", null));
        js(page, "setPreference", "font", "", null);
        assertNull(js(page, "getPreference", "font", null));
        js(page, "setTypePref", "int", "zoom", "3", uid);
        assertEquals("[3]", js(page, "getTypePref", "int", "zoom", uid));
        assertEquals(3, CoreActivity.getAppUserPref(l.main, uid).getInt("zoom", 0));
        assertEquals(uid, js(page, "getExtraData", ":getUid"));
    }

    @Test
    public void securityUrlsServeOnlyFilesOfTheAppsFolder() throws Exception {
        // the main web view and an X5 page as the app builds them: a file of the user cache is
        // served, a file outside the app's folder is not
        assertTrue(start(Launcher.intent(null, null, null)));
        CoreInfo info = (CoreInfo) ((CoreActivity) l.main).getSetting();
        File inside = new File(info.getUserCache(), "note.txt");
        inside.getParentFile().mkdirs();
        inside.createNewFile();
        File outside = File.createTempFile("note", ".txt");
        outside.deleteOnExit();
        String sec = "http" + com.elleno.view.WebScaledView.SECURITY_PROTOCOL;
        com.elleno.view.WebScaledView web = (com.elleno.view.WebScaledView) l.mainWebView();
        com.elleno.webview.WebX5View x5 = com.elleno.webview.WebX5Render.createX5((CoreActivity) l.main, new com.elleno.util.JsonModal(false), null);
        assertEquals(inside, web.responseObject(sec + inside.getPath()));
        assertNull(web.responseObject(sec + outside.getPath()));
        assertEquals(inside, x5.responseObject(sec + inside.getPath()));
        assertNull(x5.responseObject(sec + outside.getPath()));
    }

    @Test
    public void pagesReadTheSettingButRunNoSetter() throws Exception {
        // the main web view's bridge and an X5 page's
        assertTrue(start(Launcher.intent(null, null, null)));
        String uid = mainPref().getString("uid", null);
        com.elleno.view.WebCorePort main = ((com.elleno.view.WebCoreView) l.mainWebView()).corePort;
        main.getExtraData(":setUid:x");
        assertEquals(uid, main.getExtraData(":getUid"));
        com.elleno.webview.WebX5View x5 = com.elleno.webview.WebX5Render.createX5((CoreActivity) l.main, new com.elleno.util.JsonModal(false), null);
        x5.corePort.getExtraData(":setUid:x");
        assertEquals(uid, x5.corePort.getExtraData(":getUid"));
    }

    @Test
    public void navigationAndLayoutVerbs() throws Exception {
        // ajax to a named endpoint, alert answered by its button, a layer opened and closed
        // by its own script, a view laid out by its auxi:// url, HTML loaded with its base
        assertTrue(start(Launcher.intent(null, null, null)));
        final WebView page = l.mainWebView();
        assertTrue(l.ajwx("ajax", "{\"url\":\"ad.start\",\"data\":{\"screen\":\"480\"}}", T).contains("\"waitFor\":true"));
        // (a dialog is made on the UI thread: the script asks for it)
        js(page, "ajwx", "alert1@alert", "{\"title\":\"确认\",\"message\":\"删除这条消息？\",\"buttons\":[\"删除\",\"取消\"]}", true);
        assertTrue(l.until(() -> Launcher.dialog() != null && l.tree().contains("删除这条消息？"), T));
        assertTrue(l.pressDialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(l.until(() -> answer("alert1") != null, T));
        assertEquals(DialogInterface.BUTTON_POSITIVE, new JSONObject(answer("alert1")).getInt("whichButton"));

        assertEquals("[1]", l.ajwx("open", "{\"url\":\"news.html\"}", T));
        assertTrue(l.until(() -> layer() != null, T));
        js(layer(), "ajwx", "back1@back", "{}", false);
        assertTrue(l.until(() -> layer() == null, T));

        l.ajwx("layout", "{\"type\":\"body\",\"url\":\"auxi://AuxiPromptView\",\"title\":\"重命名\",\"content\":\"周报.docx\",\"selected\":true}", T);
        assertTrue(l.until(() -> l.tree().contains("\"重命名\"") && l.tree().contains("\"周报.docx\""), T));
        // once shown, the name without its extension is selected in the focused field
        final android.widget.EditText name = (android.widget.EditText) l.byId("alert_prompt");
        assertTrue(l.until(() -> name.isFocused() && name.getSelectionStart() == 0 && name.getSelectionEnd() == 2, T));

        assertEquals("[1]", l.ajwx("load", "{\"data\":\"<p>离线</p>\",\"base\":\"mine.html\"}", T));
        assertTrue(l.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && "<p>离线</p>".equals(shadowOf(page).getLastLoadDataWithBaseURL().data), T));
    }

    @Test
    public void alertTextSetLaterIsKeptOnResize() throws Exception {
        // an alert's text field shown and laid out, then given new text: a resize splits the new text
        assertTrue(start(Launcher.intent(null, null, null)));
        js(l.mainWebView(), "ajwx", "alert2@alert", "{\"title\":\"通知\",\"text\":[{\"text\":\"会议改到三点\"}],\"buttons\":[\"知道了\"]}", true);
        assertTrue(l.until(() -> Launcher.dialog() != null && !Launcher.find(Launcher.dialog().getWindow().getDecorView(),
                com.elleno.view.TextSplitView.class, new java.util.ArrayList<View>()).isEmpty(), T));
        final android.widget.TextView text = (android.widget.TextView) Launcher.find(Launcher.dialog().getWindow().getDecorView(),
                com.elleno.view.TextSplitView.class, new java.util.ArrayList<View>()).get(0);
        assertTrue(l.until(() -> text.getWidth() > 0, T));
        assertEquals("会议改到三点", text.getText().toString());
        text.setText("会议改到四点");
        text.layout(text.getLeft(), text.getTop(), text.getRight() - 10, text.getBottom());
        assertEquals("会议改到四点", text.getText().toString());
        assertTrue(l.pressDialog(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void dateFieldsAndTitleButtonAnswerThePage() throws Exception {
        // a web page's date field (AuxiCalendarView) and date-time field (AuxiDateTime): 确定
        // answers the date the user picked, 取消 answers none; T3's right button runs the
        // page's entry and the page stays
        assertTrue(start(Launcher.intent(null, null, null)));
        l.ajwx("layout", "{\"type\":\"body\",\"url\":\"auxi://AuxiCalendarView\",\"entry\":\"onDay\",\"date\":\"20250707\"}", T);
        assertTrue(l.until(() -> l.byId("date_picker") != null, T));
        ((android.widget.DatePicker) l.byId("date_picker")).updateDate(2025, 7, 21);
        assertTrue(l.click("ok"));
        assertTrue(l.until(() -> l.scripts.stream().anyMatch(s -> s.contains("onDay('20250821')")), T));
        assertTrue(l.click("cancel"));
        assertTrue(l.until(() -> l.scripts.stream().anyMatch(s -> s.contains("onDay()")), T));

        l.ajwx("layout", "{\"type\":\"body\",\"url\":\"auxi://AuxiDateTime\",\"entry\":\"onWhen\",\"date\":\"202611200930\"}", T);
        assertTrue(l.until(() -> l.byId("time_picker") != null, T));
        ((android.widget.DatePicker) l.byId("date_picker")).updateDate(2026, 11, 24);
        ((android.widget.TimePicker) l.byId("time_picker")).setHour(18);
        assertTrue(l.click("ok"));
        assertTrue(l.until(() -> l.scripts.stream().anyMatch(s -> s.contains("onWhen(20261224183000)")), T));
        assertTrue(l.click("cancel"));
        assertTrue(l.until(() -> l.scripts.stream().anyMatch(s -> s.contains("onWhen(null)")), T));

        final Activity home = l.main;
        l.ajwx("open", "{\"url\":\"news.html\",\"intent\":\"AuxiActivity\",\"extra\":{\"head\":"
                + "{\"key\":\"AuxiTitleBarT3\",\"entry\":\"onFilter\",\"text\":\"搜索资讯\"}}}", T);
        assertTrue(l.until(() -> l.main != home && l.byId("title_bar_t3_btn2") != null, T));
        assertTrue(l.click("title_bar_t3_btn2"));
        assertTrue(l.until(() -> l.scripts.stream().anyMatch(s -> s.contains("onFilter()")), T));
        assertTrue(!l.main.isFinishing() && l.mainWebView() != null);
    }

    /** the layer web view the page opened, or null */
    private WebView layer() {
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), WebView.class, new java.util.ArrayList<View>())) {
            if (v.getClass().getSimpleName().equals("WebLayerView") && v.isAttachedToWindow()) return (WebView) v;
        }
        return null;
    }

    @Test
    public void usageCountersReachTheServerAfterLogin() throws Exception {
        // a user logs in; user.verify starts the state report, whose first count (the app in
        // front) goes to notice.entries with the user; the page's own count and the app's
        // leaving follow with the logout's report
        l = com.elleno.onetalk.pages.Started.loggedIn(com.elleno.onetalk.pages.Started.atServers(
                com.elleno.onetalk.pages.Started.started(new Launcher())), "13900000715");
        String uid = mainPref().getString("uid", null);
        java.util.List<JSONObject> entries = l.server.store.list("entries");
        l.ajwx("user.verify", "{}", T);
        assertTrue(l.until(() -> entry(entries, "app-active", uid), T));
        l.ajwx("setting.report", "{\"s_event\":\"tab-click\",\"s_tab\":\"工作台\"}", T);
        assertEquals("[0]", l.ajwx("user.logout", "{\"report\":true}", T));
        assertTrue(l.until(() -> entry(entries, "tab-click", uid) && entry(entries, "app-inactive", uid), T));
    }

    private static boolean entry(java.util.List<JSONObject> entries, String event, String uid) {
        synchronized (entries) {
            for (JSONObject e : entries) if (event.equals(e.optString("s_event")) && uid.equals(e.optString("s_uid"))) return true;
        }
        return false;
    }

    @Test
    public void theHeadlessLoaderNeedsALoggedInUser() throws Exception {
        assertTrue(start(Launcher.intent(null, null, null)));
        // without a login there is no token refresh url, the loader starts nothing
        assertEquals(false, com.elleno.onetalk.util.AppLoader.useStateless(l.main.getApplicationContext()));
    }

    @Test
    public void aNewerReleaseIsOffered() throws Exception {
        // the server offers version 2; the update task asks after the main view shows
        StartEndpoints.release = new JSONObject().put("code", 2).put("name", "2.0.0")
                .put("msg", "新版本").put("url", "http://127.0.0.1/app-2.apk");
        try {
            assertTrue(start(Launcher.intent(null, null, null)));
            assertTrue(l.until(() -> Launcher.dialog() != null && l.tree().contains("新版本"), 20000));
        } finally {
            StartEndpoints.release = null;
        }
    }

    @Test
    public void aTabResetWithEmptyDataOnlyClearsTheTab() throws Exception {
        // a page resets a tab ("$b:N.reset") with no script to run after: the tab's page goes
        assertTrue(start(Launcher.intent(null, null, null)));
        com.elleno.view.BaseLayout base = ((CoreActivity) l.main).baseLayout;
        int at = 0;
        while (!(base.getChildAt(at) instanceof com.elleno.onetalk.view.MainRootWrap)) at++;
        com.elleno.onetalk.view.MainRootWrap tab = (com.elleno.onetalk.view.MainRootWrap) base.getChildAt(at);
        assertNotNull(tab.getWebRootView());
        // the platform's root of the tab is the top of the window, not the tab's page
        assertSame(l.main.getWindow().getDecorView(), tab.getRootView());
        js(l.mainWebView(), "post", "", "$b:" + at + ".reset");
        assertNull(tab.getWebRootView());
    }
}
