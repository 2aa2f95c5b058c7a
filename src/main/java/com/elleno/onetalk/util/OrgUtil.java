/*
 * Synchronises an organisation directory of departments and people for the signed-in account, and
 * serves it to callers from the CoreInfo cache or from the server. There are two sync routes. An
 * incremental one pulls rows changed since a stored modified stamp and rewrites them into the
 * org_t and org_c SQLite tables. The other fetches the corporation list through getContacts2 and
 * stores the result in CoreInfo. Lookups such as getContacts, joinNext and getMgr read the cached
 * org map, and fall back to a contact.org request through getOnline when a department is absent or
 * flagged as an external link. All JSON is walked with JsonModal's cursor, so every node entered
 * with ofModal, asModal or push must be popped before the next sibling is read.
 */
package com.elleno.onetalk.util;

import android.os.Looper;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetClient;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.OrgCDiff;
import com.elleno.onetalk.data.OrgCTb;
import com.elleno.onetalk.data.OrgTDiff;
import com.elleno.onetalk.data.OrgTTb;
import com.elleno.social.AccountUtil;
import com.elleno.social.ClauseUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskCallRef;
import com.elleno.util.TaskDispatcher;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Every member is static; cached state lives in CoreInfo, user preferences, shared settings and
 * the two SQLite tables.
 */
public class OrgUtil {

    /**
     * Marker searched for as plain text inside a department's extras JSON string; when present,
     * the department is an external link whose children are fetched online and whose counts come
     * from sub_org_num and person_num.
     */
    private static final String FL_ORGLINK = "\"orglink\":1";
    /**
     * Text that precedes an alias value inside extras; copyOrg reads the characters after it, up
     * to the next double quote, as the display title.
     */
    private static final String FL_ALIAS = "\"alias\":\"";

    /**
     * User-preference key for the highest modified stamp applied by the incremental sync;
     * getContacts also looks it up in shared settings and skips a checked refresh when it is
     * present.
     */
    public static final String KEY_ORG_MODIFIED = "org_modified";
    /**
     * Shared-settings key holding the wall-clock millis of the last corp.list sync that returned
     * at least one entry; getContacts uses it to avoid resyncing within one second.
     */
    public static final String KEY_ORG_V1_MODIFIED = "org_v1_modified";

    /**
     * Applies one batch of department changes, with list already positioned on the org array; max
     * is raised to the largest modified stamp seen so the caller can persist it. Each row is first
     * deleted and then reinserted unless status is 9, so status 9 acts as a delete. Returns false
     * on the first SQLite failure or when the activity is finishing, with the cursor back on the
     * array.
     */
    private static boolean updateOrg(CoreActivity main, JsonModal list, String uid, AtomicLong max) {
        final String whereRoot = SQLite.getClause("wr_uid_orgId_for_root");
        final String whereChild = SQLite.getClause("wr_uid_orgId_parentOrgId");
        final String[] diff = ClauseUtil.getDiff(OrgTDiff.class);
        final String[] keys = ClauseUtil.getColumns(OrgTTb.class);
        final int len = list.length();
        ProgressBuilder pb = null;
        // Large batches get a progress message estimating 20 ms per row; for example, 2500 rows
        // shows 50 seconds.
        if (len >= 1000) {
            pb = new ProgressBuilder(main);
            pb.show("部门同步需要约" + (len*20/1000) + "秒，请耐心等待");
        }
        for (int i=0; i < len; i++) {
            list.ofModal(i);
            // max is tracked over every row, deleted ones included, so the next lastModified
            // request skips them too.
            if (list.optLong("modified") > max.longValue()) {
                max.set(list.optLong("modified"));
            }
            String parentOrgId = list.optString("parentOrgId");
            // Root departments have no parent id, so they are matched by a separate clause without
            // parentOrgId.
            if (parentOrgId == null) {
                if (SQLiteHelper.delete("org_t", whereRoot, new String[]{uid, list.getString("orgId")}) == -1) {
                    list.pop();
                    return false;
                }
            } else {
                if (SQLiteHelper.delete("org_t", whereChild, new String[]{uid, list.getString("orgId"), parentOrgId}) == -1) {
                    list.pop();
                    return false;
                }
            }
            if (list.getInt("status") != 9) {
                // Renames server keys to column names, then copies only the OrgTTb columns; uid
                // here is the owning account, not a field of the department.
                ClauseUtil.mapDiff(list, diff);
                list.put("uid", uid);
                if (SQLiteHelper.save("org_t", ClauseUtil.copy(list, null, keys)) == -1) {
                    list.pop();
                    return false;
                }
            }
            // Popping on every path returns the cursor to the array before the next ofModal.
            list.pop();
            if (main.isFinishing()) return false;
        }
        if (pb != null) {
            pb.hide();
        }
        return true;
    }

