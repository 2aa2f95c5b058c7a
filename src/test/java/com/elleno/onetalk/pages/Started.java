/*
 * Brings the app to a known state for the page tests. started launches it, accepts the privacy
 * dialog and waits until BaseLayout is the content. loggedIn then registers and logs in a mobile
 * through bridge calls, and atServers repoints the MQTT and signalling urls. Both need a launched
 * app, so started comes first. The rest are helpers that read the top activity's views or the
 * posted notification.
 */
package com.elleno.onetalk.pages;

import android.content.DialogInterface;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.start.Launcher;
import com.elleno.stub.CallsEndpoints;
import com.elleno.stub.PagesEndpoints;
import com.elleno.stub.StubServers;

import org.json.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app launched from the start as PagesJobsTest does it, optionally with a user logged in. */
public class Started {
    static final long T = 15000;

    /** launched and past the privacy terms, on the tabs */
    public static Launcher started() throws Exception {
        return started(new Launcher());
    }

    /** l launched and past the privacy terms, on the tabs */
    public static Launcher started(final Launcher l) throws Exception {
        l.launch(Launcher.intent(null, null, null));
        // A one-element array lets the polling lambda record that the dialog was pressed, so it is
        // pressed only once.
        final boolean[] agreed = {false};
        assertTrue(l.until(() -> {
            if (!agreed[0] && Launcher.dialog() != null && l.tree().contains("\"隐私协议\"")) {
                agreed[0] = l.pressDialog(DialogInterface.BUTTON_POSITIVE);
            }
            // Done once the content view's class is BaseLayout, compared by name.
            return l.content() != null && "com.elleno.view.BaseLayout".equals(l.content().getClass().getName());
        }, 60000));
        l.mainWebView().evaluateJavascript("0", null);
        // Drops whatever the launch left in callbacks, so later calls start with none.
        l.callbacks.clear();
        return l;
    }

    /** started, then mobile registered (with the auth code the server sent) and logged in */
    public static Launcher loggedIn(String mobile) throws Exception {
        return loggedIn(started(), mobile);
    }

    /** on l, mobile registered (with the auth code the server sent) and logged in */
    public static Launcher loggedIn(Launcher l, String mobile) throws Exception {
        // Order matters: authcode makes the stub keep a code in AUTH_CODES under mobile, register
        // needs that code, and login needs the registered account. Every account gets the same
        // password.
        assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"" + mobile + "\"}", T));
        assertEquals("[0]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"" + mobile + "\",\"pswd\":\"Abc#12345\",\"authCode\":\""
                + PagesEndpoints.AUTH_CODES.get(mobile) + "\"}", T));
        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"" + mobile + "\",\"pwd\":\"Abc#12345\"}", T));
        // the page then reads the user (user.info loads it as user.home does)
        assertTrue(l.ajwx("user.info", "{}", T).contains(mobile));
        return l;
    }

    /**
     * points the app at this run's broker and signalling server (their ports may differ from the
     * bundled check JSON's), as a page does with setting.changeServer
     */
    public static Launcher atServers(Launcher l) throws Exception {
        CoreInfo info = (CoreInfo) ((CoreActivity) l.main).getSetting();
        // Keeps the current ajax and CDN urls and replaces only the MQTT and signalling ones; [1]
        // is the answer this call is expected to give.
        assertEquals("[1]", l.ajwx("setting.changeServer", new JSONObject().put("ajaxUrl", info.getAjaxUrl())
                .put("mqttUrl", StubServers.mqttUrl()).put("rtcUrl", CallsEndpoints.signal(l.server).url())
                .put("cdnUrl", info.getCdnUrl()).toString(), T));
        return l;
    }

    /** opens the native page key by name over home, in its own activity as FixUtil.openPage does */
    static void open(Launcher l, android.app.Activity home, String key, String extra) throws Exception {
        l.main = home;
        l.ajwx("open", "{\"key\":\"" + key + "\",\"intent\":\"AuxiActivity\",\"extra\":" + extra + "}", 3000);
    }

    /** the texts of the views named id on top, in order */
    static java.util.List<String> texts(Launcher l, String id) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (android.view.View v : Launcher.find(l.main.getWindow().getDecorView(), android.widget.TextView.class, new java.util.ArrayList<>())) {
            // Ids are matched by resource name, so every TextView with that id is listed in tree
            // order.
            if (v.getId() == l.main.getResources().getIdentifier(id, "id", l.main.getPackageName())) out.add(((android.widget.TextView) v).getText().toString());
        }
        return out;
    }

    /** the notification ChatHandler shows (id 0) as "title text", or null */
    static String notification() {
        android.app.NotificationManager nm = (android.app.NotificationManager) Launcher.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = org.robolectric.Shadows.shadowOf(nm).getNotification(0);
        // Null when no notification with id 0 is posted.
        return n == null ? null : n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
    }

    /** opens url as a light app in the H5 container (AuxiThirdView in TaskActivity), as notice.open does */
    static void openApp(Launcher l, String url) throws Exception {
        assertEquals("[1]", l.ajwx("notice.open", "{\"url\":\"" + url + "\",\"title\":\"App\"}", T));
        // Done once the H5 container shows url and a WebView is present.
        assertTrue(l.until(() -> url.equals(AppsJobsTest.thirdUrl(l)) && l.mainWebView() != null, 10000));
    }
}
