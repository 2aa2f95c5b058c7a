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

    /** the phone's contact book, as the system contacts provider serves it */
    public static class PhoneBook extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            c.addRow(new Object[]{"李四", "13800000052"});
            c.addRow(new Object[]{"王医生", "13900000077"});
            return c;
        }

        /** ContactsContract.Authorization: a contact's uri made readable for the caller */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            if (!"authorize".equals(method) || extras == null) return null;
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable("authorized_uri", android.net.Uri.parse(extras.get("uri_to_authorize") + "?perm_token=1"));
            return out;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** the caller-ID card's name line, or null when no card shows */
    static String callingCard() {
        android.view.WindowManager wm = (android.view.WindowManager) Launcher.app().getSystemService(android.content.Context.WINDOW_SERVICE);
        for (android.view.View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            android.view.View name = v.findViewById(com.elleno.onetalk.app.ydyj.R.id.tv_name);
            if (name instanceof android.widget.TextView) return ((android.widget.TextView) name).getText().toString();
        }
        return null;
    }

    static void ring(String state, String number) {
        Launcher.app().sendBroadcast(new android.content.Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state)
                .putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** C5: the phone book read, the caller-ID card for a colleague's call, the provider call */
    @Test
    public void phoneBookAndCallerCard() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
        Launcher l = boot();
        register(l, "13800000051");
        login(l, "13800000051");
        String unit = new JSONObject(l.ajwx("contact.corpCreateDep", "{\"title\":\"应急管理局\"}", T)).getString("orgId");
        assertEquals("0", l.ajwx("contact.corpCreateMember", "{\"orgOrDeptId\":\"" + unit
                + "\",\"mobile\":\"13800000052\",\"nickname\":\"李四\",\"jobTitle\":\"值班员\"}", T));

        // the phone book: nothing without the permission, then both entries
        assertEquals("null", l.ajwx("contact.phone", "{}", T));
        org.robolectric.Shadows.shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        JSONArray book = new JSONArray(l.ajwx("contact.phone", "{}", T));
        assertEquals(2, book.length());
        assertEquals("13900000077", book.getJSONObject(1).getString("number"));

        // the caller-ID card, once switched on and allowed over other apps
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        assertEquals("[1]", l.ajwx("setting.phoneAlert", "{\"alert\":true}", T));
        ring(android.telephony.TelephonyManager.EXTRA_STATE_RINGING, "13800000052");
        assertTrue(l.until(() -> "李四".equals(callingCard()), T));
        ring(android.telephony.TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(l.until(() -> callingCard() == null, T));
        // a number nobody has shows no card
        int asked = l.server.log.size();
        ring(android.telephony.TelephonyManager.EXTRA_STATE_RINGING, "13700000000");
        assertTrue(l.until(() -> l.server.log.subList(asked, l.server.log.size()).contains("GET contact.public"), T));
        l.step(300);
        assertEquals(null, callingCard());

        // a provider's own call, as the page asks for it
        JSONObject called = new JSONObject(l.ajwx("setting.callProvider", "{\"uri\":\"content://com.android.contacts\",\"method\":\"authorize\","
                + "\"extras\":{\"uri_to_authorize\":\"content://com.android.contacts/contacts/1\"}}", T));
        assertEquals("content://com.android.contacts/contacts/1?perm_token=1", called.getString("authorized_uri"));
    }
}
