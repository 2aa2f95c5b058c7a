package com.elleno.onetalk.pages;

import android.content.DialogInterface;

import com.elleno.start.Launcher;
import com.elleno.stub.PagesEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app launched from the start as PagesJobsTest does it, optionally with a user logged in. */
public class Started {
    static final long T = 15000;

    /** launched and past the privacy terms, on the tabs */
    public static Launcher started() throws Exception {
        final Launcher l = new Launcher();
        l.launch(Launcher.intent(null, null, null));
        final boolean[] agreed = {false};
        assertTrue(l.until(() -> {
            if (!agreed[0] && Launcher.dialog() != null && l.tree().contains("\"隐私协议\"")) {
                agreed[0] = l.pressDialog(DialogInterface.BUTTON_POSITIVE);
            }
            return l.content() != null && "com.elleno.view.BaseLayout".equals(l.content().getClass().getName());
        }, 60000));
        l.mainWebView().evaluateJavascript("0", null);
        l.callbacks.clear();
        return l;
    }

    /** started, then mobile registered (with the auth code the server sent) and logged in */
    static Launcher loggedIn(String mobile) throws Exception {
        Launcher l = started();
        assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"" + mobile + "\"}", T));
        assertEquals("[0]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"" + mobile + "\",\"pswd\":\"Abc#12345\",\"authCode\":\""
                + PagesEndpoints.AUTH_CODES.get(mobile) + "\"}", T));
        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"" + mobile + "\",\"pwd\":\"Abc#12345\"}", T));
        // the page then reads the user (user.info loads it as user.home does)
        assertTrue(l.ajwx("user.info", "{}", T).contains(mobile));
        return l;
    }

    /** opens url as a light app in the H5 container (AuxiThirdView in TaskActivity), as notice.open does */
    static void openApp(Launcher l, String url) throws Exception {
        assertEquals("[1]", l.ajwx("notice.open", "{\"url\":\"" + url + "\",\"title\":\"App\"}", T));
        assertTrue(l.until(() -> url.equals(AppsJobsTest.thirdUrl(l)) && l.mainWebView() != null, 10000));
    }
}
