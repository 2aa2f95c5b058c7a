package com.elleno.onetalk.pages;

import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import static com.elleno.onetalk.pages.AccountJobsTest.T;
import static com.elleno.onetalk.pages.AccountJobsTest.boot;
import static com.elleno.onetalk.pages.AccountJobsTest.login;
import static com.elleno.onetalk.pages.AccountJobsTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The contact jobs C2, C5, C6 of part pages from the start: the app is launched, accounts
 * registered and logged in through the bridge, then the job runs as the page script, the phone
 * or the user drives it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class ContactJobsTest {

    /** C2: two friend invitations listed and one accepted; a unit handed to a member; mistakes refused */
    @Test
    public void invitesAndAdminTransfer() throws Exception {
        Launcher l = boot();
        register(l, "13800000021");
        register(l, "13800000022");
        register(l, "13800000023");

        String c = login(l, "13800000023");
        assertEquals("[0]", l.ajwx("contact.invite", "{\"id\":\"13800000021\",\"message\":\"我是王五\"}", T));
        String a = login(l, "13800000022");
        assertEquals("[0]", l.ajwx("contact.invite", "{\"id\":\"13800000021\",\"message\":\"我是张三\"}", T));
        assertEquals("[2]", l.ajwx("contact.invite", "{\"id\":\"13899999999\"}", T));

        // the unit's admin hands it to a member; then no longer admin, cannot again
        String unit = new JSONObject(l.ajwx("contact.corpCreateDep", "{\"title\":\"应急管理局\"}", T)).getString("orgId");
        assertEquals("0", l.ajwx("contact.corpAddMember", "{\"orgOrDeptId\":\"" + unit + "\",\"memberUid\":\"" + c + "\"}", T));
        assertEquals("[0]", l.ajwx("contact.transferMgr", "{\"orgId\":\"" + unit + "\",\"grantUid\":\"" + c + "\"}", T));
        assertEquals("[3]", l.ajwx("contact.transferMgr", "{\"orgId\":\"" + unit + "\",\"grantUid\":\"" + a + "\"}", T));

        // the invited user sees both, accepts one (a chat with the inviter opens), not twice
        login(l, "13800000021");
        JSONArray invites = new JSONObject(l.ajwx("contact.invites", "{}", T)).getJSONArray("invitation");
        assertEquals(2, invites.length());
        assertEquals("我是张三", invites.getJSONObject(1).getString("message"));
        JSONArray confirmed = new JSONArray(l.ajwx("contact.confirm", "{\"inviter\":\"" + a + "\",\"action\":\"1\"}", T));
        assertEquals(0, confirmed.getInt(0));
        assertTrue(confirmed.getString(1).length() > 0);
        assertEquals("[2]", l.ajwx("contact.confirm", "{\"inviter\":\"" + a + "\",\"action\":\"1\"}", T));
        assertEquals(1, new JSONObject(l.ajwx("contact.invites", "{}", T)).getJSONArray("invitation").getJSONObject(1).getInt("status"));
    }
}