    /**
     * Person counterpart of updateOrg for the org_c table, keyed by owner uid, orgId and the
     * person's uid; the same status 9 delete rule, max tracking and early-false exits apply.
     */
    private static boolean updatePer(CoreActivity main, JsonModal list, String uid, AtomicLong max) {
        final String where = SQLite.getClause("wr_uid_orgId_relUid");
        final String[] diff = ClauseUtil.getDiff(OrgCDiff.class);
        final String[] keys = ClauseUtil.getColumns(OrgCTb.class);
        final int len = list.length();
        ProgressBuilder pb = null;
        if (len >= 1000) {
            pb = new ProgressBuilder(main);
            pb.show("用户同步需要约" + (len*20/1000) + "秒，请耐心等待");
        }
        for (int i=0; i < len; i++) {
            list.ofModal(i);
            if (list.optLong("modified") > max.longValue()) {
                max.set(list.optLong("modified"));
            }
            if (SQLiteHelper.delete("org_c", where,
                    new String[]{uid, list.getString("orgId"), list.getString("uid")}) == -1) {
                list.pop();
                return false;
            }
            if (list.getInt("status") != 9) {
                // A pinyin failure is only logged; the row is still saved, just without cns.
                try {
                    list.put("cns", ContactUtil.getShortPinyin(list.getString("nickname")));
                }
                catch (Exception ex) {
                    Logger.t("OrgUtil", "create pinyin error: " + list.toGeneric(), ex);
                }
                ClauseUtil.mapDiff(list, diff);
                list.put("uid", uid);
                if (SQLiteHelper.save("org_c", ClauseUtil.copy(list, null, keys)) == -1) {
                    list.pop();
                    return false;
                }
            }
            list.pop();
            if (main.isFinishing()) return false;
        }
        if (pb != null) {
            pb.hide();
        }
        return true;
    }

    //-----------------------------------------------------------------------
    /**
     * {
     * "org" : [{
     * 	"org_id":""
     * 	,"org_title":""
     * 	,"org_count":1
     *  ,"mgr":1
     * 	,"org_type":1
     * 	,"per_count":1
     * 	,"show_order":1
     * 	,"next":{
     * 		"org" : [...]
     * 		,"per" : [...]
     *      }
     *  }]
     * ,"per" : [{
     * 	"nickname":""
     *  ,"uid":""
     * 	,"job_title":""
     * 	,"mobile": ""
     * 	,"show_order":0
     *  }]
     * }
     */
    public static JsonModal loadContactsV1(final CoreActivity main, final String uid) {
        // Reads the stored tables without any network call, and returns null if the activity
        // finishes between the two queries.
        JsonModal data = new JsonModal(false);
        final String where = ClauseUtil.getClause("wr_uid");
        JsonModal list = SQLiteHelper.queryMap("org_t", null, where, new String[]{uid}, null, null);
        if (main.isFinishing()) return null;
        data.put("org", list);

        list = SQLiteHelper.queryMap("org_c", null, where, new String[]{uid}, null, null);
        if (main.isFinishing()) return null;
        data.put("per", list);

        // More than three people are handed to ContactDefer on a worker with a cloned list, so the
        // returned per array is not the one that task walks; small lists are deferred inline.
        if (list.length() > 3) {
            TaskDispatcher.start(new ContactDefer(main, list.clone(), -1));
        }
        else {
            ContactDefer.defer(main, list, -1);
        }
        return data;
    }

    /**
     * {
     * "org" : [{}]
     * ,"per" : [{}]
     * }
     */
    public static JsonModal loadContacts(final CoreActivity main, final String uid) {
        // Builds {"org":[],"per":[]}; push creates and enters each empty array, so each one needs
        // a pop.
        JsonModal data = new JsonModal(false);
        data.push("org", true);
        data.pop();
        data.push("per", true);
        data.pop();
        return data;
    }

