package com.elleno.onetalk.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

/** F2 from the start: the today/tomorrow quick reminder, opened as the floating button opens it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class RemindersJobsTest {
    private static final long T = Started.T;

    /** F2: an empty reminder is refused; two reminders written are events the calendar lists */
    @Test
    public void quickRemindersBecomeEvents() throws Exception {
        final Launcher l = Started.loggedIn("13712340004");
        final Activity home = l.main;
        for (String title : new String[]{"交接班", "巡查仓库"}) {
            l.main = home;
            l.ajwx("open", "{\"url\":\"auxi://AuxiRecentT1Page\",\"intent\":\"TransparentActivity\",\"post_data\":\"onClickHead(2)\","
                    + "\"extra\":{\"softInput\":16,\"entry\":\"recent_changed\"}}", 1000);
            assertTrue(l.until(() -> l.main != home && l.byId("et_title") != null, 5000));
            if (title.equals("交接班")) {
                assertTrue(l.click("btn_ok"));
                assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
                assertFalse(l.main.isFinishing());
            }
            assertTrue(l.type("et_title", title));
            assertTrue(l.click("btn_ok"));
            assertTrue(l.until(() -> l.main.isFinishing(), T));
        }
        l.main = home;
        JSONArray events = new JSONObject(l.ajwx("notice.listEvent", "{}", T)).getJSONArray("event");
        assertEquals(2, events.length());
        assertEquals("交接班", events.getJSONObject(0).getString("title"));
        assertEquals("巡查仓库", events.getJSONObject(1).getString("title"));
    }
}
