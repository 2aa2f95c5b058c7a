/*
 * Drives the reminder and event pages end to end on a Launcher that Started brings up. Bridge
 * calls through l.ajwx open pages and create or query events, and l.click and l.type act on the
 * views. Results are read from toasts, the posted notification, the stub server's store and the
 * home WebView's last evaluated script. Before each bridge call, l.main is set back to the home
 * activity so the call and the next wait start from home and not from a page that has finished.
 * After every test, tearDown releases the MQTT client.
 */
package com.elleno.onetalk.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.PagesEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * From the start: an event's detail page for its creator and an invitee, the
 * invitation's and the reminders' notifications, the quick reminders and events (opened as the
 * floating button opens them), the recent search.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class RemindersJobsTest {
    /**
     * The wait limit in milliseconds, shared with Started (15000).
     */
    private static final long T = Started.T;

    @After
    public void tearDown() {
        MqttUtil.release(); // the MQTT client user.verify started
    }

    /** An empty reminder is refused; two reminders written are events the calendar lists */
    @Test
    public void quickRemindersBecomeEvents() throws Exception {
        // Home is kept because each page opens over it in a new activity: a page counts as open
        // once the top activity is no longer home.
        final Launcher l = Started.loggedIn("13712340004");
        final Activity home = l.main;
        for (String title : new String[]{"交接班", "巡查仓库"}) {
            // This is reset each round because the previous round's page finished, and the next
            // open must start from home.
            l.main = home;
            l.ajwx("open", "{\"url\":\"auxi://AuxiRecentT1Page\",\"intent\":\"TransparentActivity\",\"post_data\":\"onClickHead(2)\","
                    + "\"extra\":{\"softInput\":16,\"entry\":\"recent_changed\"}}", 1000);
            assertTrue(l.until(() -> l.main != home && l.byId("et_title") != null, 5000));
            // Only on the first round, saving with an empty title must show the toast and leave
            // the page open.
            if (title.equals("交接班")) {
                assertTrue(l.click("btn_ok"));
                assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
                assertFalse(l.main.isFinishing());
            }
            assertTrue(l.type("et_title", title));
            assertTrue(l.click("btn_ok"));
            // A saved reminder closes its page, and waiting for that keeps the next round from
            // opening over an activity that is still closing.
            assertTrue(l.until(() -> l.main.isFinishing(), T));
        }
        l.main = home;
        // The list is asserted in the order the reminders were saved.
        JSONArray events = new JSONObject(l.ajwx("notice.listEvent", "{}", T)).getJSONArray("event");
        assertEquals(2, events.length());
        assertEquals("交接班", events.getJSONObject(0).getString("title"));
        assertEquals("巡查仓库", events.getJSONObject(1).getString("title"));
    }

    private static void openEvent(Launcher l, String eid) throws Exception {
        l.ajwx("open", "{\"url\":\"auxi://AuxiCalendarPage\",\"intent\":\"AuxiActivity\",\"extra\":{\"eid\":\"" + eid
                + "\",\"head\":{\"key\":\"AuxiTitleBarT1\",\"text\":\"日程详情\"}}}", 1000);
    }

    /**
     * The creator's event opens editable: renamed (its date kept) and a colleague invited (picked as the user
     * picker answers); the creator's state set; the colleague, listening, is told of the invitation,
     * sees it read-only, opens its link and leaves it; the creator deletes it
     */
    @Test
    public void eventModifiedInvitedLeftAndDeleted() throws Exception {
        // Both users share one launcher pointed at this run's servers. 13712340011 registers first
        // so its uid can be invited; 13712340012 then registers, logs in and creates the event.
        final Launcher l = Started.loggedIn(Started.atServers(Started.started()), "13712340011");
        // Read while 13712340011 is still the logged-in user, before the second login replaces it.
        String colleague = AppsJobsTest.uid();
        Started.loggedIn(l, "13712340012");
        final CoreActivity home = (CoreActivity) l.main;
        // The params url holds {uid} and {eid} placeholders, which are asserted below as filled in
        // for the viewing user and this event.
        String eid = new JSONObject(l.ajwx("notice.createEvent", "{\"title\":\"防汛会商\",\"begin\":\"20271214090000\",\"params\":{\"url\":\""
                + l.server.baseUrl() + "/vote.html?u={uid}&e={eid}\"}}", T)).getString("id");
        // This store object is kept and read again after each step; the assertions rely on it
        // showing the server's later changes.
        JSONObject event = PagesEndpoints.event(l.server.store, eid);
        openEvent(l, eid);
        // For the creator the page is editable: modify shows and the new button is gone.
        assertTrue(l.until(() -> l.main != home && l.byId("btn_modify") != null && l.byId("btn_new").getVisibility() == View.GONE, 10000));
        assertTrue(l.type("et_title", "防汛会商（二）"));
        // two picked; the second, just added, is taken out again by its row's delete mark
        ((CoreActivity) l.main).baseLayout.postToSpecial(0, colleague + "\t乙\tuid-none\t丙", "select_user");
        // The picker's answer is tab-separated uid and name pairs, so the colleague shows as 乙 and
        // uid-none as 丙.
        assertTrue(l.until(() -> l.tree().contains("\"丙\""), T));
        // The delete mark is reached through the parent row of the 丙 label, because every row
        // carries its own iv_delete.
        View added = null;
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), android.widget.TextView.class, new java.util.ArrayList<View>())) {
            if ("丙".contentEquals(((android.widget.TextView) v).getText())) added = ((View) v.getParent()).findViewById(
                    l.main.getResources().getIdentifier("iv_delete", "id", l.main.getPackageName()));
        }
        assertTrue(l.tappable(added) && added.performClick());
        // Only 乙 remains, so the saved invitees are just the colleague's uid.
        assertTrue(l.until(() -> !l.tree().contains("\"丙\"") && l.tree().contains("\"乙\""), T));
        assertTrue(l.click("btn_modify"));
        assertTrue(l.until(() -> "日程已修改".equals(ShadowToast.getTextOfLatestToast()), T));
        assertEquals("防汛会商（二）", event.getString("title"));
        assertEquals("the date shown is the event's", "20271214090000", event.getString("begin"));
        assertEquals(colleague, event.getString("invitees"));
        l.main = home;
        // setStatus answers [0] for this event and stores the state on the first actor entry; an
        // unknown eid answers [2].
        assertEquals("[0]", l.ajwx("notice.setStatus", "{\"eid\":\"" + eid + "\",\"state\":1}", T));
        assertEquals(1, event.getJSONArray("actor").getJSONObject(0).getInt("state"));
        assertEquals("[2]", l.ajwx("notice.setStatus", "{\"eid\":\"ev-none\",\"state\":1}", T));

        // The colleague logs back in on the same launcher, and user.verify starts the MQTT client
        // that brings the invitation notification.
        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"13712340011\",\"pwd\":\"Abc#12345\"}", T));
        l.ajwx("user.verify", "{}", T);
        assertTrue(l.until(() -> "日程邀请 13712340012邀请您参加「防汛会商（二）」".equals(Started.notification()), T));
        openEvent(l, eid);
        // For an invitee the page shows the date but hides modify, so it is read-only.
        assertTrue(l.until(() -> l.main != home && l.byId("tv_date") != null, 10000));
        assertTrue(l.tree().contains("\"防汛会商（二）\"") && l.byId("btn_modify").getVisibility() == View.GONE);
        // its title is the event's link, for this user and event
        final Activity page = l.main;
        assertTrue(l.click("tv_title"));
        String link = l.server.baseUrl() + "/vote.html?u=" + colleague + "&e=" + eid;
        // The link is the params url with {uid} and {eid} replaced, opened in the H5 container
        // that AppsJobsTest.thirdUrl reads.
        assertTrue("the link opens", l.until(() -> l.main != page && link.equals(AppsJobsTest.thirdUrl(l)), 10000));
        l.main = page;
        // The leave button is the visible Button labelled 删除; it removes only this invitee, as the
        // actor count below shows.
        View leave = null;
        for (View v : Launcher.find(page.getWindow().getDecorView(), android.widget.Button.class, new java.util.ArrayList<View>())) {
            if (v.isShown() && "删除".contentEquals(((android.widget.Button) v).getText())) leave = v;
        }
        assertTrue(leave.performClick());
        assertTrue(l.until(() -> "日程已删除".equals(ShadowToast.getTextOfLatestToast()), T));
        // Only the creator's actor entry is left, and the event itself stays.
        assertEquals(1, event.getJSONArray("actor").length());
        l.main = home;
        assertEquals(0, new JSONObject(l.ajwx("notice.listEvent", "{}", T)).getJSONArray("event").length());

        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"13712340012\",\"pwd\":\"Abc#12345\"}", T));
        openEvent(l, eid);
        assertTrue(l.until(() -> l.main != home && l.byId("btn_modify") != null, 10000));
        // Cleared so the wait below sees this delete's toast and not the colleague's earlier one,
        // which has the same text.
        ShadowToast.reset();
        assertTrue(l.click("btn_delete"));
        assertTrue(l.until(() -> "日程已删除".equals(ShadowToast.getTextOfLatestToast()), T));
        // The creator's delete removes the event from the store.
        assertEquals(null, PagesEndpoints.event(l.server.store, eid));
    }

    /** an event as the calendar form makes it: begin (yyyyMMddHHmmss) at the time, a reminder advance minutes before */
    private static String event(String title, long begin, int advance) {
        // %tY%<tm… formats the one begin argument over and over into yyyyMMddHHmmss in the default
        // zone; for example, a begin at 09:00:00 ends in 090000. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "{\"title\":\"%s\",\"begin\":\"%tY%<tm%<td%<tH%<tM%<tS\",\"alertAdvance\":%d}", title, begin, advance);
    }

    /** A reminder set a few seconds ahead goes off on time (a notification); one deleted before its time does not */
    @Test
    public void remindersGoOffOnTime() throws Exception {
        final Launcher l = Started.loggedIn(Started.atServers(Started.started()), "13712340014");
        l.ajwx("user.verify", "{}", T);
        // The connection must be up before anything is timed, because the reminder arrives as a
        // notification.
        assertTrue(l.until(MqttUtil::isConnected, T));
        // Rounded down to a whole second about 5 s ahead; for example, now 12:00:03.400 plus 5000
        // gives 12:00:08.400, which becomes 12:00:08.000.
        long dropAt = (System.currentTimeMillis() + 5000) / 1000 * 1000;
        String dropped = new JSONObject(l.ajwx("notice.createEvent", event("交接班", dropAt, 0), T)).getString("id");
        l.ajwx("notice.deleteEvent", "{\"eid\":\"" + dropped + "\"}", T);
        // Both halves must hold: the event is gone from the store, and its time has not yet come.
        assertTrue("deleted before its time", PagesEndpoints.event(l.server.store, dropped) == null && System.currentTimeMillis() < dropAt);
        // one to go off later, a minute before its begin
        long at = (Math.max(dropAt + 2000, System.currentTimeMillis() + 3000)) / 1000 * 1000;
        // at is at least 2 s after dropAt, so the dropped time passes during the wait, and at
        // least 3 s from now, rounded to a second. Begin is at + 60000 with a one-minute advance,
        // so the reminder falls at at. For example, dropAt 12:00:08 and now 12:00:04.5 give
        // max(12:00:10, 12:00:07.5) = 12:00:10, with begin 12:01:10.
        l.ajwx("notice.createEvent", event("巡查仓库", at + 60000, 1), T);
        Set<String> shown = new HashSet<>();
        // Every notification seen while waiting is collected, so one for the dropped reminder
        // would be caught even if a later one replaced it.
        assertTrue(l.until(() -> {
            shown.add(String.valueOf(Started.notification()));
            // The expected text shows the begin's HH:mm, for example 12:01.
            return shown.contains(String.format(Locale.US, "日程提醒 巡查仓库 %tH:%<tM", at + 60000));
        }, T));
        assertTrue("on time", System.currentTimeMillis() >= at);
        assertFalse(shown.toString(), shown.toString().contains("交接班"));
    }

    /**
     * F2: the quick event (T2) and the time-span reminder (T3) become events; the recent search
     * hands its keywords to the page that opened it; the floating button opens the reminder
     */
    @Test
    public void quickEventsSearchAndFloatingButton() throws Exception {
        // destroyFinished is set before launching, so pages that finish are destroyed and hand
        // back their results.
        final Launcher l = new Launcher();
        l.destroyFinished = true;
        Started.loggedIn(Started.started(l), "13712340013");
        final Activity home = l.main;
        for (String page : new String[]{"AuxiRecentT2Page", "AuxiRecentT3Page"}) {
            l.main = home;
            l.ajwx("open", "{\"url\":\"auxi://" + page + "\",\"intent\":\"TransparentActivity\",\"extra\":{\"entry\":\"recent_changed\"}}", 1000);
            assertTrue(l.until(() -> l.main != home && l.byId("et_title") != null, 5000));
            assertTrue(l.type("et_title", page));
            assertTrue(l.click("btn_ok"));
            // The T2 and T3 pages are judged saved by their event appearing in the store, not by
            // the page finishing.
            assertTrue(l.until(() -> l.server.store.list("events").stream().anyMatch(e -> page.equals(e.optString("title"))), T));
        }
        l.main = home;
        JSONArray events = new JSONObject(l.ajwx("notice.listEvent", "{}", T)).getJSONArray("event");
        assertEquals("AuxiRecentT3Page", events.getJSONObject(1).getString("title"));

        // Taken before the search opens, because the search's result lands in this WebView's last
        // evaluated script.
        final WebView page = l.mainWebView();
        l.ajwx("open", "{\"url\":\"auxi://AuxiRecentSearchPage\",\"intent\":\"TransparentActivity\",\"extra\":{\"entry\":\"onSearch\",\"keywords\":\"防汛\"}}", 1000);
        assertTrue(l.until(() -> l.main != home && l.tree().contains("\"防汛\""), 5000));
        assertTrue(l.type("et_title", "巡查"));
        assertTrue(l.click("btn_ok"));
        // The entry named in extra, onSearch, is the function called on the opener's page with the
        // keywords typed.
        assertTrue(l.until(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("onSearch({\"keywords\":\"巡查\"})"), T));

        l.main = home;
        // Lays out the floating button on home; the views with ids 1 and 2 are awaited and used as
        // its parts.
        l.ajwx("layout", "{\"type\":\"$p\",\"key\":\"AuxiRecentFloat\"}", 2000);
        assertTrue(l.until(() -> home.findViewById(1) != null, T));
        // A long press makes view 2 visible; a click then opens the reminder page, recognised by
        // its audio button.
        assertTrue(home.findViewById(1).performLongClick());
        assertEquals(View.VISIBLE, home.findViewById(2).getVisibility());
        assertTrue(home.findViewById(1).performClick());
        assertTrue(l.until(() -> l.main != home && l.byId("btn_audio") != null, 5000));
    }

    /** The recent search opened with no saved times ("" for begin and end) shows and hands back its keywords */
    @Test
    public void recentSearchWithoutSavedTimes() throws Exception {
        final Launcher l = new Launcher();
        l.destroyFinished = true;
        Started.loggedIn(Started.started(l), "13712340081");
        final Activity home = l.main;
        final WebView page = l.mainWebView();
        // Empty begin and end values must not stop the page from showing or handing back the
        // keywords.
        l.ajwx("open", "{\"url\":\"auxi://AuxiRecentSearchPage\",\"intent\":\"TransparentActivity\",\"extra\":{\"entry\":\"onSearch\",\"keywords\":\"防汛\",\"begin\":\"\",\"end\":\"\"}}", 1000);
        assertTrue(l.until(() -> l.main != home && l.tree().contains("\"防汛\""), 5000));
        // Saved without typing, so the keywords passed in are the ones that come back.
        assertTrue(l.click("btn_ok"));
        assertTrue(l.until(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("onSearch({\"keywords\":\"防汛\"})"), T));
    }
}