    /**
     * Returns a new array holding copies of the items whose modified is strictly greater than
     * modc; the source cursor ends where it began.
     */
    private static JsonModal filterBiggerThan(JsonModal list, long modc) {
        JsonModal newList = new JsonModal(true);
        final int len = list.length();
        for (int i = 0; i < len; i++) {
            list.ofModal(i);
            if (list.optLong("modified") > modc) {
                newList.putNotCast(list.toGeneric());
            }
            list.pop();
        }
        return newList;
    }

    /**
     * Trims list[key] to items changed after modc, or removes key when nothing remains. The
     * decision rests on the first item only: if it is newer than modc the array is kept whole,
     * otherwise it is filtered. Example with modc 100: stamps [90,150,80] become [150], [120,50]
     * stay as they are, and [] removes the key. A missing key leaves list untouched.
     */
    private static void increaseList(final String key, JsonModal list, long modc) {
        if (list.asModal(key) != null) {
            if (list.length() > 0) {
                boolean bad = false;
                list.ofModal(0);
                if (list.optLong("modified") <= modc) {
                    bad = true;
                }
                list.pop(); //exit item
                if (bad) { //首个数据不计算新增
                    JsonModal newOrg = filterBiggerThan(list, modc);
                    if (newOrg.length() > 0) {
                        // The array must be exited before it can be replaced or removed from its
                        // parent.
                        list.pop(); //exit org_list
                        list.push(key, newOrg);
                    }
                    else {
                        list.pop(); //exit org_list
                        list.remove(key);
                    }
                }
                list.pop(); //exit list
            }
            else {
                list.pop(); //exit org_list
                list.remove(key);
            }
        }
    }

    /**
     * Trims both the department array and the person array of a contact.org reply.
     */
    private static void increaseList(JsonModal list, long modc) {
        increaseList("org", list, modc);
        increaseList("person", list, modc);
    }

    /**
     * Incremental sync that fetches changes since the stored stamp, applies them to org_t and
     * org_c, and returns an empty listing; with check set, an empty change set returns null.
     */
    @SuppressWarnings("all")
    private static JsonModal syncContactsV1(final CoreActivity main, final String uid, boolean check) {
        // modc is the stored stamp, 0 on the first sync so everything is fetched, and is sent as
        // lastModified.
        final long modc = main.getUserPref(uid).getLong(KEY_ORG_MODIFIED, 0);
        int timeout = NetClient.SOCKET_TIMEOUT;
        // The socket timeout is raised to 600000 ms for this potentially large request, then
        // restored to its previous value right after.
        Net2Client.updateNetwork(0, 600 * 1000);
        JsonModal list = main.getMainHttp().reqModal("contact.org", null,
                new String[]{"lastModified", String.valueOf(modc)});
        Net2Client.updateNetwork(0, timeout);
        if (main.isFinishing()) return null;

        if (list != null) {
            increaseList(list, modc);
        }
        // With nothing left to apply, a checked call returns null so the caller keeps its cache,
        // while an unchecked call still returns an empty structure.
        if (list == null || !list.exist("org") && !list.exist("person")) {
            if (check) {
                return null;
            }
            return loadContacts(main, uid);
        }

        boolean ok = true;
        final AtomicLong max = new AtomicLong(modc);
        if (list.asModal("org") != null) {
            ok = updateOrg(main, list, uid, max);
            list.pop();
            if (main.isFinishing()) return null;
        }

        // People are applied only when the departments succeeded.
        if (ok && list.asModal("person") != null) {
            ok = updatePer(main, list, uid, max);
            list.pop();
            if (main.isFinishing()) return null;
        }

        // The stamp is saved only after every write succeeded, so a partial failure is retried
        // from the old stamp next time.
        if (ok) {
            main.getUserEdit(uid).putLong(KEY_ORG_MODIFIED, max.longValue()).commit();
        }
        return loadContacts(main, uid);
    }

    private static JsonModal syncContacts(final CoreActivity main, final String uid, boolean check) {
        // Fetches the corp.list structure with children under nextV2; getContacts2 always returns
        // a modal, so this never yields null.
        JsonModal result = getContacts2(main, null, null, true);
        // The timestamp is recorded only when at least one corporation came back.
        if (result.length() > 0) {
            main.setShared(KEY_ORG_V1_MODIFIED, System.currentTimeMillis());
        }
        return result;
    }

