package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.app.ydyj.wxapi.WXEntryActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.SquareImageView;
import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.CallsEndpoints;
import com.elleno.stub.LiveEndpoints;
import com.elleno.stub.RtcPeerClient;
import com.zhihu.matisse.ui.MatisseActivity;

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
 * From the start: the app is launched, an account registered and logged in through the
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
    public void releaseEngines() throws Exception {
        // the call or meeting ends even when the test failed: the app goes, its pages hang up
        Launcher.closeLast();
        RtcUtil.releaseThird(Launcher.app());
        for (RtcPeerClient host : HOSTS) host.close();
        HOSTS.clear();
    }

    private static Launcher boot(String mobile) throws Exception {
        shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return CallsFromStartTest.boot(mobile);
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
     * The form opened as the floating button opens it refuses an empty title, then creates a
     * live event with an attachment (uploaded to the CDN by its digest); the event's page shows
     * it, shares its card with a short link (the card's sheet copies or sends it), sets an
     * invitee's role, edits it (an unchanged form is not saved), deletes it.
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
        // a member picked in the user picker (select-user-d.html) the form opens; the picker
        // answers its opener (the activity below, $i) with the ids and names picked and closes
        l.server.store.users.put("u-live-g1", new JSONObject().put("uid", "u-live-g1").put("nickname", "来宾甲").put("regStatus", 1));
        final Activity form = l.main;
        assertTrue(l.click("rl_actors"));
        assertTrue(l.until(() -> l.main != form && l.tree().contains("select-user-d.html"), T));
        ((CoreActivity) l.main).getBaseLayout().post("u-live-g1\t来宾甲", "$i.select_user");
        l.back();
        assertTrue(l.until(() -> l.main == form && ((ViewGroup) l.byId("ll_actors")).getChildCount() == 2, T));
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
        // the card's share sheet: 复制 puts the invitation with its short link on the clipboard,
        // 好友 opens the chat picker, 取消 closes the sheet
        final Activity card = l.main;
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> clickText(l, "复制"), T));
        assertTrue(l.until(() -> l.byId("share_list") == null, T));
        ClipboardManager clipboard = (ClipboardManager) Launcher.app().getSystemService(Context.CLIPBOARD_SERVICE);
        String invitation = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(invitation, invitation.contains("直播主题：新品发布会\n"));
        assertTrue(invitation, invitation.contains("点击链接直接加入直播：\n" + l.server.baseUrl() + "/l/" + link.getString("id")));
        // 朋友圈: WeChat's answer reaches the running entry page (singleTask), which leaves 微信分享中
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> clickText(l, "朋友圈"), T));
        assertTrue(l.until(() -> l.main instanceof WXEntryActivity && "微信分享成功".equals(text(l, "share_page_text"))
                && l.byId("share_page_text").isShown(), T));
        // the page closes itself: the card is on top again, no copy is left on 微信分享中
        assertTrue(l.tree(), l.until(() -> l.main == card, T));
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> clickText(l, "好友"), T));
        assertTrue(l.until(() -> l.main != card && l.tree().contains("select-user-c.html"), T));
        l.back();
        assertTrue(l.until(() -> l.main == card, T));
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> l.click("share_cancel"), T));
        assertTrue(l.until(() -> l.byId("share_list") == null, T));
        l.back();
        assertTrue(l.until(() -> l.main == detail, T));

        // the members: the one picked in the form shows by name; its role, chosen in the list, is
        // saved on the server
        assertTrue(l.click("rl_actors"));
        assertTrue(l.until(() -> clickInRow(l, "来宾甲", "fl_role"), T));
        assertTrue(l.until(() -> clickText(l, "管理员"), T));
        assertTrue(l.click("choice_ok"));
        assertTrue(l.until(() -> l.byId("choice_ok") == null && l.tree().contains("\"(管理员)\""), T));
        assertTrue(clickText(l, "保存"));
        assertTrue(l.until(() -> toastIs("保存成功"), T));
        JSONObject guest = event(l, eid).getJSONArray("actor").getJSONObject(1);
        assertEquals("u-live-g1", guest.getString("actorId"));
        assertEquals(1, guest.getInt("role"));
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

        // a meeting (the button's other choice, liveFlag 2): its page shows its access code and
        // password, its card carries the code and its link lets the invitee attend
        l.ajwx("open", "{\"key\":\"AuxiLiveNewPage\",\"intent\":\"TaskActivity\",\"post_data\":\"onClickHead(2)\","
                + "\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT1\",\"text\":\"创建会议\"},\"entry\":\"recent_changed\",\"liveFlag\":2}}", 1000);
        assertTrue(l.until(() -> l.main != home && l.byId("et_title") != null, T));
        assertTrue(l.type("et_title", "项目评审"));
        assertTrue(l.click("btn_new"));
        assertTrue(l.until(() -> l.main == home, T));
        JSONObject meeting = new JSONObject(l.ajwx("notice.listEvent", "{}", T)).getJSONArray("event").getJSONObject(0);
        assertEquals(2, meeting.getInt("liveFlag"));
        final String code = meeting.getString("accessCode");
        l.ajwx("open", "{\"key\":\"AuxiLiveNewPage\",\"intent\":\"TaskActivity\",\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT1\","
                + "\"text\":\"会议\"},\"eid\":\"" + meeting.getString("id") + "\",\"liveFlag\":2}}", 1000);
        assertTrue(l.until(() -> l.main != home && "进入会议".equals(text(l, "btn_new")), T));
        final Activity meetingPage = l.main;
        assertEquals("会议号：" + code, text(l, "tv_code"));
        assertEquals("密码：" + meeting.getString("pinCode"), text(l, "tv_pwd"));
        assertTrue(more(l, "分享"));
        assertTrue(l.until(() -> l.main != meetingPage && l.byId("iv_qrcode") != null, T));
        assertEquals(code, text(l, "tv_code"));
        assertEquals("https://meeting.example/live/latest/?eid=" + meeting.getString("id") + "&attend=1",
                l.server.store.list("links").get(1).getString("url"));
    }

    /** the user's own live event (chat and links on), watched by the viewers (uid, name, ...); its room open */
    private static String hostsRoom(Launcher l, String title, String begin, String... viewers) throws Exception {
        String eid = new JSONObject(l.ajwx("notice.createEvent", new JSONObject().put("title", title).put("begin", begin)
                .put("params", new JSONObject().put("liveFlag", 1).put("liveConfig", new JSONObject().put("chatFlag", 1)
                .put("linkFlag", 1))).toString(), T)).getString("id");
        for (int i = 0; i < viewers.length; i += 2) viewer(l, eid, viewers[i], viewers[i + 1]);
        l.ajwx("notice.open", "{\"url\":\"live:" + eid + "\"}", 3000);
        assertTrue(l.until(() -> room(l) != null && LiveUtil.isSetUp(), T));
        return eid;
    }

    /** an account that reads the room (GET live/EID) from its own app, as a viewer entering it */
    private static void viewer(Launcher l, String eid, String uid, String name) throws Exception {
        l.server.store.users.put(uid, new JSONObject().put("uid", uid).put("nickname", name).put("regStatus", 1));
        String token = l.server.store.issueToken(uid, new JSONObject()).getString("accessToken");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(l.server.baseUrl() + "/api/live/" + eid).openConnection();
        c.setRequestProperty("x-access-token", token);
        assertEquals(200, c.getResponseCode());
        assertEquals("0", c.getHeaderField("x-result-code"));
        c.disconnect();
    }

    /** the hosts' apps on the signalling server, closed after each test */
    private static final java.util.List<RtcPeerClient> HOSTS = new ArrayList<>();

    /** a live room of another user (host, named name), with chat and links */
    private static void othersRoom(Launcher l, String eid, String title, String begin, String host, String name) throws Exception {
        l.server.store.users.put(host, new JSONObject().put("uid", host).put("nickname", name).put("regStatus", 1));
        l.server.store.list("events").add(new JSONObject().put("id", eid).put("title", title)
                .put("begin", begin).put("liveFlag", 1).put("creator", host).put("initiator", host)
                .put("actor", new JSONArray()).put("liveConfig", new JSONObject().put("chatFlag", 1).put("linkFlag", 1)));
    }

    /**
     * the host's app starts the room as it does: joins the room's session, publishes its camera
     * (viewers get its tile), then PUT live/EID/control?action=start
     */
    private static void hostStarts(Launcher l, String eid, String host) throws Exception {
        String token = l.server.store.issueToken(host, new JSONObject()).getString("accessToken");
        RtcPeerClient app = new RtcPeerClient(host).attach(CallsEndpoints.signal(l.server).url(), token);
        HOSTS.add(app);
        app.joinRoom(l.server.baseUrl(), eid);
        assertTrue(l.until(() -> CallsEndpoints.signal(l.server).log.contains(host + " join"), T));
        app.publish(l.server.baseUrl(), eid, true);
        hostPuts(l, host, "live/" + eid + "/control?action=start");
    }

    /** the host's app asks PUT /api/PATH, answered 0 */
    private static void hostPuts(Launcher l, String host, String path) throws Exception {
        String token = l.server.store.issueToken(host, new JSONObject()).getString("accessToken");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(l.server.baseUrl() + "/api/" + path).openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("x-access-token", token);
        assertEquals("0", c.getHeaderField("x-result-code"));
        c.disconnect();
    }

    private static JSONObject event(Launcher l, String eid) {
        for (JSONObject e : l.server.store.list("events")) if (eid.equals(e.optString("id"))) return e;
        return null;
    }

    private static JSONObject viewerOf(Launcher l, String uid) {
        for (JSONObject v : l.server.store.list(LiveEndpoints.VIEWERS)) if (uid.equals(v.optString("uid"))) return v;
        return null;
    }

    /** the live room page (its core carries the room) */
    private static FixCoreView room(Launcher l) {
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), FixCoreView.class, new ArrayList<View>())) {
            if (v.getTag() instanceof LiveUtil) return (FixCoreView) v;
        }
        return null;
    }

    /** the icon of a list row showing text, whose view has the id */
    private static boolean clickInRow(Launcher l, String text, String id) {
        int rid = l.main.getResources().getIdentifier(id, "id", l.main.getPackageName());
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), RecyclerView.class, new ArrayList<View>())) {
            RecyclerView rv = (RecyclerView) v;
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                for (View t : Launcher.find(row, TextView.class, new ArrayList<View>())) {
                    if (text.contentEquals(((TextView) t).getText()) && row.findViewById(rid) != null) {
                        row.findViewById(rid).performClick();
                        l.step(50);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static EditText lastEdit(Launcher l) {
        java.util.List<View> edits = Launcher.find(l.main.getWindow().getDecorView(), EditText.class, new ArrayList<View>());
        return edits.isEmpty() ? null : (EditText) edits.get(edits.size() - 1);
    }

    /** the room's menu (iv_more), then one of its actions */
    private static boolean roomMenu(Launcher l, String action) throws Exception {
        View more = l.main.getWindow().getDecorView().findViewById(
                l.main.getResources().getIdentifier("live_func", "id", l.main.getPackageName()));
        more = more.findViewById(l.main.getResources().getIdentifier("iv_more", "id", l.main.getPackageName()));
        more.performClick();
        return l.until(() -> clickText(l, action), T);
    }

    /**
     * The host opens its live room (live:EID); two accounts watch it. The room's viewer list
     * mutes one's chat and bans the other, and the blacklist (settings) lists both from the server;
     * the notice is set (an unchanged one is not sent); sensitive words are added (cut at 8
     * characters); two attachments go to the CDN and are saved with the event.
     */
    @Test
    public void liveRoomModeratedByItsHost() throws Exception {
        final Launcher l = boot("13900000302");
        final String eid = hostsRoom(l, "季度直播", "20261215140000", "u-live-v1", "观众甲", "u-live-v2", "观众乙");
        final FixCoreView room = room(l);

        // the viewers: one is muted, the other banned
        assertTrue(l.click("iv_audiences"));
        assertTrue(l.until(() -> clickInRow(l, "观众甲", "iv_more"), T));
        assertTrue(l.until(() -> clickText(l, "禁言"), T));
        assertTrue(l.until(() -> toastIs("已禁言"), T));
        assertTrue(l.until(() -> clickInRow(l, "观众乙", "iv_more"), T));
        assertTrue(l.until(() -> clickText(l, "拉黑"), T));
        assertTrue(l.until(() -> toastIs("已拉黑"), T));
        assertTrue(viewerOf(l, "u-live-v1").getBoolean("muteChat"));
        assertTrue(viewerOf(l, "u-live-v2").getBoolean("ban"));
        l.back();

        // the blacklist of the room's settings reads both back
        assertTrue(roomMenu(l, "设置"));
        assertTrue(l.until(() -> l.click("fl_live_blacklist"), T));
        assertTrue(l.until(() -> l.tree().contains("#tv_cancel \"禁言\"") && l.tree().contains("#tv_cancel \"拉黑\""), T));
        l.back();

        // the notice: unchanged it is not sent; a new one is saved with the event
        assertTrue(roomMenu(l, "设置"));
        assertTrue(l.until(() -> l.click("fl_live_notice"), T));
        assertTrue(l.until(() -> clickText(l, "确定"), T));
        assertEquals("公告没有变化", toast());
        assertTrue(roomMenu(l, "设置"));
        assertTrue(l.until(() -> l.click("fl_live_notice"), T));
        lastEdit(l).setText("请文明发言");
        assertTrue(clickText(l, "确定"));
        assertTrue(l.until(() -> toastIs("修改成功"), T));
        assertEquals("请文明发言", event(l, eid).getJSONObject("liveConfig").getString("notice"));

        // the chat switch of the settings turns the room's chat off
        assertTrue(roomMenu(l, "设置"));
        assertTrue(l.until(() -> l.click("iv_live_chat"), T));
        assertTrue(l.until(() -> event(l, eid).getJSONObject("liveConfig").getInt("chatFlag") == 0, T));
        assertEquals("请文明发言", event(l, eid).getJSONObject("liveConfig").getString("notice"));
        l.back();

        // sensitive words, opened by name as the room's menus are
        ((LiveUtil) room.getTag()).openMenu(room, "AuxiLiveForbiddenView");
        assertTrue(l.until(() -> lastEdit(l) != null && "请输入敏感词，最多8个汉字".contentEquals(lastEdit(l).getHint()), T));
        for (String word : new String[]{"广告", "一二三四五六七八九十"}) {
            lastEdit(l).setText(word);
            lastEdit(l).onEditorAction(EditorInfo.IME_ACTION_DONE);
            l.step(50);
        }
        assertTrue(l.tree().contains("#tv_title \"广告\""));
        assertTrue(l.tree().contains("#tv_title \"一二三四五六七八\""));
        l.back();

        // attachments: two files picked for the room go to the CDN and into the event
        final Activity talk = l.main;
        assertTrue(roomMenu(l, "附件"));
        assertTrue(l.until(() -> l.tree().contains("\"暂无附件\""), T));
        assertTrue(clickText(l, "添加"));
        assertTrue(l.until(() -> l.main != talk && !l.started.isEmpty(), T));
        Intent chooser = l.started.remove(l.started.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(file("rules.txt", "直播规则")));
        clip.addItem(new ClipData.Item(Uri.fromFile(file("faq.txt", "常见问题"))));
        picked.setClipData(clip);
        shadowOf(l.main).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertTrue(l.until(() -> l.main == talk && toastIs("上传成功"), T));
        JSONArray files = event(l, eid).getJSONObject("extras").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("rules.txt", files.getJSONObject(0).getString("title"));
        assertEquals("faq.txt", files.getJSONObject(1).getString("title"));
        leave(l);
    }

    /**
     * The host's bar shows 连麦设置 (a viewer's has none, liveRoomReportedByAViewer): before the
     * room starts it tells so; once live it opens 观众连线 with the room's viewers to invite.
     */
    @Test
    public void liveHostOpensLinkSettings() throws Exception {
        final Launcher l = boot("13900000304");
        final String eid = hostsRoom(l, "连线访谈", "20261216100000", "u-live-v3", "观众丙");
        assertTrue(l.click("iv_talk_setting"));
        assertEquals("尚未开播", toast());
        final LiveUtil live = (LiveUtil) room(l).getTag();
        assertTrue(l.click("tv_start"));
        assertTrue(l.until(live::isLiving, T));
        assertTrue(l.click("iv_talk_setting"));
        assertTrue(l.until(() -> l.tree().contains("#tv_nickname \"观众丙\"") && l.tree().contains("#tv_operator \"邀请\""), T));
    }

    /** what another account's app asks of a room (METHOD /api/live/PATH): answered 0, its body */
    private static JSONObject as(Launcher l, String uid, String method, String path) throws Exception {
        String token = l.server.store.issueToken(uid, new JSONObject()).getString("accessToken");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(l.server.baseUrl() + "/api/live/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-access-token", token);
        assertEquals(method + " " + path, "0", c.getHeaderField("x-result-code"));
        String body = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        c.disconnect();
        return new JSONObject(body);
    }

    /**
     * Links as the host sees them (each viewer on its own account): a viewer's application
     * shows as a line, a red dot and a row to accept under 观众连线; accepted, it is told; the
     * viewer hangs up; another viewer, invited, refuses: its row offers 邀请 again and a line tells it.
     */
    @Test
    public void liveLinksSeenByTheHost() throws Exception {
        final Launcher l = boot("13900000305");
        final String eid = hostsRoom(l, "连线开放日", "20261217100000", "u-live-v4", "观众丁", "u-live-v5", "观众戊");
        final LiveUtil live = (LiveUtil) room(l).getTag();
        assertTrue(l.click("tv_start"));
        assertTrue(l.until(live::isLiving, T));

        as(l, "u-live-v4", "POST", eid + "/link?mode=0");
        assertTrue(l.until(() -> l.tree().contains("\"观众丁申请连线\"") && l.byId("red_dot").isShown(), T));
        assertTrue(l.click("iv_talk_setting"));
        // the sheet takes no tap while it loads: the viewers' part (观众戊) comes last
        assertTrue(l.until(() -> l.tree().contains("\"申请消息\"") && l.tree().contains("#tv_operator \"接受\"")
                && l.tree().contains("\"观众戊\""), T));
        assertTrue(clickInRow(l, "观众丁", "tv_operator"));
        assertTrue(l.until(() -> l.tree().contains("#tv_operator \"已接受\"") && l.tree().contains("\"已同意连线申请\""), T));
        as(l, "u-live-v4", "PUT", eid + "/link/control?action=stop");
        assertTrue(l.until(() -> l.tree().contains("\"观众丁已结束连线\""), T));

        assertTrue(clickInRow(l, "观众戊", "tv_operator"));
        assertTrue(l.until(() -> l.tree().contains("#tv_operator \"已邀请\"") && l.tree().contains("\"您邀请观众戊进行连线\""), T));
        as(l, "u-live-v5", "PUT", eid + "/link?status=2");
        assertTrue(l.until(() -> l.tree().contains("\"观众戊已拒绝连线邀请\"") && !l.tree().contains("\"已邀请\""), T));
    }

    /**
     * The viewer's side (the host on its own account): waiting, it hears the room start; its
     * application, accepted, puts it on stage; the host cuts the link; the host's invitation
     * opens 邀请连线, which it refuses; banned, it is put out of the room.
     */
    @Test
    public void liveLinksSeenByAViewer() throws Exception {
        final Launcher l = boot("13900000306");
        final String me = ((com.elleno.onetalk.data.CoreInfo) ((CoreActivity) l.main).getSetting()).getUid();
        othersRoom(l, "ev-live-link", "周末连线", "20261218200000", "u-live-h1", "陈主播");
        l.ajwx("notice.open", "{\"url\":\"live:ev-live-link\"}", 3000);
        assertTrue(l.until(() -> room(l) != null && LiveUtil.isSetUp(), T));
        final LiveUtil live = (LiveUtil) room(l).getTag();
        assertFalse(live.isLiving());
        hostStarts(l, "ev-live-link", "u-live-h1");
        assertTrue(l.until(() -> ShadowToast.showedToast("直播已开始") && live.isLiving(), T));

        // it applies; the host finds the application and accepts it: the viewer goes on stage
        assertTrue(l.until(() -> l.click("iv_talk") && "申请连线".equals(text(l, "btn")), T));
        assertTrue(l.click("btn"));
        assertTrue(l.until(() -> "取消申请".equals(text(l, "btn")), T));
        JSONArray applications = as(l, "u-live-h1", "GET", "ev-live-link/links?type=0&status=0").getJSONArray("elements");
        assertEquals(me, applications.getJSONObject(0).getString("uid"));
        as(l, "u-live-h1", "PUT", "ev-live-link/link/" + me + "?status=1");
        assertTrue(l.until(() -> l.tree().contains("\"陈主播已同意您的连线申请\"") && live.isLinking(me), T));
        as(l, "u-live-h1", "PUT", "ev-live-link/link/" + me + "/control?action=stop");
        assertTrue(l.until(() -> l.tree().contains("\"连线已结束\"") && !live.isLinking(me), T));

        // invited, it refuses
        as(l, "u-live-h1", "POST", "ev-live-link/link/" + me + "?mode=0");
        assertTrue(l.until(() -> l.tree().contains("\"陈主播邀请你视频连线\""), T));
        assertTrue(l.click("tv_reject"));
        assertTrue(l.until(() -> l.byId("tv_reject") == null, T));
        assertEquals(2, as(l, "u-live-h1", "GET", "ev-live-link/links?type=1").getJSONArray("elements").getJSONObject(0).getInt("status"));

        // banned, it is put out
        as(l, "u-live-h1", "PUT", "ev-live-link/block/" + me + "?ban=true");
        assertTrue(l.until(() -> ShadowToast.showedToast("您已被踢出直播间") && !LiveUtil.isSetUp(), T));
    }

    /**
     * A viewer on stage (invited twice, the host cutting the first link) leaves the
     * room: its link ends as a hang-up; it reopens the room, is made admin, leaves and reopens it
     * again; the host's stop shows 直播已结束 with no throw (the host's tile was on its page).
     */
    @Test
    public void liveViewerOnStageLeavesAndComesBack() throws Exception {
        final Launcher l = boot("13900000308");
        final String me = ((com.elleno.onetalk.data.CoreInfo) ((CoreActivity) l.main).getSetting()).getUid();
        othersRoom(l, "ev-live-back", "夜话连线", "20261220200000", "u-live-h2", "林主播");
        hostStarts(l, "ev-live-back", "u-live-h2");
        for (int i = 0; i < 3; i++) {
            l.ajwx("notice.open", "{\"url\":\"live:ev-live-back\"}", 3000);
            // the host's tile (its published camera) shows on the viewer's grid page
            assertTrue(l.until(() -> room(l) != null && ((LiveUtil) room(l).getTag()).isLiving() && l.tree().contains("#103 \"林主播\""), T));
            final LiveUtil live = (LiveUtil) room(l).getTag();
            // on stage: invited, it agrees and its camera is published; the second time after a cut
            for (int k = 0; i == 0 && k < 2; k++) {
                if (k == 1) as(l, "u-live-h2", "PUT", "ev-live-back/link/" + me + "/control?action=stop");
                assertTrue(l.until(() -> !live.isLinking(me), T));
                as(l, "u-live-h2", "POST", "ev-live-back/link/" + me + "?mode=0");
                final int pushed = java.util.Collections.frequency(new ArrayList<>(l.server.log), "POST rtc.push");
                assertTrue(l.until(() -> l.click("tv_agreement"), T));
                assertTrue(l.until(() -> live.isLinking(me) && java.util.Collections.frequency(new ArrayList<>(l.server.log), "POST rtc.push") > pushed, T));
            }
            if (i == 1) {
                hostPuts(l, "u-live-h2", "notice.findEvent/ev-live-back/actor/" + me + "?role=1");
                assertTrue(l.until(live::isAdmin, T));
            }
            if (i == 2) break;
            assertTrue(l.click("iv_close"));
            if (i == 0) assertTrue(l.pressDialog(DialogInterface.BUTTON_POSITIVE));
            assertTrue(l.until(() -> !LiveUtil.isSetUp() && !(l.main instanceof TalkActivity), T));
            // the leave hung up its link (the server pushed stop-link to the host, as for a hang-up)
            JSONObject link = as(l, "u-live-h2", "GET", "ev-live-back/links?type=1").getJSONArray("elements").getJSONObject(0);
            assertEquals(5, link.getInt("status"));
            assertEquals(me, link.getString("disposer"));
        }
        hostPuts(l, "u-live-h2", "live/ev-live-back/control?action=stop");
        assertTrue(l.until(() -> ShadowToast.showedToast("直播已结束") && !((LiveUtil) room(l).getTag()).isLiving(), T));
    }

    /** A live meeting's host, once in its session, finds its 会议号 and 密码 in the setting sheet */
    @Test
    public void liveMeetingShowsItsCode() throws Exception {
        final Launcher l = boot("13900000307");
        final String me = ((com.elleno.onetalk.data.CoreInfo) ((CoreActivity) l.main).getSetting()).getUid();
        final String eid = new JSONObject(l.ajwx("notice.createEvent", "{\"title\":\"季度例会\",\"begin\":\"20261219090000\","
                + "\"params\":{\"liveFlag\":2}}", T)).getString("id");
        l.ajwx("notice.open", "{\"url\":\"live:" + eid + "\"}", 3000);
        assertTrue(l.until(() -> room(l) != null && CallsEndpoints.signal(l.server).log.contains(me + " join"), T));
        assertTrue(l.click("fl_more"));
        assertTrue(l.until(() -> clickText(l, "设置"), T));
        assertTrue(l.until(() -> event(l, eid).getString("accessCode").equals(text(l, "tv_code")), T));
        assertEquals(event(l, eid).getString("pinCode"), text(l, "tv_pwd"));
    }

    /**
     * A viewer reports another's live room: the room's menu offers the report; without a
     * reason it is not sent; a screenshot picked in the gallery goes to the CDN and the report
     * (cust.advice) names the room, the reason and the screenshot.
     */
    @Test
    public void liveRoomReportedByAViewer() throws Exception {
        final Launcher l = boot("13900000303");
        l.server.store.users.put("u-live-host", new JSONObject().put("uid", "u-live-host").put("nickname", "主播").put("regStatus", 1));
        l.server.store.list("events").add(new JSONObject().put("id", "ev-live-other").put("title", "夜间路演")
                .put("begin", "20261215200000").put("liveFlag", 1).put("creator", "u-live-host").put("initiator", "u-live-host")
                .put("liveConfig", new JSONObject().put("chatFlag", 1).put("linkFlag", 1)));
        hostStarts(l, "ev-live-other", "u-live-host");
        l.ajwx("notice.open", "{\"url\":\"live:ev-live-other\"}", 3000);
        assertTrue(l.until(() -> room(l) != null && LiveUtil.isSetUp(), T));
        // the viewer's bar has no 连麦设置; its 连线 opens the sheet that asks the host to link
        assertFalse(l.click("iv_talk_setting"));
        assertTrue(l.click("iv_talk"));
        assertTrue(l.until(() -> "申请连线".equals(text(l, "btn")) && l.tappable(l.byId("iv_switch")), T));
        assertTrue(l.tree().contains("#tv_title \"申请连线\""));
        l.back();

        assertTrue(roomMenu(l, "举报"));
        assertTrue(l.until(() -> clickText(l, "提交"), T));
        assertEquals("请选择举报原因", toast());
        assertTrue(clickText(l, "违法犯罪"));

        // the screenshot, picked in the gallery
        final Activity talk = l.main;
        assertTrue(clickImage(l));
        assertTrue(l.until(() -> l.main instanceof MatisseActivity, T));
        File shot = file("shot.png", "PNG screenshot");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(shot));
        ArrayList<String> paths = new ArrayList<>();
        paths.add(shot.getAbsolutePath());
        l.main.setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, uris)
                .putStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH, paths)
                .putExtra(MatisseActivity.EXTRA_RESULT_ORIGINAL_ENABLE, true));
        l.main.finish();
        assertTrue(l.until(() -> l.main == talk && toastIs("上传成功"), T));

        assertTrue(clickText(l, "提交"));
        assertTrue(l.until(() -> toastIs("举报成功"), T));
        JSONObject report = l.server.store.list(LiveEndpoints.ADVICES).get(0);
        assertEquals("ev-live-other", report.getString("subject"));
        assertEquals("complaint", report.getString("category"));
        assertEquals("违法犯罪", report.getString("title"));
        assertEquals(1, report.getJSONArray("attachs").length());
        leave(l);
    }

    /** the user leaves the room: the room page closes and the room is no longer set up */
    private static void leave(Launcher l) throws Exception {
        assertTrue(l.click("iv_close"));
        assertTrue(l.until(() -> !LiveUtil.isSetUp() && !(l.main instanceof TalkActivity), T));
    }

    /** the add tile of the screenshots (the only SquareImageView) */
    private static boolean clickImage(Launcher l) {
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), SquareImageView.class, new ArrayList<View>())) {
            v.performClick();
            l.step(50);
            return true;
        }
        return false;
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

    /**
     * The host invites a viewer (its row shows 已邀请); in the viewer list that viewer's
     * menu has no link entry, and its 设置管理员 makes the viewer an admin.
     */
    @Test
    public void liveHostSetsAnInvitedViewerAsAdmin() throws Exception {
        final Launcher l = boot("13900000309");
        final String eid = hostsRoom(l, "连线问答", "20261221100000", "u-live-v6", "观众己");
        final LiveUtil live = (LiveUtil) room(l).getTag();
        assertTrue(l.click("tv_start"));
        assertTrue(l.until(live::isLiving, T));
        assertTrue(l.click("iv_talk_setting"));
        assertTrue(l.until(() -> clickInRow(l, "观众己", "tv_operator"), T));
        assertTrue(l.until(() -> l.tree().contains("#tv_operator \"已邀请\""), T));
        l.back();
        assertTrue(l.click("iv_audiences"));
        assertTrue(l.until(() -> clickInRow(l, "观众己", "iv_more"), T));
        assertTrue(l.until(() -> clickText(l, "设置管理员"), T));
        assertTrue(l.until(() -> toastIs("观众己已设为管理员"), T));
        JSONObject actor = null;
        for (int i = 0; i < event(l, eid).getJSONArray("actor").length(); i++) {
            JSONObject a = event(l, eid).getJSONArray("actor").getJSONObject(i);
            if ("u-live-v6".equals(a.optString("actorId"))) actor = a;
        }
        assertNotNull(actor);
        assertEquals(1, actor.getInt("role"));
    }

    /**
     * On a live event's members page the creator adds a member and saves, then changes
     * its role twice and saves again: the last role is saved on the server.
     */
    @Test
    public void liveEventMemberAddedThenItsRoleChangedTwice() throws Exception {
        final Launcher l = boot("13900000310");
        final Activity home = l.main;
        final String eid = new JSONObject(l.ajwx("notice.createEvent", "{\"title\":\"春季路演\",\"begin\":\"20261222100000\","
                + "\"params\":{\"liveFlag\":1}}", T)).getString("id");
        l.server.store.users.put("u-live-g2", new JSONObject().put("uid", "u-live-g2").put("nickname", "来宾乙").put("regStatus", 1));
        l.ajwx("open", "{\"key\":\"AuxiLiveNewPage\",\"intent\":\"TaskActivity\",\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT1\","
                + "\"text\":\"直播\"},\"eid\":\"" + eid + "\",\"liveFlag\":1}}", 1000);
        assertTrue(l.until(() -> l.main != home && "进入直播".equals(text(l, "btn_new")), T));
        final Activity detail = l.main;
        assertTrue(l.click("rl_actors"));
        assertTrue(l.until(() -> l.main != detail && l.byId("title_bar_t2_btn2") != null, T));
        final Activity members = l.main;
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> l.main != members && l.tree().contains("select-user-d.html"), T));
        ((CoreActivity) l.main).getBaseLayout().post("u-live-g2\t来宾乙", "$i.select_user");
        l.back();
        assertTrue(l.until(() -> l.main == members && l.tree().contains("\"来宾乙\""), T));
        assertTrue(clickText(l, "保存"));
        assertTrue(l.until(() -> toastIs("保存成功"), T));
        for (String role : new String[]{"管理员", "预约观众"}) {
            assertTrue(l.until(() -> clickInRow(l, "来宾乙", "fl_role"), T));
            assertTrue(l.until(() -> clickText(l, role), T));
            assertTrue(l.click("choice_ok"));
            assertTrue(l.until(() -> l.byId("choice_ok") == null && l.tree().contains("\"(" + role + ")\""), T));
        }
        ShadowToast.reset();
        assertTrue(clickText(l, "保存"));
        assertTrue(toast(), l.until(() -> toastIs("保存成功"), T));
        JSONObject guest = event(l, eid).getJSONArray("actor").getJSONObject(1);
        assertEquals("u-live-g2", guest.getString("actorId"));
        assertEquals(2, guest.getInt("role"));
    }
}
