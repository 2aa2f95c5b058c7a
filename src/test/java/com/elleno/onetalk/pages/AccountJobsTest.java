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
 * The account jobs of part pages from the start: the app is launched, an account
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

    /** Tokens handed to pages and sign-in requests, checks, token reset, log out, account closed */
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

    /**
     * a nickname edit advances the user's modified: user.checkInfo with the old one gets the edited
     * user (and the app's cached profile takes it), with the new one null
     */
    @Test
    public void profileEditSeenByCheckInfo() throws Exception {
        Launcher l = boot();
        registerAndLogin(l, "13800000017");
        long before = new JSONArray(l.ajwx("user.checkInfo", "{\"modified\":1}", T)).getJSONObject(1).getLong("modified");
        assertTrue(new JSONArray(l.ajwx("user.checkInfo", "{\"modified\":" + before + "}", T)).isNull(1));

        assertEquals("[0]", l.ajwx("user.setInfo", "{\"nickname\":\"林海棠\"}", T));
        JSONObject user = new JSONArray(l.ajwx("user.checkInfo", "{\"modified\":" + before + "}", T)).getJSONObject(1);
        assertEquals("林海棠", user.getString("nickname"));
        assertTrue(user.getLong("modified") > before);
        assertTrue(new JSONArray(l.ajwx("user.checkInfo", "{\"modified\":" + user.getLong("modified") + "}", T)).isNull(1));
        String cached = new String(java.nio.file.Files.readAllBytes(info().getUserCacheDir(info().getUid(), "info.json").toPath()), "UTF-8");
        assertEquals("林海棠", new JSONObject(cached).getString("nickname"));
    }

    /** A weak password changed after the login asks for it; the register page registers a number */
    @Test
    public void safePasswordAndRegisterPage() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        // a release build (its debug log off) asks a user with a weak password for a safe one
        boolean release = com.elleno.util.Logger.IGNORE_DEBUG_LOG;
        com.elleno.util.Logger.IGNORE_DEBUG_LOG = true;
        try {
            assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"13800000013\"}", T));
            assertEquals("[0]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"13800000013\",\"pswd\":\"abc12345\",\"authCode\":\""
                    + PagesEndpoints.AUTH_CODES.get("13800000013") + "\"}", T));
            assertEquals("[-5]", l.ajwx("user.login", "{\"account\":\"13800000013\",\"pwd\":\"abc12345\"}", T));
            assertEquals("[0]", l.ajwx("user.setSafePwd", "{\"newPswd\":\"Abc#12345\"}", T));
        } finally {
            com.elleno.util.Logger.IGNORE_DEBUG_LOG = release;
        }
        assertEquals("[1]", l.ajwx("user.login", "{\"account\":\"13800000013\",\"pwd\":\"abc12345\"}", T));
        login(l, "13800000013");

        // the register page: the code the SMS brings, a safe password (the strength bar follows
        // it), the terms agreed; the new account is logged in
        Started.open(l, home, "AuxiRegisterPage", "{}");
        assertTrue(l.until(() -> l.byId("btn_register") != null, T));
        l.type("et_phone", "13800000014");
        assertTrue(l.click("tv_auth_code"));
        assertTrue(l.until(() -> PagesEndpoints.AUTH_CODES.containsKey("13800000014"), T));
        l.type("et_auth_code", PagesEndpoints.AUTH_CODES.get("13800000014"));
        l.type("et_password", "Xyz#98765");
        l.click("tv_check");
        l.click("btn_register");
        assertTrue(l.until(() -> "13800000014".equals(l.server.store.users.get(info().getUid()).optString("mobile")), T));
    }

    /** the system's media store (its Downloads), which the crop writes through; this host has none */
    public static class Media extends android.content.ContentProvider {
        final java.util.List<String> names = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            names.add(values.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
            return android.content.ContentUris.withAppendedId(uri, names.size());
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            if (names.contains(args[0])) c.addRow(new Object[]{names.lastIndexOf(args[0]) + 1});
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new java.io.File(getContext().getCacheDir(), "media-" + android.content.ContentUris.parseId(uri)),
                    android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            names.set((int) android.content.ContentUris.parseId(uri) - 1, null);
            return 1;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The numbers page lists the user's number; a picture picked and cropped becomes the avatar */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void numbersPageAndAvatar() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);
        Launcher l = boot();
        android.app.Activity home = l.main;
        Started.loggedIn(l, "13800000015");
        String uid = info().getUid();
        Started.open(l, home, "AuxiAccountReadPage", "{}");
        assertTrue(l.until(() -> Started.texts(l, "tv_acc").equals(java.util.Arrays.asList("13800000015")), T));

        // from the user page (in CropActivity): the gallery's picture, then the system's crop of it
        l.main = home;
        l.ajwx("open", "{\"url\":\"mine.html\",\"intent\":\"CropActivity\"}", 3000);
        org.robolectric.Shadows.shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        l.ajwx("user.setHead", "{\"type\":0}", 1000);
        ContactJobsTest.pick(l, ContactJobsTest.image("photo.png", uid));
        android.content.Intent crop = org.robolectric.Shadows.shadowOf(l.main).getNextStartedActivityForResult().intent;
        android.content.ContentResolver resolver = Launcher.app().getContentResolver();
        int size = crop.getIntExtra("outputX", 0);
        android.graphics.Bitmap cropped = android.graphics.Bitmap.createScaledBitmap(
                android.graphics.BitmapFactory.decodeStream(resolver.openInputStream(crop.getData())), size, size, true);
        try (java.io.OutputStream out = resolver.openOutputStream(crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            cropped.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.Shadows.shadowOf(l.main).receiveResult(crop, android.app.Activity.RESULT_OK, new Intent());
        // uploaded, then read back from where the app reads avatars: the page gets the new one
        assertTrue(l.until(() -> l.callbacks.stream().anyMatch(c -> c.contains("[0,")), T));
        String avatar = new JSONArray(l.callbacks.get(l.callbacks.size() - 1).replaceFirst("^'[^']*',", "")).getString(1);
        assertEquals(uid, ContactJobsTest.decode(android.graphics.BitmapFactory.decodeFile(
                avatar.substring(com.elleno.view.WebScaledView.SECURITY_PROTOCOL.length()))));
    }

    /** The devices page names this device as it registered; a login on a second device shows on it */
    @Test
    public void devicesPage() throws Exception {
        Launcher l = Started.atServers(boot());
        android.app.Activity home = l.main;
        registerAndLogin(l, "13800000016");
        try {
            l.ajwx("user.verify", "{}", T);
            assertTrue(l.until(com.elleno.mqtt.MqttUtil::isConnected, T));
            Started.open(l, home, "AuxiMultiDevicesPage", "{}");
            String model = android.os.Build.MODEL;
            assertTrue(l.until(() -> l.tree().contains("\"您已在 " + model + " 设备登录\"")
                    && l.tree().contains("\"退出 " + android.os.Build.BRAND + " " + model + " \""), T));

            // the user's second device registers and logs in by SMS code, as its app does: told
            // (system 111), the page asks for the devices again and shows it, and the home page is
            // asked for its indicator
            final int asked = java.util.Collections.frequency(l.server.log, "GET notice.listDevice");
            String aid = new JSONObject(post(l, "device?app=ydyj", "{\"did\":\"did-pad-16\",\"brand\":\"Pad\",\"model\":\"P2\"}")).getString("aid");
            post(l, "user.authcode?address=13800000016", null);
            post(l, "token?grant_type=sms&user=13800000016&digest=" + PagesEndpoints.AUTH_CODES.get("13800000016") + "&aid=" + aid, null);
            assertTrue(l.until(() -> java.util.Collections.frequency(l.server.log, "GET notice.listDevice") > asked
                    && l.scripts.stream().anyMatch(js -> js.contains("onUpdateAssit()"))
                    && l.tree().contains("\"退出 Pad P2 \""), T));
        } finally {
            com.elleno.mqtt.MqttUtil.release();
        }
    }

    /** a POST to the app server as another device's app sends it (no token); the answer */
    static String post(Launcher l, String path, String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(l.server.baseUrl() + "/api/" + path).openConnection();
        c.setRequestMethod("POST");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** the text the partner-app overlay (OauthHelper) shows */
    static String overlayText() {
        android.widget.PopupWindow w = org.robolectric.Shadows.shadowOf(Launcher.app()).getLatestPopupWindow();
        android.widget.TextView t = w != null ? (android.widget.TextView) w.getContentView().findViewById(3) : null;
        return t != null ? t.getText().toString() : null;
    }

    /** A partner app's deep links bind its account, then log in by code and by single sign-on */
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

    /** A WeChat user with no account registers: its login leads to the register page, which binds a phone */
    @Test
    public void weChatRegistersANewUser() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        String login = "{\"key\":\"AuxiSharePage\",\"intent\":\"wxapi.WXEntryActivity\",\"extra\":{\"port\":{\"type\":1,\"entry\":\"onWeChat\"}}}";
        System.setProperty("stub.wechat.openid", "o-wechat-new");
        try {
            l.ajwx("open", login, 3000);
            // not bound: the page's entry is told to register (8); it opens the register page
            assertTrue(l.until(() -> CoreActivity.CORE_LIST.stream().anyMatch(a -> "onWeChat(8)".equals(a.post_data)), T));
            Started.open(l, home, "AuxiRegisterMobilePage", "{}");
            assertTrue(l.until(() -> l.byId("btn_bind") != null, T));
            l.type("et_phone", "13800000043");
            assertTrue(l.click("tv_auth_code"));
            assertTrue(l.until(() -> PagesEndpoints.AUTH_CODES.containsKey("13800000043"), T));
            l.type("et_auth_code", "123");
            assertTrue(l.click("btn_bind"));
            assertTrue(l.until(() -> Launcher.dialog() != null && l.tree().contains("\"无效的验证码\""), T));
            assertTrue(l.pressDialog(DialogInterface.BUTTON_POSITIVE));
            l.type("et_auth_code", PagesEndpoints.AUTH_CODES.get("13800000043"));
            assertTrue(l.click("btn_bind"));
            assertTrue(l.until(() -> info().getRegStatus() > 0, T));
            String uid = info().getUid();
            JSONObject user = l.server.store.users.get(uid);
            assertEquals("13800000043", user.getString("mobile"));
            assertEquals("o-wechat-new", user.getJSONObject("platforms").getString("wechat"));

            // logged out, WeChat logs the same user in
            l.main = home;
            assertEquals("[0]", l.ajwx("user.logout", "{}", T));
            l.ajwx("open", login, 3000);
            assertTrue(l.until(() -> "微信登录成功".equals(weChatText(l)), T));
            assertEquals(uid, info().getUid());
        } finally {
            System.clearProperty("stub.wechat.openid");
        }
    }

    /** WeChat bound from the bind page, then a login by WeChat; another account cannot bind it */
    @Test
    public void weChatBindAndLogin() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        String uid = registerAndLogin(l, "13800000041");

        // the bind page (its own activity, as the app opens native pages): 跳过 opens 个人信息,
        // 绑定微信 binds
        l.ajwx("open", "{\"key\":\"AuxiWeChatBindPage\",\"intent\":\"AuxiActivity\"}", 3000);
        assertTrue(l.until(() -> l.byId("btn_bind") != null, T));
        final android.app.Activity bindPage = l.main;
        assertTrue(l.click("tv_skip"));
        assertTrue(l.until(() -> l.main != bindPage && l.byId("et_name") != null && l.tree().contains("\"个人信息\""), T));
        l.main = bindPage;
        assertTrue(l.click("btn_bind"));
        assertTrue(l.until(() -> "微信绑定成功".equals(weChatText(l)), T));
        assertEquals("o-wechat-user", l.server.store.users.get(uid).getJSONObject("platforms").getString("wechat"));
        // the result page closes itself; the WeChat entry page is singleTask: opened again while it
        // stays, it gets the new intent instead of a new page
        final android.app.Activity bound = l.main;
        assertTrue(l.until(bound::isFinishing, T));

        // logged out, the login page's WeChat button
        String login = "{\"key\":\"AuxiSharePage\",\"intent\":\"wxapi.WXEntryActivity\",\"extra\":{\"port\":{\"type\":1}}}";
        l.main = home;
        assertEquals("[0]", l.ajwx("user.logout", "{}", T));
        l.ajwx("open", login, 3000);
        assertTrue(l.until(() -> "微信登录成功".equals(weChatText(l)), T));
        assertTrue(info().getRegStatus() > 0);
        assertEquals(uid, info().getUid());
        assertTrue(l.click("share_page_ok"));

        // another account: the same WeChat is taken
        l.main = home;
        assertEquals("[0]", l.ajwx("user.logout", "{}", T));
        registerAndLogin(l, "13800000042");
        l.ajwx("open", login.replace("\"type\":1", "\"type\":0"), 3000);
        assertTrue(l.until(() -> "微信已被绑定".equals(weChatText(l)), T));

        // a payment: the page's entry gets WeChat's result
        l.main = home;
        l.ajwx("open", "{\"key\":\"AuxiSharePage\",\"intent\":\"wxapi.WXPayEntryActivity\",\"extra\":{\"port\":{\"type\":4,"
                + "\"prepayId\":\"wx-prepay-7\",\"entry\":\"onPay\"}}}", 3000);
        assertTrue(l.until(() -> CoreActivity.CORE_LIST.stream().anyMatch(a -> String.valueOf(a.post_data).startsWith("onPay({")), T));
        String paid = CoreActivity.CORE_LIST.stream().filter(a -> String.valueOf(a.post_data).startsWith("onPay(")).findFirst().get().post_data;
        assertEquals("wx-prepay-7", new JSONObject(paid.substring(6, paid.length() - 1)).getString("prepayId"));
    }
}