    /**
     * Refreshes CoreInfo's org contacts for the account from info.getUid().
     */
    public static void syncContacts(final CoreActivity main, boolean check) {
        CoreInfo info = (CoreInfo) main.getSetting();
        JsonModal result = syncContacts(main, info.getUid(), check);
        if (result != null) {
            info.setOrgContacts(result);
        }
    }

    /**
     * Copies one cached department into the item the target cursor is currently on.
     */
    private static void copyOrg(final JsonModal from, final JsonModal to) {
        to.putNotCast("org_id", from.opt("org_id"));
        to.putNotCast("org_title", from.opt("org_title"));
        to.putNotCast("org_type", from.opt("org_type"));
        to.putNotCast("show_order", from.opt("show_order"));

        String extras = from.optString("extras");
        // External-link departments carry sub_org_num and person_num; when both are null the item
        // is marked no_count instead of showing zeros.
        if (extras != null && extras.contains(FL_ORGLINK)) {
            if (from.isNull("sub_org_num") && from.isNull("person_num")) {
                to.putNotCast("no_count", true);
            } else {
                to.putNotCast("org_count", from.optInt("sub_org_num"));
                to.putNotCast("per_count", from.optInt("person_num"));
            }
        }
        else {
            to.putNotCast("org_count", from.opt("org_count"));
            to.putNotCast("per_count", from.opt("per_count"));
        }

        // Example: extras {"alias":"Sales"} sets org_title to Sales, overriding the title copied
        // above. The alias value has to be followed by a closing quote for the substring end to be
        // found.
        if (extras != null && extras.contains(FL_ALIAS)) {
            int idx = extras.indexOf(FL_ALIAS) + FL_ALIAS.length();
            to.putNotCast("org_title", extras.substring(idx, extras.indexOf('\"', idx)));
        }
        to.putNotCast("mgr", from.opt("mgr"));
    }

    /**
     * Returns the org and per listing for one department, or for the top level when orgId is null.
     * An empty cache triggers a full sync first. With check set and orgId null, the refresh is
     * skipped and null returned when KEY_ORG_MODIFIED is present. Cached departments are read from
     * the org map, while missing or external-link ones are fetched through getOnline.
     */
    public static JsonModal getContacts(final CoreActivity main, CoreInfo info, final String orgId, boolean check) {
        if (info.getPerList() == null) { //尝试同步数据
            JsonModal result = syncContacts(main, info.getUid(), false);
            if (result == null) return null;
            info.setOrgContacts(result);
        }
        else if (orgId == null && check) {
            if (main.getShared(KEY_ORG_MODIFIED, false) != null) {
                return null;
            }
            JsonModal result = syncContacts(main, info.getUid(), true);
            if (result == null) return null;
            info.setOrgContacts(result);
        }

        JsonModal r;
        if (orgId == null) {
            if (!check) {
                Object modV1 = main.getShared(KEY_ORG_V1_MODIFIED, false);
                // Unchecked top-level calls resync when the last successful sync is unknown or
                // more than 1000 ms old.
                if (modV1 == null || System.currentTimeMillis() - (long)modV1 > 1000) {
                    JsonModal result = syncContacts(main, info.getUid(), true);
                    if (result != null) {
                        info.setOrgContacts(result);
                    }
                }
            }
            // Builds {"org":[...]} with one item per root department, each copied through copyOrg.
            r = new JsonModal(false);
            r.push("org", true);
            JsonModal m = info.getOrgRoot();
            final int len = m.length();
            for (int i = 0; i < len; i++) {
                m.ofModal(i);
                r.push(false);
                copyOrg(m, r);

                r.pop(); //exit org_item
                m.pop(); //exit root
            }
            r.pop(); //exit org_list
        }
        else {
            JsonModal m = info.getOrgMap();
            if (m.asModal(orgId) == null) {
                //缓存中没有此部门，线上查询
                r = getOnline(main, info, orgId);
            }
            else {
                String extras = m.optString("extras");
                if (extras != null && extras.contains(FL_ORGLINK)) {
                    //外链部门，跳出子结构后线上查询
                    m.pop();
                    r = getOnline(main, info, orgId);
                }
                else {
                    r = new JsonModal(false);
                    r.push("org", true);
                    // Each entry under the node's next is copied; both next and the node are then
                    // popped so the org map cursor is back at its root.
                    if (m.asModal("next") != null) {
                        final int len = m.length();
                        for (int i = 0; i < len; i++) {
                            m.ofModal(i);
                            r.push(false);
                            copyOrg(m, r);

                            r.pop(); //exit org_item
                            m.pop(); //exit next
                        }
                        m.pop();
                    }
                    m.pop();
                    r.pop(); //exit org_list

                    // People come from the per map keyed by orgId rather than from the org node.
                    r.putNotCast("per", info.getPerMap().opt(orgId));
                }
            }
        }
        return r;
    }

