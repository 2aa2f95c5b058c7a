package com.elleno.onetalk.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.calls.InCallToolsFromStartTest;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.view.WebScaledView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * From the start: the light apps and developer accounts the server lists, an app
 * opened with its SSO ticket in the H5 container (AuxiThirdView), and that container's native
 * services called by the app page's own script.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class AppsJobsTest {
    private static final long T = Started.T;

    /** the url the H5 container of the main activity loads, or null */
    static String thirdUrl(Launcher l) {
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), WebView.class, new ArrayList<View>())) {
            if (v.getClass().getSimpleName().equals("AuxiThirdView")) return ((WebScaledView) v).getHomeUrl();
        }
        return null;
    }

    /**
     * Apps and developer accounts listed; an unknown app id gets nothing; an app opened with
     * its ticket; the developer-app page lists the first account's apps and opens one
     */
    @Test
    public void lightAppsDevAccountsAndTickets() throws Exception {
        final Launcher l = Started.loggedIn("13712340001");
        Activity home = l.main;
        String base = l.server.baseUrl();
        List<JSONObject> apps = l.server.store.list("apps");
        apps.add(new JSONObject().put("id", "la-1").put("title", "值班表").put("accountId", "dev-1")
                .put("url", base + "/lite/duty.html?uid={uid}"));
        apps.add(new JSONObject().put("id", "la-2").put("title", "台账").put("accountId", "dev-1")
                .put("url", base + "/lite/ledger.html?ticket={ticket}"));
        apps.add(new JSONObject().put("id", "la-3").put("title", "演练").put("accountId", "dev-2")
                .put("url", base + "/lite/drill.html"));
        l.server.store.list("devAccounts").add(new JSONObject().put("id", "dev-1").put("title", "应急开发"));
        l.server.store.list("devAccounts").add(new JSONObject().put("id", "dev-2").put("title", "测试开发"));

        assertEquals(3, new JSONObject(l.ajwx("notice.apps", "{}", T)).getJSONArray("app").length());
        assertEquals(2, new JSONArray(l.ajwx("notice.listDevAccounts", "{\"reload\":true}", T)).length());
        assertEquals(2, new JSONObject(l.ajwx("notice.listDevApps", "{\"accountId\":\"dev-1\"}", T)).getJSONArray("app").length());
        assertEquals("台账", new JSONObject(l.ajwx("notice.miniapp", "{\"id\":\"la-2\"}", T)).getString("title"));
        // an app id the server does not know gets nothing
        assertEquals("null", l.ajwx("notice.miniapp", "{\"id\":\"la-9\"}", T));

        l.ajwx("notice.ticket", "{\"id\":\"la-2\",\"open\":true,\"title\":\"台账\",\"url\":\"" + base + "/lite/ledger.html?ticket={ticket}\"}", 2000);
        // the app opens in the H5 container with the ticket the server gave for it
        assertTrue(l.until(() -> thirdUrl(l) != null, 10000));
        List<JSONObject> tickets = l.server.store.list("tickets");
        assertEquals(base + "/lite/ledger.html?ticket=" + tickets.get(tickets.size() - 1).getString("ticket"), thirdUrl(l));

        // the developer accounts' page, opened as the app link "app:dev-app-list" asks, lists the
        // first account's apps; a click on one opens it with the user filled in
        l.main = home;
        l.ajwx("notice.open", "{\"url\":\"app:dev-app-list\",\"title\":\"内测小程序\"}", 2000);
        assertTrue(l.until(() -> l.tree().contains("\"值班表\"") && l.tree().contains("\"台账\""), 10000));
        assertTrue(clickRow(l, "值班表"));
        assertTrue(l.until(() -> thirdUrl(l) != null, 10000));
        String uid = uid();
        assertEquals(base + "/lite/duty.html?uid=" + uid, thirdUrl(l));

        // the title bar's search button opens the search over the listed apps
        l.main = home;
        l.ajwx("notice.open", "{\"url\":\"app:dev-app-list\",\"title\":\"内测小程序\"}", 2000);
        assertTrue(l.until(() -> l.tree().contains("\"值班表\""), 10000));
        final Activity devApps = l.main;
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> l.main != devApps && l.byId("search_edit") != null, 10000));
        assertTrue(l.type("search_edit", "值班"));
        assertTrue(l.until(() -> l.tree().contains("\"值班表\"") && !l.tree().contains("\"台账\""), 10000));
    }

    /** the logged-in user's uid */
    static String uid() {
        return Launcher.app().getSharedPreferences(Launcher.app().getString(R.string.file_main_prefs), 0).getString("uid", null);
    }

    /**
     * The user's messages come from the server into the notice store and are read (the badge
     * the server keeps follows), notice settings are kept, a news entry opens in its editor and
     * its changes are saved
     */
    @Test
    public void noticesBadgeSettingsAndNewsEditor() throws Exception {
        final Launcher l = Started.loggedIn("13712340005");
        l.ajwx("user.verify", "{}", T);
        JSONObject user = l.server.store.users.get(uid());
        for (String t : new String[]{"防汛通知", "演练通知"}) {
            l.server.store.list("messages").add(new JSONObject().put("uid", uid()).put("id", "m-" + t).put("mtype", 200)
                    .put("title", t).put("content", t).put("created", System.currentTimeMillis() + t.length()));
        }
        assertEquals(1, new JSONArray(l.ajwx("notice.list", "{\"type\":\"*\"}", T)).length());
        assertEquals("[2]", l.ajwx("notice.list", "{}", T));
        assertEquals(2, user.getInt("badge"));
        JSONArray read = new JSONArray(l.ajwx("notice.list", "{\"type\":\"1\",\"count\":\"10\"}", T));
        assertEquals(2, read.length());
        assertEquals("[0]", l.ajwx("notice.list", "{}", T));
        assertEquals("5", l.ajwx("notice.syncBadge", "{\"badge\":5}", T));
        assertEquals(5, user.getInt("badge"));
        assertEquals("[0]", l.ajwx("notice.config", "{\"mtype\":200,\"pushFlag\":2}", T));
        assertEquals(2, new JSONArray(l.ajwx("notice.config", "null", T)).getJSONObject(0).getInt("pushFlag"));

        JSONObject news = new JSONObject().put("id", "n-1").put("doctype", "news").put("title", "汛情通报")
                .put("created", "2026-12-01T08:30:00Z").put("props", new JSONObject().put("summary", "江北水位"));
        l.server.store.list("notices").add(news);
        l.ajwx("open", "{\"url\":\"auxi://AuxiEditNewsPage\",\"intent\":\"AuxiActivity\",\"extra\":{\"id\":\"n-1\","
                + "\"head\":{\"key\":\"AuxiTitleBarT2\",\"text\":\"编辑新闻\",\"entry\":\"save\"}}}", 1000);
        assertTrue(l.until(() -> l.tree().contains("\"2026-12-01 08:30:00\"") && l.tree().contains("\"江北水位\""), 10000));
        assertTrue(l.type("et_title", "汛情通报（更正）"));
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> "汛情通报（更正）".equals(news.getString("title")), 10000));
        assertEquals("江北水位", news.getJSONObject("props").getString("summary"));
    }

    /**
     * A native page opened by name as the web pages do (bridge "open" with "auxi://Name" and the
     * activity): the light-app panel (AuxiLiteAppPage) shows its title and loads the app's link
     * in the H5 container; its close button ends it.
     */
    @Test
    public void aNativePageOpensByName() throws Exception {
        final Launcher l = Started.loggedIn("13712340002");
        String link = l.server.baseUrl() + "/lite/board.html";
        l.ajwx("open", "{\"url\":\"auxi://AuxiLiteAppPage\",\"intent\":\"TaskActivity\",\"extra\":{\"text\":\"白板\",\"link\":\""
                + link + "\",\"useTitle\":true}}", 2000);
        assertTrue(l.until(() -> link.equals(thirdUrl(l)), 10000));
        assertTrue(l.tree().contains("\"白板\""));
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            if ("关闭".contentEquals(((TextView) v).getText())) v.performClick();
        }
        assertTrue(l.main.isFinishing());
    }

    /**
     * E3: an app page in the H5 container listens to a chat and uploads a file the user picks in
     * the system's chooser (the file goes to the CDN, the page gets its id); the main page, no
     * container, gets nothing for the same call; the picture sheet of its image input cancelled
     */
    @Test
    public void h5ContainerServices() throws Exception {
        final Launcher l = Started.loggedIn("13712340003");
        // the user has let the app read files
        shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("null", l.ajwx("setting.uploadFile", "{}", T));

        Started.openApp(l, l.server.baseUrl() + "/lite/report.html");
        assertEquals("[1]", l.ajwx("setting.addChatListener", "{\"chatId\":\"c-1\",\"entry\":\"onChat\"}", T));
        assertEquals("[1]", l.ajwx("setting.removeChatListener", "{\"chatId\":\"c-1\"}", T));

        File file = new File(Launcher.app().getCacheDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("巡查记录".getBytes("UTF-8"));
        }
        final Activity task = l.main;
        String cb = "cb" + (l.callbacks.size() + 1);
        l.ajwx("setting.uploadFile", "{}", 1000);
        Intent chooser = l.started.get(l.started.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(task).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(l.until(() -> l.callbacks.get(l.callbacks.size() - 1).startsWith("'" + cb + "',"), T));
        String last = l.callbacks.get(l.callbacks.size() - 1);
        JSONObject cdn = new JSONObject(last.substring(cb.length() + 3));
        assertEquals(12, cdn.getInt("size"));
        assertTrue(cdn.getString("url").endsWith(cdn.getString("cid") + ".txt"));
        assertTrue(l.server.log.contains("POST cdn"));

        // the page's image input (the web engine asks the container): the picture sheet offers
        // 相册 and 拍照; 取消 closes it and the input gets no file
        WebView app = null;
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), WebView.class, new ArrayList<View>())) {
            if (v.getClass().getSimpleName().equals("AuxiThirdView")) app = (WebView) v;
        }
        final Object[] chosen = {"none"};
        shadowOf(app).getWebChromeClient().onShowFileChooser(app, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        assertTrue(l.until(() -> l.byId("menu_cancel") != null && l.tree().contains("\"拍照\""), T));
        assertTrue(l.click("menu_cancel"));
        assertTrue(l.until(() -> l.byId("menu_cancel") == null && chosen[0] == null, T));
    }

    /**
     * An app page asks for a screen capture; the user allows it in the system's consent, the
     * capture service runs and the system mirrors the screen: the page gets the picture (a PNG of
     * the capture frame)
     */
    @Test
    @Config(shadows = ScreenMirror.class)
    public void screenCapturedForAnAppPage() throws Exception {
        final Launcher l = Started.loggedIn("13712340006");
        Started.openApp(l, l.server.baseUrl() + "/lite/report.html");
        String cb = "cb" + (l.callbacks.size() + 1);
        l.ajwx("setting.captureScreen", "{\"delay\":0}", 1000);
        shadowOf(l.main).receiveResult(l.started.get(l.started.size() - 1), Activity.RESULT_OK, InCallToolsFromStartTest.projectionConsent());
        l.step(50);
        assertTrue(InCallToolsFromStartTest.runCaptureService() != null);
        InCallToolsFromStartTest.resumeVirtualDisplays();
        ScreenMirror.show(l.main.getWindow().getDecorView());
        final String[] answers = {null};
        assertTrue(l.until(() -> {
            for (String c : l.callbacks) if (answers[0] == null && c.startsWith("'" + cb + "',")) answers[0] = c;
            return answers[0] != null;
        }, T));
        String answer = answers[0];
        assertTrue(answer, answer.endsWith(",\"mime\":'image/png'}"));
        String[] values = answer.substring(answer.indexOf("([") + 2, answer.indexOf("])")).split(", ");
        byte[] png = new byte[values.length];
        for (int i = 0; i < png.length; i++) png[i] = Byte.parseByte(values[i]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        assertEquals(720, bounds.outWidth);
        assertEquals(1280, bounds.outHeight);
    }

    /** clicks the list row that shows text */
    static boolean clickRow(Launcher l, String text) {
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), RecyclerView.class, new ArrayList<View>())) {
            RecyclerView rv = (RecyclerView) v;
            for (int i = 0; i < rv.getChildCount(); i++) {
                for (View t : Launcher.find(rv.getChildAt(i), TextView.class, new ArrayList<View>())) {
                    if (text.contentEquals(((TextView) t).getText())) {
                        rv.getChildAt(i).performClick();
                        l.step(50);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The merged events-and-apps call asked with no data gives the apps; the light-app panel
     * opened with a title longer than 15 characters shows it beside its close button
     */
    @Test
    public void workingAppsAndALongLightAppTitle() throws Exception {
        final Launcher l = Started.loggedIn("13712340571");
        JSONObject working = new JSONObject(l.ajwx("notice.working", null, T));
        assertEquals(new JSONObject(l.ajwx("notice.apps", "{}", T)).getJSONArray("app").toString(),
                working.getJSONObject("apps").getJSONArray("app").toString());

        String link = l.server.baseUrl() + "/lite/board.html";
        String title = "应急管理局防汛抗旱指挥部值班白板";
        l.ajwx("open", "{\"url\":\"auxi://AuxiLiteAppPage\",\"intent\":\"TaskActivity\",\"extra\":{\"text\":\""
                + title + "\",\"link\":\"" + link + "\",\"useTitle\":true}}", 2000);
        assertTrue(l.until(() -> link.equals(thirdUrl(l)), 10000));
        assertTrue(l.tree().contains("\"" + title + "\""));
    }

    /** the app link "app:audit" with no query opens nothing and answers the page */
    @Test
    public void anAuditLinkWithoutQueryOpensNothing() throws Exception {
        final Launcher l = Started.started();
        Activity home = l.main;
        assertEquals("[1]", l.ajwx("notice.open", "{\"url\":\"app:audit\"}", T));
        assertTrue(l.main == home);
    }

    /**
     * E3: an app page in the H5 container asks for the location: the user is asked first; 取消
     * refuses it, 允许 grants it
     */
    @Test
    public void h5ContainerAsksBeforeLocation() throws Exception {
        final Launcher l = Started.loggedIn("13712340008");
        Started.openApp(l, l.server.baseUrl() + "/lite/report.html");
        WebView app = null;
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), WebView.class, new ArrayList<View>())) {
            if (v.getClass().getSimpleName().equals("AuxiThirdView")) app = (WebView) v;
        }
        final List<String> answers = new ArrayList<>();
        final String origin = l.server.baseUrl() + "/";
        shadowOf(app).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow));
        l.step(50);
        assertTrue(answers.toString(), answers.isEmpty());
        assertTrue(l.pressDialog(android.content.DialogInterface.BUTTON_NEGATIVE));
        assertEquals("[" + origin + " false]", answers.toString());
        shadowOf(app).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow));
        l.step(50);
        assertTrue(l.pressDialog(android.content.DialogInterface.BUTTON_POSITIVE));
        assertEquals("[" + origin + " false, " + origin + " true]", answers.toString());
    }

    /**
     * An app page in the H5 container asks for the camera: nothing is granted before the user
     * answers the dialog naming the page; 取消 denies it
     */
    @Test
    public void h5ContainerAsksBeforeCamera() throws Exception {
        final Launcher l = Started.started();
        Started.openApp(l, l.server.baseUrl() + "/lite/report.html");
        WebView app = null;
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), WebView.class, new ArrayList<View>())) {
            if (v.getClass().getSimpleName().equals("AuxiThirdView")) app = (WebView) v;
        }
        final List<String> answers = new ArrayList<>();
        final Uri origin = Uri.parse(l.server.baseUrl() + "/");
        shadowOf(app).getWebChromeClient().onPermissionRequest(new android.webkit.PermissionRequest() {
            @Override public Uri getOrigin() { return origin; }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add("grant " + java.util.Arrays.toString(resources)); }
            @Override public void deny() { answers.add("deny"); }
        });
        l.step(50);
        assertTrue(answers.toString(), answers.isEmpty());
        assertTrue(l.tree().contains("\"" + origin + "\""));
        assertTrue(l.pressDialog(android.content.DialogInterface.BUTTON_NEGATIVE));
        assertEquals("[deny]", answers.toString());
    }
}
