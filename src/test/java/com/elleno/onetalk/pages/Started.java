package com.elleno.onetalk.pages;

import android.content.DialogInterface;

import com.elleno.start.Launcher;
import com.elleno.stub.PagesEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app launched from the start as PagesJobsTest does it, with a registered user logged in. */
class Started {
    static final long T = 15000;

    /** launches, agrees to the privacy terms, waits for the tabs, registers and logs in mobile */
    static Launcher loggedIn(String mobile) throws Exception {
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
        assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"" + mobile + "\"}", T));
        assertEquals("[0]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"" + mobile + "\",\"pswd\":\"Abc#12345\",\"authCode\":\""
                + PagesEndpoints.AUTH_CODES.get(mobile) + "\"}", T));
        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"" + mobile + "\",\"pwd\":\"Abc#12345\"}", T));
        // the page then reads the user (user.info loads it as user.home does)
        assertTrue(l.ajwx("user.info", "{}", T).contains(mobile));
        return l;
    }
}