    /**
     * Attaches a next object holding each listed department's children, taken from cache or
     * fetched online; result must hold an org array.
     */
    public static void joinNext(CoreActivity main, CoreInfo info, JsonModal result) {
        result.ofModal("org");
        final int l = result.length();
        for (int i = 0; i < l; i++) {
            result.ofModal(i);
            result.put("next", getCacheOrOnline(main, info, result.getString("org_id")));
            result.pop();
        }
        result.pop();
    }
    /**
     * Returns {"org","per"} copied from a cached node's next when that is an object, an empty
     * object when it is not, or getOnline's result when the department is not cached.
     */
    private static JsonModal getCacheOrOnline(CoreActivity main, CoreInfo info, String orgId) {
        JsonModal r, m = info.getOrgMap();
        if (m.asModal(orgId) == null) {
            r = getOnline(main, info, orgId);
        }
        else {
            r = null;
            if (m.asModal("next") != null) {
                if (m.isObject()) {
                    r = new JsonModal(false);
                    r.putNotCast("org", m.opt("org"));
                    r.putNotCast("per", m.opt("per"));
                }
                m.pop();
            }
            if (r == null) {
                r = new JsonModal(false);
            }
            m.pop();
        }
        return r;
    }
    /**
     * For each department in result that is also in the org map, moves the node's nextV2 (filled
     * by getContacts2) into the result item as next, so each nextV2 is handed out once. The node's
     * extras are then replaced with the orglink marker, which makes isOnline and getContacts fetch
     * that department online from then on.
     */
    public static void joinNextV2(CoreInfo info, JsonModal result) {
        if (result.asModal("org") != null) {
            final int l = result.length();
            for (int i=0; i<l; i++) {
                result.ofModal(i);
                JsonModal m = info.getOrgMap();
                if (m.asModal(result.getString("org_id")) != null) {
                    Object n = m.remove("nextV2");
                    if (n != null) {
                        result.putNotCast("next", n);
                    }
                    m.put("extras", "{\"orglink\":1}"); //特殊渠道的联系人，不作缓存
                    m.pop();
                }
                result.pop();
            }
            result.pop();
        }
    }

