package com.elleno.onetalk.pages;

import android.content.DialogInterface;

import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.PagesEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of part pages from the start: the app is launched, the user agrees to the privacy
 * terms, and once the main view shows, the bridge handlers are called on the main web view as the
 * page script calls them (CoreView.ajwx("cb@group.method", json)), or a native page is opened by
 * name. Each test registers its own account first.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class PagesJobsTest {
    private static final long T = 15000;

    private Launcher boot() throws Exception {
        return Started.started();
    }

    /** registers mobile with password pwd through the bridge (auth code as the SMS brings it) */
    private void register(Launcher l, String mobile, String pwd) throws Exception {
        assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"" + mobile + "\"}", T));
        String code = PagesEndpoints.AUTH_CODES.get(mobile);
        assertEquals("[0]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"" + mobile + "\",\"pswd\":\"" + pwd
                + "\",\"authCode\":\"" + code + "\"}", T));
    }

    private String login(Launcher l, String mobile, String pwd) throws Exception {
        return l.ajwx("user.login", "{\"account\":\"" + mobile + "\",\"pwd\":\"" + pwd + "\"}", T);
    }

    /** Register, log in, check, bind, devices; wrong code, wrong password, taken number */
    @Test
    public void accountRegisterLoginAndDevices() throws Exception {
        Launcher l = boot();
        assertEquals("[0]", l.ajwx("user.check", "{\"idt\":2,\"id\":\"13800000001\"}", T));
        assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"13800000001\"}", T));
        // a wrong auth code is refused, the right one registers
        assertEquals("[1]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"13800000001\",\"pswd\":\"Abc#12345\",\"authCode\":\"x\"}", T));
        assertEquals("[0]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"13800000001\",\"pswd\":\"Abc#12345\",\"authCode\":\""
                + PagesEndpoints.AUTH_CODES.get("13800000001") + "\"}", T));
        assertEquals("[1]", l.ajwx("user.check", "{\"idt\":2,\"id\":\"13800000001\"}", T));
        // the number is taken now
        assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"13800000001\"}", T));
        assertEquals("[4]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"13800000001\",\"pswd\":\"Abc#12345\",\"authCode\":\""
                + PagesEndpoints.AUTH_CODES.get("13800000001") + "\"}", T));

        assertEquals("[1]", login(l, "13800000001", "wrong#Pwd1"));
        assertEquals("[0]", login(l, "13800000001", "Abc#12345"));
        assertEquals("[0]", l.ajwx("user.hasPwd", "{}", T));

        JSONObject devices = new JSONObject(l.ajwx("notice.listDevice", "{}", T));
        assertEquals(1, devices.getJSONArray("devices").length());
    }

    /** A unit and two departments created are listed; an empty title is refused */
    @Test
    public void organisationDepartments() throws Exception {
        Launcher l = boot();
        register(l, "13800000002", "Abc#12345");
        assertEquals("[0]", login(l, "13800000002", "Abc#12345"));

        JSONObject unit = new JSONObject(l.ajwx("contact.corpCreateDep", "{\"deptName\":\"应急管理局\"}", T));
        String orgId = unit.getString("orgId");
        assertNotNull(new JSONObject(l.ajwx("contact.corpCreateDep", "{\"deptName\":\"办公室\",\"parentOrgOrDeptId\":\"" + orgId + "\"}", T)).optString("orgId", null));
        assertNotNull(new JSONObject(l.ajwx("contact.corpCreateDep", "{\"deptName\":\"指挥中心\",\"parentOrgOrDeptId\":\"" + orgId + "\"}", T)).optString("orgId", null));
        assertEquals("1", l.ajwx("contact.corpCreateDep", "{\"deptName\":\" \"}", T));

        JSONObject root = new JSONObject(l.ajwx("contact.org2", "{}", T));
        JSONObject first = root.getJSONArray("org").getJSONObject(0);
        assertEquals("应急管理局", first.getString("org_title"));
        JSONArray depts = first.getJSONObject("next").getJSONArray("org");
        assertEquals(2, depts.length());

        JSONObject found = new JSONObject(l.ajwx("user.searchOrg", "{\"keyword\":\"应急\",\"cursor\":\"\",\"count\":10}", T));
        assertEquals(1, found.getInt("total"));
    }

    /** Folder and file made, listed, moved, shared and extracted; a wrong auth code refused */
    @Test
    public void cloudDriveFilesAndShares() throws Exception {
        Launcher l = boot();
        register(l, "13800000003", "Abc#12345");
        assertEquals("[0]", login(l, "13800000003", "Abc#12345"));

        JSONObject folder = new JSONObject(l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":0,\"title\":\"报告\"}", T));
        File file = new File(Launcher.app().getCacheDir(), "plan.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4 plan".getBytes("UTF-8"));
        }
        JSONObject pdf = new JSONObject(l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":1,\"title\":\"plan.pdf\",\"path\":\""
                + file.getAbsolutePath() + "\"}", T));
        assertEquals("doc", pdf.getString("ctype"));

        JSONObject list = new JSONObject(l.ajwx("storage.list", "{\"driverType\":0,\"entryId\":\"\"}", T));
        assertEquals(2, list.getJSONArray("entry").length());

        assertEquals("0", l.ajwx("storage.move", "{\"driverType\":0,\"parentId\":\"" + folder.getString("id")
                + "\",\"entryIds\":\"" + pdf.getString("id") + "\"}", T));
        list = new JSONObject(l.ajwx("storage.list", "{\"driverType\":0,\"entryId\":\"" + folder.getString("id") + "\"}", T));
        assertEquals("plan.pdf", list.getJSONArray("entry").getJSONObject(0).getString("title"));

        JSONObject share = new JSONObject(l.ajwx("storage.createShare", "{\"entryId\":\"" + pdf.getString("id")
                + "\",\"genAuthCode\":true,\"shareDays\":7}", T));
        assertEquals("12", l.ajwx("storage.extract", "{\"token\":\"" + share.getString("token") + "\",\"authCode\":\"0000x\"}", T));
        assertEquals("0", l.ajwx("storage.extract", "{\"token\":\"" + share.getString("token") + "\",\"authCode\":\""
                + share.getString("authCode") + "\"}", T));
        list = new JSONObject(l.ajwx("storage.list", "{\"driverType\":0,\"entryId\":\"\"}", T));
        assertEquals(2, list.getJSONArray("entry").length());
    }

    /** Topics saved and read back; events created and listed; an event without title refused */
    @Test
    public void topicsAndCalendar() throws Exception {
        Launcher l = boot();
        register(l, "13800000004", "Abc#12345");
        assertEquals("[0]", login(l, "13800000004", "Abc#12345"));

        JSONObject topics = new JSONObject(l.ajwx("notice.topics", "{\"from\":0,\"count\":10}", T));
        assertTrue(topics.getJSONArray("topic").length() >= 3);
        assertEquals("0", l.ajwx("user.setTopic", "{\"topicIds\":\"RE,TE\"}", T));
        assertEquals(2, new JSONArray(l.ajwx("user.getTopic", "{}", T)).length());

        assertNotNull(new JSONObject(l.ajwx("notice.createEvent", "{\"title\":\"周会\",\"begin\":\"20261214090000\",\"location\":\"三楼\"}", T)).optString("id", null));
        assertNotNull(new JSONObject(l.ajwx("notice.createEvent", "{\"title\":\"演练\",\"begin\":\"20261215140000\"}", T)).optString("id", null));
        JSONArray events = new JSONObject(l.ajwx("notice.listEvent", "{}", T)).getJSONArray("event");
        assertEquals(2, events.length());
        assertEquals("周会", events.getJSONObject(0).getString("title"));
    }

    /**
     * a tabbed page (AuxiRootRender) opened by the bridge shows its tab strip with the tab that
     * select names marked, and its foot toolbar, which has an action but no button label
     */
    @Test
    public void tabbedPageWithToolbar() throws Exception {
        final Launcher l = boot();
        final android.app.Activity home = l.main;
        l.ajwx("open", "{\"url\":\"tabs.html\",\"intent\":\"TaskActivity\",\"extra\":{\"quickRender\":\"AuxiRootRender\","
                + "\"topMargin\":40,\"tabsLink\":[\"news.html\",\"todo.html\"],\"tabsName\":[\"通知\",\"待办\"],\"select\":1,"
                + "\"foot\":{\"key\":\"AuxiToolbarView\",\"entry\":\"onTool\"}}}", 3000);
        assertTrue(l.tree(), l.until(() -> l.main != home && l.tree().contains("\"待办\""), T));
        assertTrue(l.tree(), l.tree().contains("\"关闭\""));
        String colors = "";
        for (android.view.View v : Launcher.find(l.content(), android.widget.TextView.class, new java.util.ArrayList<android.view.View>())) {
            android.widget.TextView t = (android.widget.TextView) v;
            if ("通知".contentEquals(t.getText()) || "待办".contentEquals(t.getText())) colors += t.getText() + Integer.toHexString(t.getCurrentTextColor()) + " ";
        }
        assertEquals("通知ff222222 待办ff1c82d3 ", colors);
    }

    /**
     * Content resized without a listener: shrunk when the visible frame shrinks (the keyboard
     * opens), back to its full height when the frame comes back (the keyboard closes)
     */
    @Test
    public void resizedContentReturnsToItsFullHeight() throws Exception {
        Launcher l = boot();
        android.view.View child = ((android.view.ViewGroup) l.main.findViewById(android.R.id.content)).getChildAt(0);
        int full = child.getHeight();
        android.view.Display display = org.robolectric.shadows.ShadowDisplay.getDefaultDisplay();
        int screen = display.getHeight();
        new com.elleno.onetalk.fix.FixAdjustResize((com.elleno.app.CoreActivity) l.main, null);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        org.robolectric.Shadows.shadowOf(display).setHeight(full / 2);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, child.getLayoutParams().height);
        org.robolectric.Shadows.shadowOf(display).setHeight(screen);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, child.getLayoutParams().height);
    }
}
