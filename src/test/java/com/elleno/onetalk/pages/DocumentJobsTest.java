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

/** G1 and G3 from the start: the drive browsed and a file downloaded; a document previewed, as FixUtil.openDocument opens the office page by name. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class DocumentJobsTest {
    private static final long T = Started.T;

    private static void openDocument(Launcher l, String path, boolean print) throws Exception {
        l.ajwx("open", "{\"url\":\"auxi://x5.AuxiOfficePage\",\"intent\":\"AuxiActivity\",\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT1\","
                + "\"text\":\"预案\"},\"path\":\"" + path + "\",\"print\":" + print + "}}", 1000);
    }

    /**
     * G3: a document the app holds opens in the system's viewer, the page naming where it is
     * kept, or goes to the system's printing; one the server does not have ends in the download
     * failure
     */
    @Test
    public void documentPreview() throws Exception {
        final Launcher l = Started.started();
        final Activity home = l.main;
        File pdf = new File(CdnUploadTask.getCachePath(Launcher.app(), "plan.pdf"));
        pdf.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        }
        openDocument(l, pdf.getAbsolutePath(), false);
        assertTrue(l.until(() -> l.tree().contains("文档保存路径"), 5000));
        assertTrue(l.tree().contains("\"预案\""));
        Intent view = l.started.get(l.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString().endsWith("/plan.pdf"));

        // to print, the PDF goes to the system's print manager (PrintPdfAdapter), not to a viewer
        l.main = home;
        int asked = l.started.size();
        openDocument(l, pdf.getAbsolutePath(), true);
        assertTrue(l.until(() -> l.main != home && l.tree().contains("文档保存路径"), 5000));
        assertEquals(asked, l.started.size());

        l.main = home;
        openDocument(l, l.server.baseUrl() + "/api/cdn.file/missing.pdf", false);
        assertTrue(l.until(() -> l.tree().contains("文档下载失败"), 10000));
    }

    /**
     * G1: the drive's root opened from the entry page lists a folder and a file uploaded through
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
        l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":0,\"title\":\"报告\"}", T);
        JSONObject pdf = new JSONObject(l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":1,\"title\":\"预案.pdf\",\"path\":\""
                + plan.getAbsolutePath() + "\"}", T));
        l.ajwx("open", "{\"url\":\"auxi://AuxiCloudEntryPage\",\"intent\":\"AuxiActivity\"}", 1000);
        assertTrue(l.until(() -> l.byId("rv_entry") != null, 10000));
        final Activity entry = l.main;
        assertTrue(l.until(() -> AppsJobsTest.clickRow(l, "我的文件"), 10000));
        assertTrue(l.until(() -> l.tree().contains("\"报告\"") && l.tree().contains("\"预案.pdf\""), 10000));
        int asked = l.started.size();
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            View row = v;
            while ("预案.pdf".contentEquals(((TextView) v).getText()) && row.getId() != R.id.content) row = (View) row.getParent();
            if (row != v) assertTrue(row.performClick());
        }
        assertTrue(l.until(() -> l.started.size() > asked, T));
        Intent view = l.started.get(l.started.size() - 1);
        assertEquals("application/pdf", view.getType());
        // the viewer reads the downloaded copy through the app's file provider
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith(new File(CdnUploadTask.getCachePath(Launcher.app(), pdf.getString("url"))).getName()));
        try (java.io.InputStream in = Launcher.app().getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4 plan", new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }

        // G2: shared from its menu's 分享 panel for 7 days with an auth code, which the panel shows
        JSONObject share = share(l, pdf.getString("id"), "rbtn_expire_7", true);
        assertEquals(7 * 86400000L, share.getLong("expired") - share.getLong("created"));
        assertEquals(View.VISIBLE, l.byId("fl_auth_code").getVisibility());
        assertEquals(share.getString("authCode"), ((TextView) l.byId("tv_auth_code")).getText().toString());
        assertTrue(l.click("btn_cancel"));
        assertTrue(l.until(() -> l.byId("rg_expired") == null, T));
        // and from the documents' category list for 14 days without one
        l.main = entry;
        assertTrue(AppsJobsTest.clickRow(l, "文档"));
        assertTrue(l.until(() -> l.main != entry && l.tree().contains("\"预案.pdf\""), 10000));
        share = share(l, pdf.getString("id"), "rbtn_expire_14", false);
        assertEquals(14 * 86400000L, share.getLong("expired") - share.getLong("created"));
        assertFalse(share.has("authCode"));
        assertEquals(View.GONE, l.byId("fl_auth_code").getVisibility());
    }

    /** the user shares the drive's 预案.pdf from its row's menu (分享): picks the expiry, the auth code or not, 确定; the share the server keeps */
    private static JSONObject share(Launcher l, String id, String expiry, boolean authCode) throws Exception {
        View more = null;
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            for (View row = v; more == null && "预案.pdf".contentEquals(((TextView) v).getText()); row = (View) row.getParent()) {
                more = row.findViewById(R.id.iv_more);
            }
        }
        assertTrue(more.performClick());
        assertTrue(l.menu("分享"));
        assertTrue(l.until(() -> l.byId("rg_expired") != null, T));
        ShadowToast.reset();
        l.click(expiry);
        if (authCode) assertTrue(l.click("iv_private"));
        assertTrue(l.click("btn_ok"));
        assertTrue(l.until(() -> "已分享到云盘".equals(ShadowToast.getTextOfLatestToast()), T));
        assertEquals(View.VISIBLE, l.byId("btn_share").getVisibility());
        for (JSONObject s : l.server.store.list("shares")) if (id.equals(s.optString("entryId"))) return s;
        throw new AssertionError("no share of " + id);
    }
}