    public static JsonModal reqData(CoreActivity main, String url, Object entity) {
        return main.getMainHttp().reqModal(url, null, entity);
    }
    public static JsonModal reqSafe(CoreActivity main, String url, Object entity) {
        // On the main thread the request runs on a worker while this thread waits up to 15
        // seconds; on any other thread it runs directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The worker reaches reqData by name and parameter types, so that method's signature
            // must stay in step with this class array.
            TaskCallRef task = new TaskCallRef(OrgUtil.class, "reqData",
                    new Class[]{CoreActivity.class, String.class, Object.class}, new Object[]{main, url, entity});
            TaskDispatcher.startLatch(task, 15 * 1000);
            return (JsonModal) task.value();
        }
        else {
            return reqData(main, url, entity);
        }
    }
    /**
     * Converts a server person in camelCase into the cached snake_case form; the server uid
     * becomes rel_uid.
     */
    private static void mapPerson(CoreActivity main, JsonModal from, JsonModal to) {
        to.putNotCast("rel_uid", from.opt("uid"));
        to.putNotCast("nickname", from.opt("nickname"));

        to.putNotCast("org_id", from.opt("orgId"));
        to.putNotCast("org_title", from.opt("orgTitle"));
        to.putNotCast("job_title", from.opt("jobTitle"));

        to.putNotCast("mobile", from.opt("mobile"));
        to.putNotCast("mobiles", from.opt("mobiles"));
        to.putNotCast("show_order", from.opt("showOrder"));

        to.putNotCast("admin_flag", from.opt("adminFlag"));
        to.putNotCast("open_flag", from.opt("openFlag"));

        // Avatar fields are copied only when avatarType is positive, and checkAvatar then gets the
        // person's uid and the target item.
        if (from.optInt("avatarType") > 0) {
            to.putNotCast("avatar_type", from.get("avatarType"));
            to.putNotCast("avatar_modified", from.get("avatarModified"));
            AccountUtil.checkAvatar(main, from.optString("uid"), to, -1);
        }
    }
    private static void mapDept(JsonModal from, JsonModal to) {
        to.putNotCast("org_id", from.opt("orgId"));
        to.putNotCast("org_title", from.opt("orgTitle"));
        to.putNotCast("org_type", from.opt("orgType"));
        to.putNotCast("chat_flag", from.opt("chatFlag"));
        to.putNotCast("parent_org_id", from.opt("parentOrgId"));
        to.putNotCast("show_order", from.opt("showOrder"));
    }
    /**
     * Department mapping plus rdn and icon, used for corporation listings.
     */
    private static void mapDept2(JsonModal from, JsonModal to) {
        mapDept(from, to);
        to.putNotCast("rdn", from.opt("rdn"));
        to.putNotCast("icon", from.opt("icon"));
    }
    /**
     * 部门不在缓存中或为外链部门时需线上查询
     */
    public static boolean isOnline(CoreInfo info, String orgId) {
        // Returns true when the department is missing from the org map or flagged orglink; the map
        // cursor is popped on the found path.
        JsonModal m = info.getOrgMap();
        if (m.asModal(orgId) != null) {
            String extras = m.optString("extras");
            if (extras != null && extras.contains(FL_ORGLINK)) {
                m.pop();
                return true;
            }
            m.pop();
            return false;
        }
        return true;
    }
    /**
     * Fetches one level (depth 1) under orgId and maps it into {"per":[...],"org":[...]}; returns
     * an empty object when the request fails.
     */
    public static JsonModal getOnline(CoreActivity main, CoreInfo info, final String orgId) {
        JsonModal list = OrgUtil.reqSafe(main, "contact.org",
                new String[] { "mode", "1", "orgOrDeptId", orgId, "depth", "1" });
        JsonModal r = new JsonModal(false);
        if (list != null) {
            boolean mgr = false;
            final String myUid = info.getUid();

            // People are mapped first because the mgr flag found among them is stamped on every
            // sub-department below.
            if (list.asModal("person") != null) {
                r.push("per", true);
                final int len = list.length();
                for (int i = 0; i < len; i++) {
                    list.ofModal(i);

                    r.push(false);
                    mapPerson(main, list, r);

                    // mgr becomes true only when the current user appears here with a nonzero
                    // adminFlag.
                    if (!mgr && list.optInt("adminFlag") != 0 && myUid.equals(list.opt("uid"))) {
                        mgr = true;
                    }

                    r.pop(); //exit item -> per_list
                    list.pop(); //exit item -> list
                }
                r.pop(); //exit per_list
                list.pop();
            }
            if (list.asModal("org") != null) {
                r.push("org", true);
                final int len = list.length();
                for (int i = 0; i < len; i++) {
                    list.ofModal(i);
                    String curOrgId = list.optString("orgId");
                    // The reply also lists the requested department itself, which is left out so
                    // only its children remain.
                    if (orgId.equals(curOrgId)) {
                        list.pop();
                        continue;
                    }
                    r.push(false);
                    mapDept(list, r);
                    if (list.isNull("subOrgNum") && list.isNull("personNum")) {
                        r.putNotCast("no_count", true);
                    } else {
                        r.putNotCast("org_count", list.optInt("subOrgNum"));
                        r.putNotCast("per_count", list.optInt("personNum"));
                    }
                    if (mgr) {
                        r.putNotCast("mgr", 1);
                    }
                    // An alias inside the extras object overrides the mapped title.
                    if (list.asModal("extras") != null) {
                        if (list.exist("alias")) {
                            r.putNotCast("org_title", list.opt("alias"));
                        }
                        list.pop();
                    }

                    r.pop(); //exit item -> org_list
                    list.pop(); //exit item -> list
                }
                r.pop(); //exit org_list
                list.pop(); //exit org_list
            }
        }
        return r;
    }
    /**
     * Looks up a single person via contact.public, using the activity at index 0; returns null
     * when the request fails.
     */
    public static JsonModal getPublic(String relUid) {
        CoreActivity main = CoreActivity.getActivity(0);
        JsonModal item = OrgUtil.reqSafe(main, "contact.public",
                new String[] { "idt", "0", "id", relUid });
        JsonModal modal = null;
        if (item != null) {
            modal = new JsonModal(false);
            mapPerson(main, item, modal);
        }
        return modal;
    }
    /**
     * Finds relUid among the direct people of orgId; returns null when the request fails or the
     * person is not listed.
     */
    public static JsonModal getPublic(final String orgId, final String relUid) {
        CoreActivity main = CoreActivity.getActivity(0);
        JsonModal list = OrgUtil.reqSafe(main, "contact.org",
                new String[] { "mode", "1", "orgOrDeptId", orgId, "depth", "1" });
        JsonModal modal = null;
        if (list != null && list.asModal("person") != null) {
            final int len = list.length();
            for (int i=0; i<len; i++) {
                list.ofModal(i);
                String uid = list.optString("uid");
                if (relUid.equals(uid)) {
                    modal = new JsonModal(false);
                    mapPerson(main, list, modal);
                    list.pop(); //exit item -> list
                    break;
                }
                list.pop(); //exit item -> list
            }
            list.pop();
        }
        return modal;
    }
    /**
     * Fetches orgId with depth 0 and returns only its own mapped entry, or null when the reply
     * does not list it.
     */
    public static JsonModal getDept(final String orgId) {
        CoreActivity main = CoreActivity.getActivity(0);
        JsonModal list = OrgUtil.reqSafe(main, "contact.org",
                new String[] { "mode", "1", "orgOrDeptId", orgId, "depth", "0" });
        JsonModal modal = null;
        if (list != null && list.asModal("org") != null) {
            final int len = list.length();
            for (int i = 0; i < len; i++) {
                list.ofModal(i);
                String curOrgId = list.optString("orgId");
                if (orgId.equals(curOrgId)) {
                    modal = new JsonModal(false);
                    mapDept(list, modal);
                    list.pop(); //exit item -> list
                    break;
                }
                list.pop(); //exit item -> list
            }
            list.pop();
        }
        return modal;
    }
    /**
     * Returns the cached mgr value for orgId. When that is absent, asks contact.admin and caches
     * adminFlag back into the node if the department is in the org map. Returns null when the
     * request fails.
     */
    public static Object getMgr(CoreActivity main, CoreInfo info, final String orgId) {
        JsonModal m = info.getOrgMap();
        if (m.asModal(orgId) != null) {
            Object o = m.opt("mgr");
            m.pop();
            if (o != null) {
                return o;
            }
        }
        JsonModal data = main.getMainHttp().reqModal("contact.admin", new String[] { orgId }, null);
        Object o = null;
        if (data != null) {
            o = data.optInt("adminFlag");
            if (m.asModal(orgId) != null) {
                m.putNotCast("mgr", o);
                m.pop();
            }
        }
        return o;
    }
    /**
     * Loads the cache through a full sync when no person list exists yet, then returns the list
     * held by info.
     */
    public static JsonModal getContacts(CoreActivity main, CoreInfo info) {
        if (info.getPerList() == null) {
            JsonModal result = syncContacts(main, info.getUid(), false);
            if (result == null) return null;
            info.setOrgContacts(result);
        }
        return info.getPerList();
    }
    /**
     * Linear search of the cached person list by rel_uid; returns a clone of the match, or null
     * when none matches or the sync fails.
     */
    public static JsonModal getContact(CoreActivity main, CoreInfo info, final String uid) {
        if (info.getPerList() == null) {
            JsonModal result = syncContacts(main, info.getUid(), false);
            if (result == null) return null;
            info.setOrgContacts(result);
        }
        JsonModal result = info.getPerList();
        final int len = result.length();
        JsonModal o = null;
        for (int i = 0; i < len; i++) {
            result.ofModal(i);
            if (result.get("rel_uid").equals(uid)) {
                o = result.clone();
                result.pop();
                break;
            }
            result.pop();
        }
        return o;
    }

    /**
     * Removes every stored department and person row owned by uid.
     */
    public static void deleteAll(String uid) {
        SQLiteHelper.delete("org_t", "uid=?", new String[] { uid });
        SQLiteHelper.delete("org_c", "uid=?", new String[] { uid });
    }

    /**
     * Maps one corp.list entry or corp.uri reply into r: header fields, then persons into per and
     * orgs into org. When noPath is true, org entries lacking orgId are skipped.
     */
    private static void mapContacts2(CoreActivity main, JsonModal list, JsonModal r,
                                     boolean noPath) {
        r.putNotCast("org_id", list.opt("orgId"));
        r.putNotCast("org_title", list.opt("orgTitle"));
        r.putNotCast("path", list.opt("path"));
        r.putNotCast("cursor", list.opt("cursor"));
        r.putNotCast("total", list.opt("total"));

        if (list.asModal("persons") != null) {
            r.push("per", true);
            final int len = list.length();
            for (int i = 0; i < len; i++) {
                list.ofModal(i);
                r.push(false);
                mapPerson(main, list, r);
                r.pop(); //exit item -> per_list
                list.pop(); //exit item -> list
            }

            r.pop();
            list.pop();
        }
        if (list.asModal("orgs") != null) {
            r.push("org", true);
            int len = list.length();
            for (int i = 0; i < len; i++) {
                list.ofModal(i);
                if (noPath && list.isNull("orgId")) {
                    list.pop();
                    continue;
                }
                r.push(false);
                mapDept2(list, r);
                // Same count rule as getOnline: when both counts are null the item is marked
                // no_count.
                if (list.isNull("subOrgNum") && list.isNull("personNum")) {
                    r.putNotCast("no_count", true);
                } else {
                    r.putNotCast("org_count", list.optInt("subOrgNum"));
                    r.putNotCast("per_count", list.optInt("personNum"));
                }
                r.pop();
                list.pop(); //exit item -> list
            }
            r.pop();
            list.pop();
        }
    }

    /**
     * 分页获取联系人（不适用部门下的非打包联系人）
     * {
     *     "org_id":"",
     *     "org_title":"",
     *     "path":[{"org_id":"","org_title":"","_rdn":""},{}],
     *     "cursor":"",
     *     "total":0,
     *     "org":[
     *         {
     *             "org_id":"",
     *             "org_title":"",
     *             "org_type":"",
     *             "chat_flag":0,
     *             "parent_org_id":"",
     *             "org_count":0,
     *             "per_count":0,
     *             "show_order":"",
     *             "rdn":"",
     *             "icon":""
     *         }
     *     ],
     *     "per":[
     *         {
     *             "rel_uid":"",
     *             "nickname":"",
     *             "org_id":"",
     *             "org_title":"",
     *             "job_title":"",
     *             "mobile":"",
     *             "mobiles":"",
     *             "show_order":"",
     *             "admin_flag":0,
     *             "open_flag":0,
     *             "avatar_type":0,
     *             "avatar_modified":0
     *         }
     *     ]
     * }
     */
    public static JsonModal getContacts2(CoreActivity main, final String orgId, String[] params,
                                         boolean noPath) {
        // With orgId null, lists corporations from corp.list; otherwise fetches orgId plus params
        // through corp.uri. Always returns a modal, which is empty when the request fails.
        JsonModal r = new JsonModal(false);
        if (orgId == null) {
            JsonModal list = main.getMainHttp().reqModal("corp.list", null, null);
            if (list == null || list.length() <= 0) {
                //请求失败或者无部门角色
            }
            else {
                r.push("org", true);
                final int len = list.length();
                for (int i=0; i<len; i++) {
                    list.ofModal(i);
                    r.push(false);
                    mapContacts2(main, list, r, noPath);

                    //移动下级选择渠道
                    Object nextOrg = r.remove("org");
                    Object nextPer = r.remove("per");
                    r.push(noPath ? "nextV2" : "next", false);
                    r.putNotCast("org", nextOrg);
                    r.putNotCast("per", nextPer);
                    r.pop();

                    // Corporations are ordered by their position in the reply, starting at 1.
                    r.put("show_order", i + 1);

                    r.pop();//exit item -> org_list
                    list.pop(); //exit item -> models
                }
                r.pop(); //exit org_list
            }
        }
        else {
            // The URI is orgId followed by "?" and the params as formatted by NetA2Mapper.
            String uri = NetA2Mapper.formatUrl(orgId + "?", params);
            JsonModal list = main.getMainHttp().reqModal("corp.uri", new String[] { uri }, null);
            if (list != null) {
                mapContacts2(main, list, r, noPath);
            }
        }
        return r;
    }

    /**
     * Returns the raw corp.depts reply for uid without mapping.
     */
    public static JsonModal getUserDepts(CoreActivity main, String uid) {
        return main.getMainHttp().reqModal("corp.depts", new String[] { uid }, null);
    }
}
