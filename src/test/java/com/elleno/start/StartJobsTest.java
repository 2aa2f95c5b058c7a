package com.elleno.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.elleno.app.CoreActivity;
import com.elleno.stub.StartEndpoints;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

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

    @Test
    public void startShowsTheTabsAfterConsentAndRegistersTheDevice() throws Exception {
        assertTrue(start(Launcher.intent(null, null, null)));
        // A1: the process made its notification channels
        NotificationManager nm = l.main.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("msg_high"));
        // A2: consent is kept
        assertTrue(mainPref().getBoolean("privacy_show", false));
        // A4: the device got aid and uid from the server, with a token
        String uid = mainPref().getString("uid", null);
        assertNotNull(uid);
        assertNotNull(mainPref().getString("aid", null));
        assertTrue(l.server.log.contains("POST device"));
        assertNotNull(CoreActivity.getAppUserPref(l.main, uid).getString("access_token", null));
        // A3 + A6: the tabs of the check JSON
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
        // A7: a deep link at launch is kept for the page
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
    public void bridgeCallsOfTheSettingGroup() throws Exception {
        assertTrue(start(Launcher.intent(null, null, null)));
        // N1: changeServer rewrites the cached check file; a new ajaxUrl reloads the names
        String r = l.ajwx("setting.changeServer", "{\"ajaxUrl\":\"" + l.server.baseUrl() + "/x\",\"mqttUrl\":\"tcp://127.0.0.1:18830\"}", 20000);
        assertEquals("[2]", r);
        // N1: appSetting opens the system's app settings
        assertEquals("[1]", l.ajwx("setting.appSetting", "{}", 20000));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", l.started.get(l.started.size() - 1).getAction());
        // N3: feedback with an empty description still files the report, the mail service
        // (outside this machine) does not answer
        assertEquals("[false,'null']", l.ajwx("setting.feedback", "{\"description\":\"\"}", 30000));
    }

    @Test
    public void theHeadlessLoaderNeedsALoggedInUser() throws Exception {
        assertTrue(start(Launcher.intent(null, null, null)));
        // A9: without a login there is no token refresh url, the loader starts nothing
        assertEquals(false, com.elleno.onetalk.util.AppLoader.useStateless(l.main.getApplicationContext()));
    }

    @Test
    public void aNewerReleaseIsOffered() throws Exception {
        // A8: the server offers version 2; the update task asks after the main view shows
        StartEndpoints.release = new JSONObject().put("code", 2).put("name", "2.0.0")
                .put("msg", "新版本").put("url", "http://127.0.0.1/app-2.apk");
        try {
            assertTrue(start(Launcher.intent(null, null, null)));
            assertTrue(l.until(() -> Launcher.dialog() != null && l.tree().contains("新版本"), 20000));
        } finally {
            StartEndpoints.release = null;
        }
    }
}
