package com.elleno.onetalk.pages;

import com.elleno.mqtt.MqttUtil;
import com.elleno.social.chat.ChatUtil;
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

import static com.elleno.onetalk.pages.AccountJobsTest.T;
import static com.elleno.onetalk.pages.AccountJobsTest.boot;
import static com.elleno.onetalk.pages.AccountJobsTest.login;
import static com.elleno.onetalk.pages.AccountJobsTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The contact jobs of part pages from the start: the app is launched, accounts
 * registered and logged in through the bridge, then the job runs as the page script, the phone
 * or the user drives it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class ContactJobsTest {

    @After
    public void tearDown() {
        MqttUtil.release(); // the MQTT client user.verify started
    }

    /** the user's row of the chat as the chat list page shows it (db_c: its last line), or null */
    static JSONObject listed(Launcher l, String chatId) throws Exception {
        JSONArray list = new JSONArray(l.ajwx("chat.filter", "{\"check\":true}", T));
        for (int i = 0; i < list.length(); i++) {
            if (chatId.equals(list.getJSONObject(i).optString("chat_id"))) return list.getJSONObject(i);
        }
        return null;
    }

    /**
     * Two friend invitations listed and one accepted (the inviter, listening, finds the friend's
     * line in their chat); a unit handed to a member; mistakes refused
     */
    @Test
    public void invitesAndAdminTransfer() throws Exception {
        Launcher l = Started.atServers(boot());
        register(l, "13800000021");
        register(l, "13800000022");
        register(l, "13800000023");

        String c = login(l, "13800000023");
        assertEquals("[0]", l.ajwx("contact.invite", "{\"id\":\"13800000021\",\"message\":\"我是王五\"}", T));
        String a = login(l, "13800000022");
        assertEquals("[0]", l.ajwx("contact.invite", "{\"id\":\"13800000021\",\"message\":\"我是张三\"}", T));
        assertEquals("[2]", l.ajwx("contact.invite", "{\"id\":\"13899999999\"}", T));

        // the unit's admin hands it to a member; then no longer admin, cannot again
        String unit = new JSONObject(l.ajwx("contact.corpCreateDep", "{\"deptName\":\"应急管理局\"}", T)).getString("orgId");
        assertEquals("0", l.ajwx("contact.corpAddMember", "{\"orgOrDeptId\":\"" + unit + "\",\"memberUid\":\"" + c + "\"}", T));
        assertEquals("[0]", l.ajwx("contact.transferMgr", "{\"orgId\":\"" + unit + "\",\"grantUid\":\"" + c + "\"}", T));
        assertEquals("[3]", l.ajwx("contact.transferMgr", "{\"orgId\":\"" + unit + "\",\"grantUid\":\"" + a + "\"}", T));

        // the invited user, listening, has the dot on 通讯录; sees both, accepts one (a chat
        // with the inviter opens), not twice
        login(l, "13800000021");
        l.ajwx("user.verify", "{}", T);
        android.view.View tabs = l.main.getWindow().getDecorView();
        assertTrue(l.until(() -> tabs.findViewWithTag("contact_circle") != null && tabs.findViewWithTag("contact_circle").isShown(), T));
        MqttUtil.release(); // its client ends, as the user's sign-out does (user.clear)
        JSONArray invites = new JSONObject(l.ajwx("contact.invites", "{}", T)).getJSONArray("invitation");
        assertEquals(2, invites.length());
        assertEquals("我是张三", invites.getJSONObject(1).getString("message"));
        JSONArray confirmed = new JSONArray(l.ajwx("contact.confirm", "{\"inviter\":\"" + a + "\",\"action\":\"1\"}", T));
        assertEquals(0, confirmed.getInt(0));
        assertTrue(confirmed.getString(1).length() > 0);
        assertEquals("[2]", l.ajwx("contact.confirm", "{\"inviter\":\"" + a + "\",\"action\":\"1\"}", T));
        assertEquals(1, new JSONObject(l.ajwx("contact.invites", "{}", T)).getJSONArray("invitation").getJSONObject(1).getInt("status"));

        // the inviter, back and listening, has the line that says they are friends now
        login(l, "13800000022");
        l.ajwx("user.verify", "{}", T);
        String chatId = confirmed.getString(1);
        assertTrue(l.until(() -> ChatUtil.getTop(a, chatId) != null, T));
        assertEquals("我们已是好友，以后多交流~", listed(l, chatId).getString("db_c"));
    }

    /** a unit (parent null) or a department of parent made through the bridge; its id */
    static String dep(Launcher l, String name, String parent) throws Exception {
        return new JSONObject(l.ajwx("contact.corpCreateDep", new JSONObject().put("deptName", name)
                .putOpt("parentOrgOrDeptId", parent).toString(), T)).getString("orgId");
    }

    /** An accepted friend listed, renamed, found and removed; a unit's members and departments on its pages */
    @Test
    public void contactsAndDirectoryPages() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        register(l, "13800000171");
        register(l, "13800000172");
        String b = login(l, "13800000172");
        assertEquals("[0]", l.ajwx("contact.invite", "{\"id\":\"13800000171\"}", T));
        login(l, "13800000171");
        assertEquals(0, new JSONArray(l.ajwx("contact.confirm", "{\"inviter\":\"" + b + "\",\"action\":\"1\"}", T)).getInt(0));
        assertEquals(b, new JSONArray(l.ajwx("contact.list", "{\"check\":true}", T)).getJSONObject(0).getString("rel_uid"));
        assertEquals("[0]", l.ajwx("contact.modify", "{\"uid\":\"" + b + "\",\"alias\":\"老张\"}", T));
        assertEquals("老张", new JSONArray(l.ajwx("contact.list", "{\"check\":true}", T)).getJSONObject(0).getString("alias"));
        assertEquals("13800000172", new JSONObject(l.ajwx("contact.find", "{\"idt\":0,\"id\":\"" + b + "\"}", T)).getString("nickname"));
        assertEquals("[0]", l.ajwx("contact.delete", "{\"uid\":\"" + b + "\"}", T));
        assertEquals(0, new JSONArray(l.ajwx("contact.list", "{\"check\":true}", T)).length());

        String unit = dep(l, "应急管理局", null);
        dep(l, "办公室", unit);
        assertEquals("0", l.ajwx("contact.corpAddMember", "{\"orgOrDeptId\":\"" + unit + "\",\"memberUid\":\"" + b + "\"}", T));
        JSONObject catalog = new JSONObject(l.ajwx("contact.catalog", "{\"mode\":1,\"orgOrDeptId\":\"" + unit + "\",\"depth\":1}", T));
        assertEquals(2, catalog.getJSONArray("person").length());
        l.ajwx("contact.org", "{}", T); // the directory, as the contacts tab loads it before its pages
        Started.open(l, home, "AuxiContactPage", "{\"orgId\":\"" + unit + "\"}");
        assertTrue(l.until(() -> Started.texts(l, "tv_name").equals(java.util.Arrays.asList("13800000171", "13800000172")), T));
        Started.open(l, home, "AuxiContactDepPage", "{\"orgId\":\"" + unit + "\"}");
        assertTrue(l.until(() -> Started.texts(l, "tv_name").equals(java.util.Arrays.asList("办公室")), T));
    }

    /** Departments made and renamed as the app's pages send them, departments and members put in order */
    @Test
    public void departmentsAndOrder() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        register(l, "13800000081");
        String a = login(l, "13800000081");
        String unit = dep(l, "应急管理局", null);
        Started.open(l, home, "AuxiContactAddDepPage", "{\"orgId\":\"" + unit + "\"}");
        assertTrue(l.until(() -> l.byId("et_dep") != null, T));
        l.type("et_dep", "办公室");
        android.app.Activity page = l.main;
        l.click("tv_modify");
        assertTrue(l.until(page::isFinishing, T));
        l.main = home;
        String second = dep(l, "指挥中心", unit);
        assertEquals("0", l.ajwx("contact.corpModifyDep", "{\"deptId\":\"" + second + "\",\"deptName\":\"指挥部\",\"withChat\":false}", T));
        JSONArray depts = new JSONObject(l.ajwx("contact.catalog", "{\"mode\":1,\"orgOrDeptId\":\"" + unit + "\",\"depth\":1}", T)).getJSONArray("org");
        String first = depts.getJSONObject(1).getString("orgId");
        assertEquals("办公室", depts.getJSONObject(1).getString("orgTitle"));
        assertEquals("0", l.ajwx("contact.corpDepOrder", "{\"deptId\":\"" + unit + "\",\"deptIds\":\"" + second + "," + first + "\"}", T));
        l.ajwx("contact.org", "{}", T);
        Started.open(l, home, "AuxiContactDepPage", "{\"orgId\":\"" + unit + "\"}");
        assertTrue(l.until(() -> Started.texts(l, "tv_name").equals(java.util.Arrays.asList("指挥部", "办公室")), T));
        // 办公室 renamed on its page (部门管理), saved by the title bar's 完成
        final android.app.Activity list = l.main;
        tapRow(l, "contact_list", "办公室");
        assertTrue(l.until(() -> l.main != list && l.byId("et_dep") != null, T));
        l.type("et_dep", "综合办");
        assertTrue(l.click("title_bar_t5_btn2"));
        assertTrue(l.until(() -> l.server.store.list("orgs").stream().anyMatch(o -> first.equals(o.optString("id")) && "综合办".equals(o.optString("title"))), T));

        l.main = home;
        assertEquals("0", l.ajwx("contact.corpCreateMember", "{\"orgOrDeptId\":\"" + unit + "\",\"mobile\":\"13800000082\",\"nickname\":\"李四\"}", T));
        String b = new JSONObject(l.ajwx("contact.catalog", "{\"mode\":1,\"orgOrDeptId\":\"" + unit + "\",\"depth\":1}", T))
                .getJSONArray("person").getJSONObject(1).getString("uid");
        assertEquals("0", l.ajwx("contact.corpMemberOrder", "{\"orgOrDeptId\":\"" + unit + "\",\"memberUids\":\"" + b + "," + a + "\"}", T));
        Started.open(l, home, "AuxiContactPage", "{\"orgId\":\"" + unit + "\"}");
        assertTrue(l.until(() -> Started.texts(l, "tv_name").equals(java.util.Arrays.asList("李四", "13800000081")), T));
    }

    /** The member page's admin switch saved by 完成: the member is listed as admin (the switch on when reopened), then not */
    @Test
    public void memberMadeAdminOnItsPage() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        register(l, "13800000191");
        login(l, "13800000191");
        String unit = dep(l, "应急管理局", null);
        assertEquals("0", l.ajwx("contact.corpCreateMember", "{\"orgOrDeptId\":\"" + unit + "\",\"mobile\":\"13800000192\",\"nickname\":\"王芳\"}", T));
        l.ajwx("contact.org", "{}", T);
        Started.open(l, home, "AuxiContactPage", "{\"orgId\":\"" + unit + "\"}");
        assertTrue(l.until(() -> Started.texts(l, "tv_name").contains("王芳"), T));
        final android.app.Activity list = l.main;
        for (int i = 0; i < 3; i++) {
            l.main = list;
            tapRow(l, "contact_list", "王芳");
            assertTrue(l.until(() -> l.main != list && l.byId("iv_switch") != null, T));
            // off at first, on once saved on, off once saved off
            android.graphics.drawable.Drawable shown = ((android.widget.ImageView) l.byId("iv_switch")).getDrawable();
            assertEquals(i == 1 ? com.elleno.onetalk.app.ydyj.R.drawable.switch_on : com.elleno.onetalk.app.ydyj.R.drawable.switch_off,
                    org.robolectric.Shadows.shadowOf(shown).getCreatedFromResId());
            if (i == 2) break;
            final android.app.Activity page = l.main;
            l.type("et_job", "科员");
            assertTrue(l.click("iv_switch"));
            assertTrue(l.click("title_bar_t5_btn2"));
            assertTrue(l.until(page::isFinishing, T));
        }
    }

    /** The areas of the units on the area page; a user's two units on the switch page */
    @Test
    public void areasAndUnits() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        register(l, "13800000091");
        login(l, "13800000091");
        l.ajwx("contact.corpCreateDep", "{\"deptName\":\"应急管理局\",\"govArea\":\"/广东省/深圳市\"}", T);
        l.ajwx("contact.corpCreateDep", "{\"deptName\":\"消防救援队\",\"govArea\":\"/广东省/广州市\"}", T);
        assertEquals("[\"/广东省/广州市\",\"/广东省/深圳市\"]", new JSONArray(l.ajwx("user.searchAd", "{\"p\":\"/广东省\"}", T)).toString().replace("\\/", "/"));
        Started.open(l, home, "AuxiSearchAdPage", "{}");
        assertTrue(l.until(() -> Started.texts(l, "tv_org").equals(java.util.Arrays.asList("广东省")), T));
        Started.open(l, home, "AuxiDepReadPage", "{}");
        assertTrue(l.until(() -> Started.texts(l, "tv_org").equals(java.util.Arrays.asList("应急管理局", "消防救援队")), T));
    }

    /** the picture view id tapped, the gallery (相册 of its dialog) gives file: the hint beside it changes */
    static void pickPicture(Launcher l, String id, java.io.File file) throws Exception {
        assertTrue(l.click(id));
        com.elleno.onetalk.calls.InCallToolsFromStartTest.choose(l, "相册");
        assertTrue(l.until(() -> l.main instanceof com.zhihu.matisse.ui.MatisseActivity, T));
        l.main.setResult(android.app.Activity.RESULT_OK, new android.content.Intent()
                .putParcelableArrayListExtra(com.zhihu.matisse.ui.MatisseActivity.EXTRA_RESULT_SELECTION,
                        new java.util.ArrayList<>(java.util.Arrays.asList(android.net.Uri.fromFile(file))))
                .putStringArrayListExtra(com.zhihu.matisse.ui.MatisseActivity.EXTRA_RESULT_SELECTION_PATH,
                        new java.util.ArrayList<>(java.util.Arrays.asList(file.getPath())))
                .putExtra(com.zhihu.matisse.ui.MatisseActivity.EXTRA_RESULT_ORIGINAL_ENABLE, true));
        l.main.finish();
        assertTrue(l.until(() -> l.byId(id) != null && "点击修改".equals(((android.widget.TextView)
                ((android.view.ViewGroup) l.byId(id).getParent()).getChildAt(1)).getText().toString()), T));
    }

    /** the text of the view id on top */
    static String text(Launcher l, String id) {
        return ((android.widget.TextView) l.byId(id)).getText().toString();
    }

    /**
     * 个人信息 of a new user: an application to a unit found by search, one for a new unit (its
     * name asked for) that the auditor, told of it, opens with its licence and card and agrees to
     * with the job title edited: the unit is made, the applicant in it with that title; the
     * applicant, told, has its contacts reload and the unit listed
     */
    @Test
    public void newUserAppliesToUnits() throws Exception {
        Launcher l = Started.atServers(boot());
        l.destroyFinished = true;
        android.app.Activity home = l.main;
        register(l, "13800000231");
        String auditor = login(l, "13800000231");
        PagesEndpoints.org(l.server.store, PagesEndpoints.AUDITORS).put("admin", auditor);
        String unit = new JSONObject(l.ajwx("contact.corpCreateDep", "{\"deptName\":\"海事局\",\"govArea\":\"/广东省/深圳市\"}", T)).getString("orgId");
        register(l, "13800000232");
        String me = login(l, "13800000232");
        l.grant(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String edit = "{\"key\":\"AuxiDepEditPage\",\"intent\":\"TaskActivity\"}";
        l.ajwx("open", edit, 3000);
        assertTrue(l.until(() -> l.byId("btn_submit") != null, T));

        // a unit searched, a job, the card
        l.type("et_name", "张伟");
        assertTrue(l.click("et_org"));
        assertTrue(l.until(() -> l.byId("search_edit") != null, T));
        l.type("search_edit", "海事");
        assertTrue(l.until(() -> Started.texts(l, "tv_org").contains("海事局"), T));
        tapRow(l, "rv_list", "海事局");
        assertTrue(l.until(() -> l.byId("et_org") != null && "海事局".equals(text(l, "et_org")), T));
        assertTrue(l.click("ll_choose2"));
        pickPicture(l, "iv_add", image("card.png", "card"));
        assertTrue(l.click("btn_submit"));
        assertTrue(l.until(() -> l.byId("btn_enter") != null, T));
        java.util.function.IntFunction<JSONObject> form = i -> l.server.store.list("appforms").stream().filter(f -> me.equals(f.optString("uid")))
                .collect(java.util.stream.Collectors.toList()).get(i);
        assertEquals(unit + " 张伟 单位管理员", form.apply(0).optString("orgId") + " " + form.apply(0).optString("name") + " " + form.apply(0).optString("jobTitle"));
        assertTrue(form.apply(0).optString("certFile").length() > 0);
        assertTrue(l.click("btn_enter"));

        // a new unit: its name asked for; then named, typed, placed, its licence
        assertTrue(l.until(() -> l.main == home, T));
        l.ajwx("open", edit, 3000);
        assertTrue(l.until(() -> l.byId("tv_add") != null, T));
        assertTrue(l.click("tv_add"));
        l.type("et_name", "张伟");
        assertTrue(l.click("ll_choose1"));
        assertTrue(l.click("btn_submit"));
        assertEquals("请输入单位名称", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        l.type("et_org_name", "云帆科技有限公司");
        assertTrue(l.click("et_org_type"));
        com.elleno.onetalk.calls.InCallToolsFromStartTest.choose(l, "工商企业");
        assertTrue(l.click("et_org_ad"));
        for (String area : new String[]{"广东省", "深圳市"}) {
            assertTrue(l.until(() -> Started.texts(l, "tv_org").contains(area), T));
            tapRow(l, "rv_list", area);
        }
        assertTrue(l.until(() -> l.byId("btn_search_ad").isEnabled() && Started.texts(l, "tv_org").isEmpty(), T));
        assertTrue(l.click("btn_search_ad"));
        assertTrue(l.until(() -> l.byId("et_org_ad") != null && "广东省/深圳市".equals(text(l, "et_org_ad")), T));
        pickPicture(l, "iv_img", image("licence.png", "licence"));
        pickPicture(l, "iv_add", image("card2.png", "card"));
        assertTrue(l.click("btn_submit"));
        assertTrue(l.until(() -> l.byId("btn_enter") != null, T));
        JSONObject applied = form.apply(1);
        assertEquals("cn-auditor-group 云帆科技有限公司 2 /广东省/深圳市 法人代表", applied.getString("orgId") + " " + applied.getString("orgName")
                + " " + applied.getInt("orgType") + " " + applied.getString("govArea") + " " + applied.getString("jobTitle"));
        assertTrue(applied.getString("licFile").length() > 0 && applied.getString("certFile").length() > 0);

        // the auditor opens it from its link: licence and card shown; the job title edited and agreed, the unit is made with the applicant in it
        assertTrue(l.click("btn_enter"));
        assertTrue(l.until(() -> l.main == home, T));
        login(l, "13800000231");
        l.ajwx("user.verify", "{}", T);
        assertTrue(l.until(() -> "加入申请 张伟申请加入「云帆科技有限公司」".equals(Started.notification()), T));
        l.ajwx("notice.open", "{\"url\":\"app:audit?orgId=cn-auditor-group&uid=" + me + "\"}", T);
        assertTrue(l.until(() -> l.byId("iv_img") != null && ((android.widget.ImageView) l.byId("iv_img")).getDrawable() != null
                && l.byId("iv_add") != null && ((android.widget.ImageView) l.byId("iv_add")).getDrawable() != null, T));
        assertTrue(l.click("iv_edit_job"));
        l.type("et_job", "总经理");
        assertTrue(l.click("btn_agree"));
        assertTrue(l.until(() -> l.server.store.list("orgs").stream().anyMatch(o -> "云帆科技有限公司".equals(o.optString("title"))
                && o.optInt("type") == 2 && "/广东省/深圳市".equals(o.optString("govArea")) && o.optJSONObject("members").has(me)), T));
        assertEquals("the job title as the auditor edited it", "总经理", l.server.store.list("orgs").stream().filter(o -> "云帆科技有限公司".equals(o.optString("title")))
                .findFirst().get().getJSONObject("members").getJSONObject(me).getString("jobTitle"));

        // the applicant, back and listening, hears the decision; its contacts reload (system 230): the unit is listed
        l.main = home;
        l.ajwx("user.clear", "{}", T);
        login(l, "13800000232");
        final int loads = java.util.Collections.frequency(l.server.log, "GET contact.list");
        l.ajwx("user.verify", "{}", T);
        assertTrue(l.until(() -> "申请结果 您加入「云帆科技有限公司」的申请已通过".equals(Started.notification())
                && java.util.Collections.frequency(l.server.log, "GET contact.list") > loads, T));
        assertTrue(l.ajwx("contact.org", "{}", T).contains("云帆科技有限公司"));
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

    /** The phone book read, the caller-ID card for a colleague's call, the provider call */
    @Test
    public void phoneBookAndCallerCard() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
        Launcher l = boot();
        register(l, "13800000051");
        login(l, "13800000051");
        String unit = new JSONObject(l.ajwx("contact.corpCreateDep", "{\"deptName\":\"应急管理局\"}", T)).getString("orgId");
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

    /** the text of the QR code in bitmap (ZXing), or null */
    static String decode(android.graphics.Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w, h, pixels))),
                    // the image is the code alone: read as such, the logo in its middle does not hide it
                    java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** a PNG of the QR code of text (ZXing), or of nothing but white when text is null */
    static java.io.File image(String name, String text) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.WHITE);
        if (text != null) {
            com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) if (m.get(x, y)) bitmap.setPixel(x, y, android.graphics.Color.BLACK);
            }
        }
        java.io.File file = new java.io.File(Launcher.app().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** the gallery answers the scanner page's pick with file */
    /** taps the row of the list that shows the text */
    static void tapRow(Launcher l, String list, String text) {
        android.view.View row = null;
        for (android.view.View v : Launcher.find(l.byId(list), android.widget.TextView.class, new java.util.ArrayList<>())) {
            if (text.equals(((android.widget.TextView) v).getText().toString())) row = v;
        }
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (android.view.View) row.getParent();
        row.performClick();
    }

    static void pick(Launcher l, java.io.File file) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                org.robolectric.Shadows.shadowOf(l.main).getNextStartedActivityForResult();
        org.robolectric.Shadows.shadowOf(l.main).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
    }

    /** The user's own QR code shown and read back; a colleague's code scanned from a picked image */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void personalQrCodeAndScanner() throws Exception {
        Launcher l = boot();
        register(l, "13800000061");
        register(l, "13800000062");
        String other = login(l, "13800000062");
        String me = login(l, "13800000061");
        assertEquals(me, new JSONObject(l.ajwx("user.info", "{}", T)).getString("uid"));

        // my card, laid over the page: its QR code leads to my user page
        l.ajwx("layout", "{\"type\":\"$t\",\"key\":\"AuxiQRCodeDisplay\",\"entry\":\"onQRCode\"}", 3000);
        assertTrue(l.until(() -> l.byId("iv_qrcode") != null, T));
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) l.byId("iv_qrcode")).getDrawable()).getBitmap();
        assertEquals(l.server.baseUrl() + "/mobile/user-info.html?id=" + me, decode(qr));

        // the scanner page as the page opens it; an image without a code is refused, the
        // colleague's code opens the colleague's user page
        com.elleno.app.CoreActivity home = (com.elleno.app.CoreActivity) l.main;
        l.ajwx("open", "{\"key\":\"AuxiQRCodeScannerPage\",\"intent\":\"TaskActivity\",\"extra\":{\"analyse\":0}}", 3000);
        assertTrue(l.until(() -> l.byId("ll_choose") != null, T));
        assertTrue(l.click("ll_choose"));
        pick(l, image("blank.png", null));
        assertTrue(l.until(() -> "无法识别图片中的二维码".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), T));
        assertTrue(l.click("ll_choose"));
        com.elleno.app.CoreActivity scanner = (com.elleno.app.CoreActivity) l.main;
        pick(l, image("card.png", l.server.baseUrl() + "/mobile/user-info.html?id=" + other));
        assertTrue(l.until(() -> scanner.isFinishing(), T));
        com.elleno.util.JsonModal detail = (com.elleno.util.JsonModal) home.getShared("user_detail", true);
        assertEquals(other, detail.getString("uid"));
        assertTrue(detail.optBoolean("addIfNecessary"));
    }

    /** A user in no unit opens the unit switch page: it tells them to apply to one */
    @Test
    public void unitPageOfAUserInNoUnit() throws Exception {
        Launcher l = boot();
        android.app.Activity home = l.main;
        register(l, "13800000571");
        login(l, "13800000571");
        Started.open(l, home, "AuxiDepReadPage", "{}");
        assertTrue(l.until(() -> l.byId("tv_hint") != null && text(l, "tv_hint").startsWith("您还没有加入单位"), T));
    }
}
