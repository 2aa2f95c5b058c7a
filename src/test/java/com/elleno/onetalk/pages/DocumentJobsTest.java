/*
 * Runs document, drive and news-bar jobs from a started Launcher. Native pages are opened by name
 * through the bridge's open call, and their views are found by id or by text. Results are checked
 * in the intents the app asked to start, in the page tree, and in the stub server's store. The
 * preview and drive tests start from files written to the cache or uploaded through
 * storage.create, while share works a row's menu and then reads the new share back from the
 * server. Before opening another page, a test sets l.main back to the activity it saved.
 */
package com.elleno.onetalk.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * From the start: the drive browsed and a file downloaded; a document previewed, as FixUtil.openDocument opens the office page by name;
 * a news entry's foot bar, whose 管理 a unit admin gets.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class DocumentJobsTest {
    /**
     * Shared wait limit from Started.
     */
    private static final long T = Started.T;

    /**
     * Builds the open request for the office page. The head gives a title bar reading 预案, path is
     * a local file or a server URL, and print chooses printing over viewing.
     */
    private static void openDocument(Launcher l, String path, boolean print) throws Exception {
        l.ajwx("open", "{\"url\":\"auxi://x5.AuxiOfficePage\",\"intent\":\"AuxiActivity\",\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT1\","
                + "\"text\":\"预案\"},\"path\":\"" + path + "\",\"print\":" + print + "}}", 1000);
    }

    /**
     * A document the app holds opens in the system's viewer, the page naming where it is
     * kept, or goes to the system's printing; one the server does not have ends in the download
     * failure
     */
    @Test
    public void documentPreview() throws Exception {
        final Launcher l = Started.started();
        final Activity home = l.main;
        // The file is written where CdnUploadTask keeps cached downloads, so the page finds it
        // locally without downloading.
        File pdf = new File(CdnUploadTask.getCachePath(Launcher.app(), "plan.pdf"));
        pdf.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // Only a minimal PDF header and end marker are written; the viewer is asked for but
            // never run here.
            out.write("%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        }
        openDocument(l, pdf.getAbsolutePath(), false);
        assertTrue(l.until(() -> l.tree().contains("文档保存路径"), 5000));
        assertTrue(l.tree().contains("\"预案\""));
        // The last intent started is the viewer request, with its type and data taken from the
        // local file.
        Intent view = l.started.get(l.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString().endsWith("/plan.pdf"));

        // to print, the PDF goes to the system's print manager (PrintPdfAdapter), not to a viewer
        l.main = home;
        // The count of started intents before printing. Printing must not add one, since the PDF
        // goes to the print manager and not to another activity.
        int asked = l.started.size();
        openDocument(l, pdf.getAbsolutePath(), true);
        assertTrue(l.until(() -> l.main != home && l.tree().contains("文档保存路径"), 5000));
        assertEquals(asked, l.started.size());

        l.main = home;
        // The stub has no such file, so the page's download fails and it shows the failure text.
        openDocument(l, l.server.baseUrl() + "/api/cdn.file/missing.pdf", false);
        assertTrue(l.until(() -> l.tree().contains("文档下载失败"), 10000));
    }

    /**
     * The drive's root opened from the entry page lists a folder and a file uploaded through
     * the bridge; the file, not on the phone, is downloaded from the drive and opened in the
     * system's viewer
     */
    @Test
    public void driveBrowsedAndFileDownloaded() throws Exception {
        final Launcher l = Started.loggedIn("13712340021");
        File plan = new File(Launcher.app().getCacheDir(), "预案.pdf");
        try (FileOutputStream out = new FileOutputStream(plan)) {
            out.write("%PDF-1.4 plan".getBytes("UTF-8"));
        }
        // Creates a folder 报告 and a file 预案.pdf in the drive's root (empty parentId); the file's
        // reply gives the id and url used later.
        l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":0,\"title\":\"报告\"}", T);
        JSONObject pdf = new JSONObject(l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":1,\"title\":\"预案.pdf\",\"path\":\""
                + plan.getAbsolutePath() + "\"}", T));
        l.ajwx("open", "{\"url\":\"auxi://AuxiCloudEntryPage\",\"intent\":\"AuxiActivity\"}", 1000);
        // rv_entry showing means the entry page has loaded.
        assertTrue(l.until(() -> l.byId("rv_entry") != null, 10000));
        // The entry activity is kept so the test can come back to it for the category list.
        final Activity entry = l.main;
        assertTrue(l.until(() -> AppsJobsTest.clickRow(l, "我的文件"), 10000));
        assertTrue(l.until(() -> l.tree().contains("\"报告\"") && l.tree().contains("\"预案.pdf\""), 10000));
        int asked = l.started.size();
        // Each TextView reading 预案.pdf is walked up to the nearest ancestor carrying the app's
        // R.id.content id, and that view is clicked. Any other view leaves row equal to v and is
        // skipped.
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            View row = v;
            while ("预案.pdf".contentEquals(((TextView) v).getText()) && row.getId() != R.id.content) row = (View) row.getParent();
            if (row != v) assertTrue(row.performClick());
        }
        // The file is not on the phone, so the viewer intent only comes after its download
        // finishes.
        assertTrue(l.until(() -> l.started.size() > asked, T));
        Intent view = l.started.get(l.started.size() - 1);
        assertEquals("application/pdf", view.getType());
        // the viewer reads the downloaded copy through the app's file provider
        assertEquals("content", view.getData().getScheme());
        // The content URI's path ends with the cache file name derived from the server url, which
        // shows the copy was saved where CdnUploadTask caches it.
        assertTrue(view.getData().getPath().endsWith(new File(CdnUploadTask.getCachePath(Launcher.app(), pdf.getString("url"))).getName()));
        try (java.io.InputStream in = Launcher.app().getContentResolver().openInputStream(view.getData())) {
            // The bytes read through the provider equal those uploaded.
            assertEquals("%PDF-1.4 plan", new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }

        // shared from its menu's 分享 panel for 7 days with an auth code, which the panel shows
        JSONObject share = share(l, pdf.getString("id"), "rbtn_expire_7", true);
        // Seven days in milliseconds: 7 × 86,400,000 = 604,800,000 between created and expired.
        assertEquals(7 * 86400000L, share.getLong("expired") - share.getLong("created"));
        assertEquals(View.VISIBLE, l.byId("fl_auth_code").getVisibility());
        assertEquals(share.getString("authCode"), ((TextView) l.byId("tv_auth_code")).getText().toString());
        // Cancel closes the share panel; rg_expired disappearing confirms this before the second
        // share.
        assertTrue(l.click("btn_cancel"));
        assertTrue(l.until(() -> l.byId("rg_expired") == null, T));
        // and from the documents' category list for 14 days without one
        l.main = entry;
        assertTrue(AppsJobsTest.clickRow(l, "文档"));
        assertTrue(l.until(() -> l.main != entry && l.tree().contains("\"预案.pdf\""), 10000));
        share = share(l, pdf.getString("id"), "rbtn_expire_14", false);
        assertEquals(14 * 86400000L, share.getLong("expired") - share.getLong("created"));
        // Without the auth code option, the server keeps no authCode and the panel hides its box.
        assertFalse(share.has("authCode"));
        assertEquals(View.GONE, l.byId("fl_auth_code").getVisibility());
    }

    /** the user shares the drive's 预案.pdf from its row's menu (分享): picks the expiry, the auth code or not, 确定; the share the server keeps */
    private static JSONObject share(Launcher l, String id, String expiry, boolean authCode) throws Exception {
        // more stays null until a row's menu button is found; after that the inner loop no longer
        // runs, so the first matching row is the one used.
        View more = null;
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            // Climbs from the matching text, one parent at a time, until some ancestor contains
            // iv_more.
            for (View row = v; more == null && "预案.pdf".contentEquals(((TextView) v).getText()); row = (View) row.getParent()) {
                more = row.findViewById(R.id.iv_more);
            }
        }
        assertTrue(more.performClick());
        assertTrue(l.menu("分享"));
        assertTrue(l.until(() -> l.byId("rg_expired") != null, T));
        // Old toasts are cleared so the wait below sees only the one this share raises.
        ShadowToast.reset();
        l.click(expiry);
        // iv_private is ticked only when an auth code is wanted.
        if (authCode) assertTrue(l.click("iv_private"));
        assertTrue(l.click("btn_ok"));
        assertTrue(l.until(() -> "已分享到云盘".equals(ShadowToast.getTextOfLatestToast()), T));
        assertEquals(View.VISIBLE, l.byId("btn_share").getVisibility());
        // Reads the share back from the stub server's store by its entryId.
        for (JSONObject s : l.server.store.list("shares")) if (id.equals(s.optString("entryId"))) return s;
        throw new AssertionError("no share of " + id);
    }

    /** the TaskActivity holding the news page (news-detail.html with the foot bar), as FixUtil.openNewsPage opens a news id */
    private static Activity openNews(Launcher l, Activity home, String id) throws Exception {
        // Every news page is opened from home, so the wait below can tell the new activity apart.
        l.main = home;
        // foot builds the AuxiFootBarT1 bar, 40 high, whose clicks call the page's onClickFoot;
        // the head gives a title bar reading 正文.
        l.ajwx("open", "{\"url\":\"news-detail.html?id=" + id + "\",\"intent\":\"TaskActivity\",\"extra\":{\"longClickFlag\":0,"
                + "\"quickClass\":\"AuxiNewsView\",\"head\":{\"key\":\"AuxiTitleBarT1\",\"text\":\"正文\"},"
                + "\"foot\":{\"key\":\"AuxiFootBarT1\",\"entry\":\"onClickFoot\",\"height\":40}}}", 1000);
        // foot_bar_t1_btn1 showing means the foot bar has been built.
        assertTrue(l.until(() -> l.main != home && l.byId("foot_bar_t1_btn1") != null, T));
        return l.main;
    }

    /** the view showing text on top, or null */
    private static View text(Launcher l, String text) {
        // Returns the first TextView in find's order whose text matches exactly.
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            if (text.contentEquals(((TextView) v).getText())) return v;
        }
        return null;
    }

    /**
     * a unit's admin sees 管理 on a news entry's foot bar; its 下架 (the page hands the entry to the
     * bar) reaches the server; a plain member of the unit sees no 管理
     */
    @Test
    public void newsBarManagedByUnitAdmin() throws Exception {
        final Launcher l = Started.started();
        final Activity home = l.main;
        // The first account is registered and logged in, and its uid is kept as member; the second
        // account then signs in and stays the current user.
        AccountJobsTest.register(l, "13712340061");
        String member = AccountJobsTest.login(l, "13712340061");
        AccountJobsTest.registerAndLogin(l, "13712340062");
        // The second account creates the unit and adds member to it, so it is the one the test
        // treats as the unit's admin.
        String unit = ContactJobsTest.dep(l, "融媒体中心", null);
        assertEquals("0", l.ajwx("contact.corpAddMember", "{\"orgOrDeptId\":\"" + unit + "\",\"memberUid\":\"" + member + "\"}", T));
        // The news entry is put straight into the server's notices store with status 1; this same
        // object is read later to see the take-down.
        JSONObject news = new JSONObject().put("id", "n-61").put("doctype", "news").put("title", "汛期安全提示").put("status", 1);
        l.server.store.list("notices").add(news);
        assertTrue(l.ajwx("notice.search", "{}", T).contains("n-61"));

        Activity page = openNews(l, home, "n-61");
        assertTrue(l.until(() -> text(l, "管理") != null && l.tappable(text(l, "管理")), T));
        assertTrue(text(l, "管理").performClick());
        // Clicking 管理 makes the bar call the page's onClickFoot with index 0, which l.scripts
        // records.
        assertTrue(l.until(() -> l.scripts.contains("if(window.onClickFoot){onClickFoot(0)}"), T));
        // the page's 下架: it posts the entry to the bar (the base layout's child $b:N), which sends it to the server
        View bar = l.byId("foot_bar_t1_btn1");
        while (!(bar.getParent() instanceof com.elleno.view.BaseLayout)) bar = (View) bar.getParent();
        ((com.elleno.view.WebCorePort) org.robolectric.Shadows.shadowOf(l.mainWebView()).getJavascriptInterface("CoreView"))
                .post("n-61\tnews", "$b:" + ((android.view.ViewGroup) bar.getParent()).indexOfChild(bar) + ".delete");
        // The server sets status to 0 on the same object that was added to the store.
        assertTrue(l.until(() -> news.optInt("status") == 0, T));
        page.finish();
        l.main = home;
        // taken down: the member's list (notice.search) no longer has it
        AccountJobsTest.login(l, "13712340061");
        assertFalse(l.ajwx("notice.search", "{}", T).contains("n-61"));

        // the member, after the admin's logout (user.clear ends the session): no 管理
        l.ajwx("user.clear", "{}", T);
        openNews(l, home, "n-61");
        // Waits until the page has stored perm_news as false in the app's shared values for this
        // user.
        assertTrue(l.until(() -> Boolean.FALSE.equals(com.elleno.app.CoreActivity.getAppShared().get("perm_news")), T));
        // The wait is expected to time out, because 管理 never shows within the 2 seconds.
        assertFalse(l.until(() -> text(l, "管理") != null, 2000));
    }
}
