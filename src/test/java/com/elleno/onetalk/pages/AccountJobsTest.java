package com.elleno.onetalk.pages;

import android.content.DialogInterface;
import android.content.Intent;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.AppServer;
import com.elleno.stub.PagesEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs B3, B5, B6 of part pages from the start: the app is launched, an account
 * registered and logged in through the bridge, then the job runs as the page script, the other
 * app's deep link or the WeChat round trip drives it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class AccountJobsTest {
    static final long T = 15000;

    static Launcher boot() throws Exception {
        return Started.started();
    }

    /** registers mobile (password Abc#12345) through the bridge, with the auth code the SMS brings */
    static void register(Launcher l, String mobile) throws Exception {
        assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"" + mobile + "\"}", T));
        assertEquals("[0]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"" + mobile + "\",\"pswd\":\"Abc#12345\",\"authCode\":\""
                + PagesEndpoints.AUTH_CODES.get(mobile) + "\"}", T));
    }

    /** logs mobile in (out of the account logged in before); gives its uid */
    static String login(Launcher l, String mobile) throws Exception {
        if (info().getRegStatus() > 0) assertEquals("[0]", l.ajwx("user.logout", "{}", T));
        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"" + mobile + "\",\"pwd\":\"Abc#12345\"}", T));
        return info().getUid();
    }

    static String registerAndLogin(Launcher l, String mobile) throws Exception {
        register(l, mobile);
        return login(l, mobile);
    }

    static CoreInfo info() {
        return (CoreInfo) CoreActivity.getActivity(0).getSetting();
    }

    static String accessToken(Launcher l) throws Exception {
        return new JSONArray(l.ajwx("user.getAccessToken", "{}", T)).optString(0, null);
    }

    /** B3: tokens handed to pages and sign-in requests, checks, token reset, log out, account closed */
    @Test
    public void sessionTokensLogoutAndClose() throws Exception {
        Launcher l = boot();
        AppServer server = l.server;
        String uid = registerAndLogin(l, "13800000011");

        String token = accessToken(l);
        assertEquals(uid, server.store.tokens.get(token).uid);

        // a web client's sign-in request, read and confirmed with the user's token; another one
        // confirmed directly; an unknown one refused
        String web = PagesEndpoints.requestAuth(server, "网页版");
        assertEquals(0, new JSONObject(l.ajwx("user.getAuth", "{\"authId\":\"" + web + "\"}", T)).getInt("status"));
        assertEquals(0, new JSONObject(l.ajwx("user.setAuth", "{\"authId\":\"" + web + "\"}", T)).getInt("code"));
        assertEquals(1, new JSONObject(l.ajwx("user.getAuth", "{\"authId\":\"" + web + "\"}", T)).getInt("status"));
        String pad = PagesEndpoints.requestAuth(server, "平板");
        assertEquals(0, new JSONObject(l.ajwx("user.setAuth2", "{\"authId\":\"" + pad + "\"}", T)).getInt("code"));
        assertEquals(2, new JSONObject(l.ajwx("user.setAuth2", "{\"authId\":\"auth-0\"}", T)).getInt("code"));

        // the user's data as the server has it
        JSONArray checked = new JSONArray(l.ajwx("user.checkInfo", "{\"modified\":1}", T));
        assertEquals(uid, checked.getJSONObject(1).getString("uid"));
        assertEquals("[false]", l.ajwx("user.checkApps", "{}", T));

        // a token reset for a user cannot be renewed: the user has to sign in again
        assertEquals("[1]", l.ajwx("user.resetToken", "{}", T));
        assertTrue(l.until(() -> info().getRegStatus() == 0 && l.mainWebView() != null, T));
        assertNotEquals(uid, server.store.tokens.get(accessToken(l)).uid);

        // signed in again, then out by the page's logout task (the login page comes back), and
        // once more out directly
        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"13800000011\",\"pwd\":\"Abc#12345\"}", T));
        assertEquals(uid, server.store.tokens.get(accessToken(l)).uid);
        assertEquals("[0]", l.ajwx("user.logoutTask", "{\"mode\":2}", T));
        assertTrue(l.until(() -> info().getRegStatus() == 0 && l.mainWebView() != null, T));
        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"13800000011\",\"pwd\":\"Abc#12345\"}", T));
        assertEquals("[0]", l.ajwx("user.logout", "{}", T));
        assertNotEquals(uid, server.store.tokens.get(accessToken(l)).uid);

        // another account closed: its number is free again
        String other = registerAndLogin(l, "13800000012");
        assertEquals("[1]", l.ajwx("user.closeAccount", "{}", T));
        assertTrue(l.until(() -> info().getRegStatus() == 0 && l.mainWebView() != null, T));
        assertEquals("[0]", l.ajwx("user.check", "{\"idt\":2,\"id\":\"13800000012\"}", T));
        assertFalse(server.store.tokens.values().stream().anyMatch(t -> t.uid.equals(other)));
        assertEquals("[1]", l.ajwx("user.check", "{\"idt\":2,\"id\":\"13800000011\"}", T));
    }

    /** the text the partner-app overlay (OauthHelper) shows */
    static String overlayText() {
        android.widget.PopupWindow w = org.robolectric.Shadows.shadowOf(Launcher.app()).getLatestPopupWindow();
        android.widget.TextView t = w != null ? (android.widget.TextView) w.getContentView().findViewById(3) : null;
        return t != null ? t.getText().toString() : null;
    }

    /** B5: a partner app's deep links bind its account, then log in by code and by single sign-on */
    @Test
    public void partnerAppSignOn() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        String uid = registerAndLogin(l, "13800000031");
        String state = java.net.URLEncoder.encode("http://127.0.0.1/news.html", "UTF-8");

        // woken by the partner app with its user's code while logged in: not bound yet, so bound
        PagesEndpoints.PARTNER_CODES.put("zyj:c-1", "zyj-user-7");
        l.controller.newIntent(Launcher.intent(Intent.ACTION_VIEW, "onetalk://oauth?oauthAppId=zyj&code=c-1&state=" + state, null));
        assertTrue(l.until(() -> "绑定成功，正在打开".equals(overlayText()), T));
        // the state's page opens over the app; the test goes on in the main page
        l.until(() -> l.main != home, 3000);
        l.main = home;
        JSONArray ids = new JSONObject(l.ajwx("user.findPlatform", "{\"oauthAppId\":\"zyj\"}", T)).getJSONArray("id");
        assertEquals("zyj:zyj-user-7", ids.getJSONObject(0).getString("id"));
        // a code the partner never gave is refused
        assertEquals("[1]", l.ajwx("user.bindPlatform", "{\"oauthAppId\":\"zyj\",\"code\":\"c-0\"}", T));

        // logged out, the partner's next code logs the bound account in
        assertEquals("[0]", l.ajwx("user.logout", "{}", T));
        PagesEndpoints.PARTNER_CODES.put("zyj:c-2", "zyj-user-7");
        l.controller.newIntent(Launcher.intent(Intent.ACTION_VIEW, "onetalk://oauth?oauthAppId=zyj&code=c-2&state=" + state, null));
        assertTrue(l.until(() -> info().getRegStatus() > 0 && uid.equals(info().getUid()), T));
        assertTrue(l.until(() -> "登录成功，正在打开".equals(overlayText()), T));

        // logged out again, single sign-on with the partner's token
        assertEquals("[0]", l.ajwx("user.logout", "{}", T));
        PagesEndpoints.PARTNER_CODES.put("zyj:t-3", "zyj-user-7");
        l.controller.newIntent(Launcher.intent(Intent.ACTION_VIEW, "onetalk://oauth?source=zyj&token=t-3&state=" + state, null));
        assertTrue(l.until(() -> info().getRegStatus() > 0 && uid.equals(info().getUid()), T));
        assertEquals(uid, l.server.store.tokens.get(accessToken(l)).uid);
    }

    /** the status line of the WeChat round-trip page on top */
    static String weChatText(Launcher l) {
        android.view.View t = l.byId("share_page_text");
        return t instanceof android.widget.TextView ? ((android.widget.TextView) t).getText().toString() : null;
    }

    /** B6: WeChat bound from the bind page, then a login by WeChat; another account cannot bind it */
    @Test
    public void weChatBindAndLogin() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        String uid = registerAndLogin(l, "13800000041");

        // the bind page (its own activity, as the app opens native pages)
        l.ajwx("open", "{\"key\":\"AuxiWeChatBindPage\",\"intent\":\"AuxiActivity\"}", 3000);
        assertTrue(l.until(() -> l.byId("btn_bind") != null, T));
        assertTrue(l.click("btn_bind"));
        assertTrue(l.until(() -> "微信绑定成功".equals(weChatText(l)), T));
        assertEquals("o-wechat-user", l.server.store.users.get(uid).getJSONObject("platforms").getString("wechat"));

        // logged out, the login page's WeChat button
        String login = "{\"key\":\"AuxiSharePage\",\"intent\":\"wxapi.WXEntryActivity\",\"extra\":{\"port\":{\"type\":1}}}";
        l.main = home;
        assertEquals("[0]", l.ajwx("user.logout", "{}", T));
        l.ajwx("open", login, 3000);
        assertTrue(l.until(() -> "微信登录成功".equals(weChatText(l)), T));
        assertTrue(info().getRegStatus() > 0);
        assertEquals(uid, info().getUid());

        // another account: the same WeChat is taken
        l.main = home;
        assertEquals("[0]", l.ajwx("user.logout", "{}", T));
        registerAndLogin(l, "13800000042");
        l.ajwx("open", login.replace("\"type\":1", "\"type\":0"), 3000);
        assertTrue(l.until(() -> "微信已被绑定".equals(weChatText(l)), T));
    }
}
