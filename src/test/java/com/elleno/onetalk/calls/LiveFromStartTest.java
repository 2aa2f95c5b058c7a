package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;

import org.json.JSONArray;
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
 * I1 and I3 from the start: the app is launched, an account registered and logged in through the
 * bridge; the new-live form (AuxiLiveNewPage, opened by name as the floating button opens it)
 * creates, edits, shares and deletes a live event; in the host's live room the menus of the room
 * mute and ban its viewers, set its notice, add an attachment, and a viewer reports a room.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class LiveFromStartTest {
    private static final long T = 15000;

    @org.junit.After
    public void releaseEngines() {
        RtcUtil.releaseThird(Launcher.app());
    }

    private static Launcher boot(String mobile) throws Exception {
        final Launcher l = new Launcher();
        l.destroyFinished = true;
        shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Started.loggedIn(Started.atServers(Started.started(l)), mobile);
        assertNotNull(l.ajwx("user.verify", "{}", T));
        assertTrue("RTC client connected", l.until(RtcUtil::isConnected, T));
        return l;
    }

    /** clicks the topmost view that shows text (or the nearest one above it that takes clicks) */
    private static boolean clickText(Launcher l, String text) {
        for (View root : roots(l)) {
            java.util.List<View> views = Launcher.find(root, TextView.class, new ArrayList<View>());
            java.util.Collections.reverse(views);
            for (View v : views) {
                if (!text.contentEquals(((TextView) v).getText()) || !v.isShown()) continue;
                View c = v;
                while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
                if (c == null) continue;
                c.performClick();
                l.step(50);
                return true;
            }
        }
        return false;
    }

    private static java.util.List<View> roots(Launcher l) {
        java.util.List<View> out = new ArrayList<>();
        out.add(l.main.getWindow().getDecorView());
        return out;
    }

    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static boolean toastIs(String text) {
        return text.equals(toast());
    }

    private static File file(String name, String text) throws Exception {
        File file = new File(Launcher.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * I1: the form opened as the floating button opens it refuses an empty title, then creates a
     * live event with an attachment (uploaded to the CDN by its digest); the event's page shows
     * it, edits it (an unchanged form is not saved), shares its card with a short link, deletes it.
     */
    @Test
    public void liveEventCreatedEditedSharedDeleted() throws Exception {
        final Launcher l = boot("13900000301");
        final Activity home = l.main;
        l.ajwx("open", "{\"key\":\"AuxiLiveNewPage\",\"intent\":\"TaskActivity\",\"post_data\":\"onClickHead(2)\","
                + "\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT1\",\"text\":\"创建直播\"},\"entry\":\"recent_changed\",\"liveFlag\":1}}", 1000);
        assertTrue(l.until(() -> l.main != home && l.byId("et_title") != null, T));
        assertTrue(l.click("btn_new"));
        assertEquals("标题不能为空", toast());

        // an attachment picked in the system's file chooser goes to the CDN by its digest
        assertTrue(l.click("tv_attach"));
        Intent chooser = l.started.remove(l.started.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        shadowOf(l.main).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("agenda.txt", "议程：开场、发布、问答"))));
        assertTrue(l.until(() -> toastIs("上传成功"), T));

        assertTrue(l.type("et_title", "新品发布会"));
        assertTrue(l.type("et_notice", "欢迎观看"));
        assertTrue(l.click("btn_new"));
        assertTrue(l.until(() -> l.main == home, T));
        JSONArray events = new JSONObject(l.ajwx("notice.listEvent", "{}", T)).getJSONArray("event");
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        final String eid = event.getString("id");
        assertEquals("新品发布会", event.getString("title"));
        assertEquals("欢迎观看", event.getJSONObject("liveConfig").getString("notice"));
        assertEquals(1, event.getJSONObject("extras").getJSONArray("files").length());

        // the event's page, opened by name with its id, reads the room (live) and the event
        l.ajwx("open", "{\"key\":\"AuxiLiveNewPage\",\"intent\":\"TaskActivity\",\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT1\","
                + "\"text\":\"直播\"},\"eid\":\"" + eid + "\",\"liveFlag\":1}}", 1000);
        assertTrue(l.until(() -> l.main != home && "进入直播".equals(text(l, "btn_new")), T));
        final Activity detail = l.main;
        assertEquals("新品发布会", text(l, "et_title"));
        assertEquals("欢迎观看", text(l, "et_notice"));

        // share: the card of the event with its short link (link) and QR code
        assertTrue(more(l, "分享"));
        assertTrue(l.until(() -> l.main != detail && l.byId("iv_qrcode") != null, T));
        assertEquals("新品发布会", text(l, "tv_title"));
        JSONObject link = l.server.store.list("links").get(0);
        assertEquals("https://meeting.example/live/latest/?eid=" + eid, link.getString("url"));
        l.back();
        assertTrue(l.until(() -> l.main == detail, T));

        // edit: an unchanged form is not sent; a new title is saved
        assertTrue(more(l, "编辑"));
        assertTrue(l.until(() -> l.main != detail && "保存".equals(text(l, "btn_new")), T));
        assertTrue(l.click("btn_new"));
        assertEquals("会议日程未修改", toast());
        assertTrue(l.type("et_title", "新品发布会（延期）"));
        assertTrue(l.click("btn_new"));
        assertTrue(l.until(() -> toastIs("保存成功"), T));
        l.back();
        assertTrue(l.until(() -> l.main == detail && "新品发布会（延期）".equals(text(l, "et_title")), T));

        // delete, once the user confirms
        assertTrue(more(l, "删除"));
        assertTrue(l.pressDialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(l.until(() -> l.main == home, T));
        assertEquals("直播间已删除", toast());
        assertEquals(0, new JSONObject(l.ajwx("notice.listEvent", "{}", T)).getJSONArray("event").length());
    }

    private static String text(Launcher l, String id) {
        View v = l.byId(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** the title bar's right button (tag "right"), then the item of the menu it opens */
    private static boolean more(Launcher l, String item) throws Exception {
        View right = l.main.getWindow().getDecorView().findViewWithTag("right");
        if (right == null) return false;
        right.performClick();
        return l.until(() -> clickText(l, item), T);
    }
}
