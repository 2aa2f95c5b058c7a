package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elleno.onetalk.calls.InCallToolsFromStartTest.choose;
import static com.elleno.onetalk.calls.InCallToolsFromStartTest.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.EcSdkHelper;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.CallsEndpoints;
import com.elleno.stub.ChatEndpoints;
import com.elleno.stub.ChatServer;
import com.elleno.stub.RtcPeerClient;
import com.elleno.util.JsonModal;
import com.huawei.conference.ConfTerminal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * From the start: the meeting join page (by code and password, or for a calendar event through
 * "rtc:meeting:EID"), the meeting bridge calls (chat.meeting, chat.meetingStatus, notice.meeting)
 * and the call records page (AuxiTalkRecordPage in DialActivity) listing the calls the app made,
 * with a record's detail and its redial; a Huawei conference call.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class MeetingFromStartTest {
    private static final long T = 15000;

    /** what a test started (a call, a peer, a conference terminal), ended after it even when it failed */
    private final List<AutoCloseable> started = new ArrayList<>();

    /** the run's process ends: its engines are released, as the app's logout (user.clear) does */
    @org.junit.After
    public void releaseEngines() throws Exception {
        try {
            for (AutoCloseable c : started) c.close();
        } finally {
            // the call or meeting ends even when the test failed: the app goes, its pages hang up
            Launcher.closeLast();
        }
        RtcUtil.releaseThird(Launcher.app());
    }

    private Launcher boot(String mobile) throws Exception {
        return CallsFromStartTest.boot(mobile);
    }

    private static String uid(Launcher l) {
        return ((CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting()).getUid();
    }

    private static boolean on(Launcher l, String activity) {
        return l.main.getClass().getSimpleName().equals(activity) && !l.main.isFinishing();
    }

    private static boolean toasted(String text) {
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** a meeting event with its access code and password, as the calendar page creates it */
    private static String meetingEvent(Launcher l, String title, String code, String pin) throws Exception {
        return new JSONObject(l.ajwx("notice.createEvent", new JSONObject().put("title", title).put("begin", "20261215140000")
                .put("params", new JSONObject().put("liveFlag", 0).put("accessCode", code).put("pinCode", pin)).toString(), T))
                .getString("id");
    }

    /** the user leaves the meeting or call on the talk page */
    private static void hangUp(Launcher l) throws Exception {
        assertTrue(l.click("iv_cancel"));
        assertTrue(l.until(() -> !RtcUtil.isTalking() && !on(l, "TalkActivity"), T));
    }

    /**
     * The join page opened by name: no code is refused, a wrong password is refused by the
     * server (rtc.code, code 5), the right one joins the event's meeting session on the
     * signalling server. The page opened for an event (notice.open "rtc:meeting:EID") joins it
     * without a code; a deleted event is told.
     */
    @Test
    public void meetingJoinedByCodeAndByEvent() throws Exception {
        final Launcher l = boot("13900000201");
        final String me = uid(l);
        final String eid = meetingEvent(l, "周会", "612345", "8888");

        l.ajwx("open", "{\"key\":\"AuxiMeetingSettingPage\",\"intent\":\"AuxiActivity\",\"extra\":{\"head\":"
                + "{\"key\":\"AuxiTitleBarT1\",\"text\":\"进入会议\"}}}", 3000);
        assertTrue(l.until(() -> on(l, "AuxiActivity") && l.byId("et_meeting_code") != null, T));
        assertTrue(l.click("btn_enter"));
        assertTrue(toasted("请输入会议号"));
        assertTrue(l.type("et_meeting_code", "612345"));
        assertTrue(l.type("et_meeting_pwd", "1111"));
        assertTrue(l.click("btn_enter"));
        assertTrue(l.until(() -> toasted("会议号或密码无效"), T));
        assertTrue(on(l, "AuxiActivity"));

        // the user chose to join muted: kept for the next join
        assertTrue(l.click("switch_mute"));
        assertTrue(((com.elleno.app.CoreActivity) l.main).getMainPref().getBoolean("meeting_mute", false));
        assertTrue(l.type("et_meeting_pwd", "8888"));
        assertTrue(l.click("btn_enter"));
        assertTrue(l.until(() -> on(l, "TalkActivity") && CallsEndpoints.signal(l.server).log.contains(me + " join"), T));
        assertEquals(1, new JSONObject(l.server.store.list("rtccdr").get(0).toString()).getJSONObject("props").getInt("rtcmeeting"));
        hangUp(l);
        l.back();
        assertTrue(l.until(() -> on(l, "MainActivity"), T));

        // the calendar event's link opens the page without code and password; entering joins
        l.ajwx("notice.open", "{\"url\":\"rtc:meeting:" + eid + "\"}", 3000);
        assertTrue(l.until(() -> on(l, "AuxiActivity") && l.byId("btn_enter") != null, T));
        assertEquals(View.GONE, l.byId("ll_meeting_code").getVisibility());
        CallsEndpoints.signal(l.server).log.clear();
        assertTrue(l.click("btn_enter"));
        assertTrue(l.until(() -> on(l, "TalkActivity") && CallsEndpoints.signal(l.server).log.contains(me + " join"), T));
        hangUp(l);

        // an event that is gone
        l.back();
        assertTrue(l.until(() -> on(l, "MainActivity"), T));
        l.ajwx("notice.open", "{\"url\":\"rtc:meeting:ev-gone\"}", 3000);
        assertTrue(l.until(() -> l.byId("btn_enter") != null, T));
        assertTrue(l.click("btn_enter"));
        assertTrue(l.until(() -> toasted("该直播/会议日程已被删除"), T));
        assertTrue(!RtcUtil.isTalking());
    }

    /**
     * The web page's meeting calls: chat.meetingStatus tells no meeting of the group,
     * chat.meeting starts the group's meeting session, then its status is running; notice.meeting
     * joins a session by id; a group the user is not in gets no meeting.
     */
    @Test
    public void meetingBridgeCalls() throws Exception {
        final Launcher l = Started.loggedIn(Started.atServers(Started.started(new Launcher())), "13900000202");
        final String me = uid(l);
        l.server.store.users.put("u-m-peer", new JSONObject().put("uid", "u-m-peer").put("nickname", "Peer").put("regStatus", 1));
        String gid = ChatEndpoints.chats().createChat(ChatServer.TYPE_GROUP, me, Collections.singletonList("u-m-peer")).id;
        String other = ChatEndpoints.chats().createChat(ChatServer.TYPE_GROUP, "u-m-peer", Collections.singletonList("u-m-x")).id;

        assertEquals("{}", l.ajwx("chat.meetingStatus", "{\"chatId\":\"" + gid + "\"}", T));
        JSONObject session = new JSONObject(l.ajwx("chat.meeting", "{\"chatId\":\"" + gid + "\",\"mode\":1}", T));
        assertEquals(gid, session.getString("sid"));
        assertEquals(1, session.getInt("meeting"));
        assertEquals("chat", session.getJSONObject("extras").getString("app"));
        assertEquals(1, session.getJSONObject("extras").getInt("mode"));
        assertEquals(1, new JSONObject(l.ajwx("chat.meetingStatus", "{\"chatId\":\"" + gid + "\"}", T)).getInt("status"));

        JSONObject joined = new JSONObject(l.ajwx("notice.meeting", "{\"sid\":\"" + gid + "\",\"app\":\"chat\",\"appsid\":\"" + gid + "\"}", T));
        assertEquals(gid, joined.getString("sid"));
        assertEquals(gid, joined.getJSONObject("extras").getString("appsid"));

        assertEquals("null", String.valueOf(l.ajwx("chat.meeting", "{\"chatId\":\"" + other + "\",\"mode\":0}", T)));
    }

    /** a second account attached to the signalling server */
    private RtcPeerClient peer(Launcher l, String uid, String name) throws Exception {
        l.server.store.users.put(uid, new JSONObject().put("uid", uid).put("nickname", name).put("regStatus", 1));
        ChatEndpoints.chats().createChat(ChatServer.TYPE_PRIVATE, uid(l), Collections.singletonList(uid));
        String token = l.server.store.issueToken(uid, new JSONObject()).getString("accessToken");
        return new RtcPeerClient(uid).attach(CallsEndpoints.signal(l.server).url(), token);
    }

    /** the row of the record list (or the detail's list) whose #tv_actors shows text */
    private static View row(Launcher l, String text) {
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            if (v.getId() == com.elleno.onetalk.app.ydyj.R.id.tv_actors && text.contentEquals(((TextView) v).getText())) {
                View r = v;
                while (r.getParent() instanceof View && !(r.getParent() instanceof RecyclerView)) r = (View) r.getParent();
                return r;
            }
        }
        return null;
    }

    /**
     * A meeting and two calls made through the app (one answered and hung up, one refused by
     * the callee) are listed on the call records page (opened by name in DialActivity), newest
     * first, with their outcome; a call's detail shows it, and its redial (the audio/video
     * chooser, AuxiTalkChooser) calls the callee again; the meeting's detail joins it again
     * (notice.meeting).
     */
    @Test
    public void callRecordsListedWithDetailAndRedial() throws Exception {
        final Launcher l = boot("13900000203");
        RtcPeerClient ann = peer(l, "u-rec-ann", "Ann");
        RtcPeerClient bob = peer(l, "u-rec-bob", "Bob");
        assertEquals("[1]", l.ajwx("chat.preload", "{}", T));
        final String me = uid(l);
        String eid = meetingEvent(l, "周例会", "712345", "");
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"" + eid + "\",\"payload\":\"3\",\"isAudio\":true}", T));
        assertTrue(l.until(() -> on(l, "TalkActivity") && CallsEndpoints.signal(l.server).log.contains(me + " join"), T));
        hangUp(l);

        // Ann answers, the call connects, the user hangs up
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-rec-ann\",\"name\":\"Ann\",\"isAudio\":true}", T));
        assertTrue(l.until(() -> ann.got("init"), T));
        JSONObject init = ann.await("init", T).data;
        final String leg = init.getString("sid") + "@" + init.getString("subsid");
        assertTrue(l.until(() -> RtcUtil.isBinding(init.getString("sid")), T));
        ann.answer(leg, false);
        ann.candidate(leg);
        assertTrue(l.until(() -> RtcUtil.getRemoteMediaStream(leg) != null, T));
        hangUp(l);
        // Bob refuses
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-rec-bob\",\"name\":\"Bob\",\"isAudio\":true}", T));
        assertTrue(l.until(() -> bob.got("init"), T));
        JSONObject init2 = bob.await("init", T).data;
        assertTrue(l.until(() -> RtcUtil.isBinding(init2.getString("sid")), T));
        bob.cancel(init2.getString("sid") + "@" + init2.getString("subsid"), 22);
        assertTrue(l.until(() -> !RtcUtil.isTalking(), T));

        l.ajwx("open", "{\"key\":\"AuxiTalkRecordPage\",\"intent\":\"DialActivity\"}", 3000);
        assertTrue(l.until(() -> on(l, "DialActivity") && row(l, "Ann") != null && row(l, "Bob") != null, T));
        String tree = l.tree();
        assertTrue(tree, tree.indexOf("\"Bob\"") < tree.indexOf("\"Ann\"") && tree.indexOf("\"Ann\"") < tree.indexOf("\"周例会\""));
        assertTrue(tree, tree.contains("#tv_status \"正在进行\""));
        assertTrue(tree, tree.contains("#tv_status \"未接听\""));
        assertTrue(tree, tree.contains("#tv_status \"呼出"));

        // the answered call's detail, and its redial as an audio call
        assertTrue(row(l, "Ann").performClick());
        assertTrue(l.until(() -> on(l, "AuxiActivity") && l.byId("iv_dial_single") != null, T));
        assertTrue(l.tree().contains("#tv_actors \"Ann\""));
        assertTrue(l.click("iv_dial_single"));
        assertTrue(l.until(() -> l.byId("ll_audio") != null, T));
        assertTrue(l.click("ll_audio"));
        assertTrue(l.until(() -> ann.got("init"), T));
        JSONObject again = ann.await("init", T).data;
        assertEquals(uid(l), again.getString("inviter"));
        assertTrue(l.until(() -> on(l, "TalkActivity"), T));
        hangUp(l);
        ann.close();

        // the meeting goes on: its detail offers to join it again
        assertTrue(l.until(() -> on(l, "AuxiActivity") && l.byId("iv_dial_single") != null, T));
        l.back();
        // back on the list, which reloads; the meeting is now below the rows that fit: scrolled to
        assertTrue(l.until(() -> {
            if (on(l, "DialActivity") && row(l, "周例会") == null) ((RecyclerView) l.byId("rv_list")).scrollToPosition(3);
            return on(l, "DialActivity") && row(l, "周例会") != null;
        }, T));
        assertTrue(row(l, "周例会").performClick());
        assertTrue(l.until(() -> on(l, "AuxiActivity") && l.byId("tv_dial_multi") != null, T));
        assertEquals("加入", ((TextView) l.byId("tv_dial_multi")).getText().toString());
        assertEquals("会议", ((TextView) l.byId("tv_talks_type")).getText().toString());
        CallsEndpoints.signal(l.server).log.clear();
        assertTrue(l.click("iv_dial_multi"));
        assertTrue(l.until(() -> on(l, "TalkActivity") && CallsEndpoints.signal(l.server).log.contains(me + " join"), T));
        hangUp(l);
        bob.close();
    }

    /** the user's terminal is in the conference numbered code on the SMC stand-in */
    private static boolean inConference(Launcher l, String code, String number) {
        synchronized (com.elleno.stub.SmcConferences.class) {
            for (JSONObject c : l.server.store.list("smc")) {
                for (int i = 0; c.optString("accessCode").equals(code) && i < c.optJSONArray("members").length(); i++) {
                    JSONObject m = c.optJSONArray("members").optJSONObject(i);
                    if (number.equals(m.optString("number")) && m.optInt("state") == 1) return true;
                }
            }
        }
        return false;
    }

    /** a member's phone: joins the conference its call data names with the login it gives, as its app reads them */
    private ConfTerminal phone(JSONObject data) throws Exception {
        JsonModal session = new JsonModal(data), login = new JsonModal(false);
        EcSdkHelper.joinLoginData(session, login);
        JsonModal conference = (JsonModal) EcSdkHelper.getCallData(session);
        login.asModal("config");
        ConfTerminal phone = new ConfTerminal(null);
        started.add(phone::leave);
        phone.join(login.optString("serverUrl"), login.optInt("serverPort"), login.optString("userName"), login.optString("password"),
                conference.optString("accessNumber"), conference.optString("confPassword"));
        return phone;
    }

    /** the group's huaweivc meeting as member uid's app asks for it (chat.find GID/meeting) */
    private static JSONObject groupMeeting(Launcher l, String gid, String uid) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(l.server.baseUrl() + "/api/chat.find/" + gid
                + "/meeting?mode=0&preferModule=huaweivc").openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("x-access-token", l.server.store.issueToken(uid, new JSONObject()).getString("accessToken"));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /** the conference's members as the EC page's menu lists them */
    private static String members(Launcher l) throws Exception {
        assertTrue(l.click("iv_scale"));
        choose(l, "管理会议");
        choose(l, "查看成员");
        assertTrue(l.until(() -> Launcher.dialog() != null && items().contains("(me)|"), T));
        String items = items();
        Launcher.dialog().dismiss();
        return items;
    }

    /**
     * A group's meeting held by the engine (chat.setRtc third 4) starts with a conference of
     * its own (chat.meeting: chat.find with preferModule huaweivc); the members' phones, asking for
     * the meeting as their apps do, get the same one and join it; the user joins from the group's
     * record (群会议: rtc.meeting). A member leaving, and one the user removes as chairman, leave
     * the user's meeting running, its members list without them; the last one leaving ends it, and
     * the user is free again: another user's call rings.
     */
    @Test
    public void huaweiGroupMeetingOutlastsMembersLeaving() throws Exception {
        final Launcher l = boot("13900000206");
        final String me = uid(l);
        started.add(() -> { if (on(l, "TalkActivity") && l.click("iv_cancel")) l.until(() -> !on(l, "TalkActivity"), T); });
        List<String> uids = java.util.Arrays.asList("u-hg-a", "u-hg-b", "u-hg-c");
        for (String u : uids) l.server.store.users.put(u, new JSONObject().put("uid", u).put("nickname", u).put("regStatus", 1));
        String gid = ChatEndpoints.chats().createChat(ChatServer.TYPE_GROUP, me, uids).id;
        assertEquals("[1]", l.ajwx("chat.setRtc", "{\"third\":4}", T));
        JSONObject meeting = new JSONObject(l.ajwx("chat.meeting", "{\"chatId\":\"" + gid + "\",\"mode\":0,\"preferModule\":\"huaweivc\"}", T));
        final String code = meeting.getJSONObject("extras").getString("accessCode");
        List<ConfTerminal> phones = new ArrayList<>();
        for (String u : uids) {
            JSONObject data = groupMeeting(l, gid, u);
            assertEquals(code, data.getJSONObject("extras").getString("accessCode"));
            phones.add(phone(data));
        }

        l.ajwx("open", "{\"key\":\"AuxiTalkRecordPage\",\"intent\":\"DialActivity\"}", 3000);
        assertTrue(l.until(() -> on(l, "DialActivity") && l.byId("tv_actors") != null, T));
        assertTrue(l.tree(), ((View) l.byId("tv_actors").getParent()).performClick());
        assertTrue(l.until(() -> on(l, "AuxiActivity") && l.byId("tv_dial_multi") != null, T));
        assertEquals("群会议", ((TextView) l.byId("tv_talks_type")).getText().toString());
        assertTrue(l.click("iv_dial_multi"));
        assertTrue(l.until(() -> on(l, "TalkActivity") && inConference(l, code, me) && l.byId("tv_time") != null, T));
        assertTrue(members(l).contains("u-hg-a / 1 / 0 (u-hg-a)|"));

        // a member leaves: the user's meeting goes on without her
        phones.get(0).leave();
        assertTrue(l.until(() -> !inConference(l, code, "u-hg-a"), T));
        String list = members(l);
        assertTrue(list, !list.contains("u-hg-a") && list.contains("u-hg-b / 1 / 0 (u-hg-b)|"));
        // the user, chairman, removes another: the meeting goes on with the last one
        assertTrue(l.click("iv_scale"));
        choose(l, "管理会议");
        choose(l, "申请主席");
        assertTrue(l.until(() -> toasted("主席申请成功"), T));
        assertTrue(l.click("iv_scale"));
        choose(l, "管理会议");
        choose(l, "移除成员");
        assertTrue(l.until(() -> Launcher.dialog() != null && items().contains("u-hg-b / 1 / 0 (u-hg-b)|"), T));
        choose(l, "u-hg-b / 1 / 0 (u-hg-b)");
        assertTrue(l.until(() -> toasted("移除成员成功"), T));
        list = members(l);
        assertTrue(list, !list.contains("u-hg-b") && list.contains("u-hg-c / 1 / 0 (u-hg-c)|") && inConference(l, code, me));
        // the last one leaves: the meeting ends for the user
        phones.get(2).leave();
        assertTrue(l.until(() -> !on(l, "TalkActivity") && toasted("对方已挂断") && !inConference(l, code, me), T));
        // the meeting is over: the user is free, another user's call rings
        RtcPeerClient caller = peer(l, "u-hg-call", "Cal");
        started.add(caller::close);
        caller.invite(me, false);
        assertTrue(l.until(() -> on(l, "TalkActivity") && l.byId("iv_answer") != null, T));
    }

    /**
     * A Huawei conference call (module huaweivc): its session names the conference the server
     * holds for it (smc server, number and password) and the user's own account on it; the callee
     * answers and its phone joins the conference with its invitation's data, as its app reads it
     * (EcSdkHelper); the EC page joins it through the engine: the talk starts, the toolbar's menu
     * shows the meeting's number and password, its members list shows the callee and the user, the
     * user takes the chair and mutes the callee; hang-up leaves the conference. A calendar meeting
     * held by the engine (chat.setRtc third 4) joins the event's conference; after it a number
     * dialled on the EC page joins with the same login. A peer's invitation to a calendar meeting
     * with a wrong password, or on a server that does not answer, is answered but refused: the page
     * tells it and closes; a number dialled after it still joins with the last login that joined.
     */
    @Test
    public void huaweiConferenceJoinedAndWrongPasswordRefused() throws Exception {
        final Launcher l = boot("13900000204");
        final String me = uid(l);
        started.add(() -> { if (on(l, "TalkActivity") && l.click("iv_cancel")) l.until(() -> !on(l, "TalkActivity"), T); });
        RtcPeerClient ec = peer(l, "u-ec-att", "Eca");
        started.add(ec::close);
        assertEquals("[1]", l.ajwx("chat.preload", "{}", T));
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-ec-att\",\"name\":\"Eca\",\"module\":\"huaweivc\"}", T));
        assertTrue(l.until(() -> ec.got("init"), T));
        JSONObject init = ec.await("init", T).data, extras = init.getJSONObject("extras");
        assertEquals("huaweivc", init.getString("module"));
        assertTrue(l.until(() -> on(l, "TalkActivity") && RtcUtil.isBinding(init.getString("sid")), T));
        ec.answer(init.getString("sid") + "@" + init.getString("subsid"), false);
        ConfTerminal phone = phone(init);
        assertTrue(l.until(() -> l.byId("tv_time") != null && l.byId("iv_scale") != null, T));

        // the toolbar's menu: the meeting's number and password
        assertTrue(l.click("iv_scale"));
        choose(l, "会议信息");
        String tree = l.tree();
        assertTrue(tree, tree.contains("\"" + extras.getString("accessCode") + "\"") && tree.contains("\"" + extras.getString("password") + "\""));
        Launcher.dialog().dismiss();
        // its conference menu: the members (the callee and the user), then the chair
        assertTrue(l.click("iv_scale"));
        choose(l, "管理会议");
        assertEquals("查看成员|申请主席|", items());
        choose(l, "查看成员");
        assertTrue(l.until(() -> Launcher.dialog() != null && items().contains("u-ec-att / 1 / 0 (u-ec-att)|"), T));
        assertTrue(items(), items().contains(me + " / 1 / 0 (me)|"));
        Launcher.dialog().dismiss();
        assertTrue(l.click("iv_scale"));
        choose(l, "管理会议");
        choose(l, "申请主席");
        assertTrue(l.until(() -> toasted("主席申请成功"), T));
        assertTrue(l.click("iv_scale"));
        choose(l, "管理会议");
        assertEquals("查看成员|取消主席|邀请成员|移除成员|切换静音|结束会议|", items());
        choose(l, "切换静音");
        assertTrue(l.until(() -> Launcher.dialog() != null && items().contains("u-ec-att / 1 / 0 (u-ec-att)|"), T));
        choose(l, "u-ec-att / 1 / 0 (u-ec-att)");
        assertTrue(l.until(() -> toasted("静音成员成功"), T));
        hangUp(l);
        assertNotNull(ec.await("release", T));
        // the user left the conference; the callee's phone is still in it
        final String code = extras.getString("accessCode");
        assertTrue(l.until(() -> !inConference(l, code, me) && inConference(l, code, "u-ec-att"), T));
        phone.leave();

        // a calendar meeting the engine holds: the event's conference
        assertEquals("[1]", l.ajwx("chat.setRtc", "{\"third\":4}", T));
        String eid = meetingEvent(l, "周会", "612345", "8888");
        l.ajwx("notice.open", "{\"url\":\"rtc:meeting:" + eid + "\"}", 3000);
        assertTrue(l.until(() -> on(l, "AuxiActivity") && l.byId("btn_enter") != null, T));
        assertTrue(l.click("btn_enter"));
        assertTrue(l.until(() -> on(l, "TalkActivity") && inConference(l, "612345", me), T));
        hangUp(l);
        assertTrue(l.until(() -> !inConference(l, "612345", me), T));
        l.back();
        assertTrue(l.until(() -> on(l, "MainActivity"), T));
        // after it, a number dialled on the EC page (no session) joins with the engine's login
        l.ajwx("open", "{\"key\":\"AuxiTalkECPage\",\"intent\":\"TalkActivity\",\"extra\":{\"number\":\"@612345,,8888\",\"uid\":\"612345\"}}", 3000);
        assertTrue(l.until(() -> on(l, "TalkActivity") && inConference(l, "612345", me), T));
        hangUp(l);

        // a calendar meeting the peer invites to, with a wrong password, then on a server that
        // does not answer: refused
        for (String smc : new String[]{ extras.getString("smc"), "127.0.0.1:1" }) {
            ShadowToast.reset();
            ec.emit("invite", new JSONObject().put("sid", java.util.UUID.randomUUID().toString()).put("preferModule", "huaweivc")
                    .put("invitee", "uid:" + me).put("extras", new JSONObject().put("mode", 0).put("smc", smc)
                            .put("accessCode", "612345").put("password", "1111")));
            assertTrue(l.until(() -> on(l, "TalkActivity") && l.byId("iv_answer") != null, T));
            assertTrue(l.click("iv_answer"));
            assertTrue(l.until(() -> !on(l, "TalkActivity") && !RtcUtil.isTalkingAtThird() && toasted("通话加入失败"), T));
        }
        // the refused logins are not kept: a number dialled after them joins with the last one that joined
        l.ajwx("open", "{\"key\":\"AuxiTalkECPage\",\"intent\":\"TalkActivity\",\"extra\":{\"number\":\"@612345,,8888\",\"uid\":\"612345\"}}", 3000);
        assertTrue(l.until(() -> on(l, "TalkActivity") && inConference(l, "612345", me), T));
        hangUp(l);
    }

    /**
     * A member invites the user into a OneRTC meeting whose session carries its number and
     * password (otAccessCode, otPinCode); the user answers, the meeting page's menu (iv_share)
     * offers "会议信息": the info view (AuxiMeetingInfoView) shows the number and password; its
     * number is copied; its network row opens the statistics view (AuxiTalkStatisticsView) while
     * the engine talks, which asks the page for the engine's reports and shows their totals and
     * tracks until the back key closes it.
     */
    @Test
    public void meetingInfoAndStatisticsViews() throws Exception {
        final Launcher l = boot("13900000205");
        RtcPeerClient host = peer(l, "u-info-host", "Hana");
        final String sid = java.util.UUID.randomUUID().toString();
        host.emit("invite", new JSONObject().put("sid", sid).put("preferModule", "onertc")
                .put("invitations", new org.json.JSONArray().put(new JSONObject().put("qn", "uid:" + uid(l)).put("subsid", "s1")))
                .put("extras", new JSONObject().put("mode", 0).put("otAccessCode", "556677").put("otPinCode", "2468")));
        assertTrue(l.until(() -> on(l, "TalkActivity") && RtcUtil.isBinding(sid), T));
        assertTrue(l.click("iv_answer"));
        assertTrue(l.until(() -> RtcUtil.isTalkingAtThird() && l.byId("iv_share") != null, T));

        // the menu offers the meeting's information: its number and password are shown
        assertTrue(l.click("iv_share"));
        android.widget.ListView items = ((android.support.v7.app.AlertDialog) Launcher.dialog()).getListView();
        assertEquals("会议信息", String.valueOf(items.getItemAtPosition(3)));
        items.performItemClick(null, 3, 3);
        assertTrue(l.until(() -> l.tree().contains("\"会议信息\""), T));
        String tree = l.tree();
        assertTrue(tree, tree.contains("\"556677\"") && tree.contains("\"2468\""));
        assertTrue(l.main.findViewById(0x101).performClick());
        assertEquals("556677", ((android.content.ClipboardManager) l.main.getSystemService(
                android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        // the network row opens the statistics: the engine's reports give the sent total and the
        // user's own video track
        assertTrue(l.main.findViewById(0x103).performClick());
        assertTrue(l.until(() -> l.tree().contains("#tv_type \"发\""), T));
        tree = l.tree();
        assertTrue(tree, tree.contains("#tv_name \"13900000205\""));
        String totals = tree.substring(tree.indexOf("\"接收速率(kb/s)\""));
        totals = totals.substring(totals.indexOf("TextView \"") + 10);
        assertTrue(tree, Float.parseFloat(totals.substring(0, totals.indexOf('"'))) > 0);
        l.back();
        assertTrue(l.until(() -> !l.tree().contains("\"总览\"") && RtcUtil.isTalkingAtThird(), T));
        hangUp(l);
        host.close();
    }

    /**
     * On a phone whose language writes decimals with a comma, the statistics view goes
     * on taking the engine's reports (it reads its shown totals back at each one); the back key
     * closes one sheet at a time: the statistics, then the meeting info, and the meeting goes on.
     */
    @Test
    public void meetingSheetsCloseOneAtATimeInACommaLocale() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        started.add(() -> java.util.Locale.setDefault(locale));
        final Launcher l = boot("13900000207");
        RtcPeerClient host = peer(l, "u-info-host2", "Hana");
        started.add(host::close);
        final String sid = java.util.UUID.randomUUID().toString();
        host.emit("invite", new JSONObject().put("sid", sid).put("preferModule", "onertc")
                .put("invitations", new org.json.JSONArray().put(new JSONObject().put("qn", "uid:" + uid(l)).put("subsid", "s1")))
                .put("extras", new JSONObject().put("mode", 0).put("otAccessCode", "556688").put("otPinCode", "1357")));
        assertTrue(l.until(() -> on(l, "TalkActivity") && RtcUtil.isBinding(sid), T));
        assertTrue(l.click("iv_answer"));
        assertTrue(l.until(() -> RtcUtil.isTalkingAtThird() && l.byId("iv_share") != null, T));
        assertTrue(l.click("iv_share"));
        ((android.support.v7.app.AlertDialog) Launcher.dialog()).getListView().performItemClick(null, 3, 3);
        assertTrue(l.until(() -> l.tree().contains("\"556688\""), T));

        // the statistics take a second report: the first one's totals are read back
        assertTrue(l.main.findViewById(0x103).performClick());
        java.util.concurrent.Callable<String> totals = () -> {
            String t = l.tree();
            t = t.substring(t.indexOf("\"接收速率(kb/s)\"") + 12);
            return t.substring(0, t.indexOf(" #"));
        };
        assertTrue(l.until(() -> l.tree().contains("#tv_type \"发\"") && !totals.call().split("TextView \"")[1].startsWith("0\""), T));
        final String first = totals.call();
        assertTrue(l.until(() -> !totals.call().equals(first), 3 * T));

        // back closes the statistics only; the meeting info stays, then goes on the next back
        l.back();
        assertTrue(l.until(() -> !l.tree().contains("\"总览\""), T));
        String tree = l.tree();
        assertTrue(tree, tree.contains("\"556688\"") && RtcUtil.isTalkingAtThird());
        l.back();
        assertTrue(l.until(() -> !l.tree().contains("\"556688\""), T));
        assertTrue(on(l, "TalkActivity") && RtcUtil.isTalkingAtThird() && l.byId("iv_share") != null);
        hangUp(l);
    }
}
