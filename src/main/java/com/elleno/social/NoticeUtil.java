/*
 * Keeps one user's notices in a local "notice" table, with in-memory unread counts per ctype and
 * an optional cid-keyed cache of rows stored under ctype TYPE_CACHE. create(uid) must run first,
 * since the list, read and clear methods use NT_UID and NT_UNREAD without checks. syncServer saves
 * new server notices, then listTop and checkUnread rebuild the unread map, which getBadge adds to
 * IM_UNREAD.
 */
package com.elleno.social;

import android.content.ContentValues;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.social.data.NoticeTb;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.util.HashMap;
import java.util.Map;

public class NoticeUtil {

    /**
     * Unread count per ctype, keeping only non-zero counts, so isEmpty means nothing is unread;
     * null before create and after release.
     */
    private static HashMap<Number,Number> NT_UNREAD;

    /**
     * The ctypes gathered by listTop; mtype 200 notices are stored under element 0.
     */
    private static final Number[] NT_TYPE = { 1 };

    // 聊天消息未读
    public static int IM_UNREAD;

    /**
     * For each top row, counts that ctype's unread notices in the table, stores the count in the
     * row's status field and updates NT_UNREAD, removing the entry at zero.
     */
    private static void checkUnread(JsonModal list) {
        int i = 0, count = list.length();
        String sql = ClauseUtil.getClause("wr_uid_ctype_for_unread");
        String fld = ClauseUtil.getClause("co_count");
        while (i < count) {
            list.ofModal(i);
            Number ctype = list.getInt("ctype");
            Number unread = SQLiteHelper.queryNumber(
                    "notice", fld, sql, new String[]{ NT_UID, ctype.toString() });
            if (unread == null) unread = 0; list.put("status", unread);
            if (unread.intValue() == 0) {
                NT_UNREAD.remove(ctype);
            } else {
                NT_UNREAD.put(ctype, unread);
            }
            list.pop(); i ++;
        }
    }

    public static int getUnread() {
        if (NT_UNREAD.isEmpty()) return 0; int c = 0;
        for (Number item : NT_UNREAD.values())
            c += item.intValue(); return c;
    }

    public static int getUnread(Number ctype) {
        if (NT_UNREAD.isEmpty()) return 0;
        for (Map.Entry<Number,Number> entry : NT_UNREAD.entrySet())
            if (entry.getKey().equals(ctype))
                return entry.getValue().intValue();
        return 0;
    }

    /**
     * Notice unread plus chat unread: NT_UNREAD {1:3} with IM_UNREAD 2 gives 5. Before create,
     * only IM_UNREAD counts.
     */
    public static int getBadge() {
        return NT_UNREAD != null ? getUnread() + IM_UNREAD : IM_UNREAD;
    }

    public static int incBadge() {
        IM_UNREAD ++; return NT_UNREAD != null ?
                getBadge() : IM_UNREAD;
    }

    /**
     * Sets status 2 on all unread rows of ctype for the current user.
     */
    private static void setRead(Number ctype) {
        String sql = ClauseUtil.getClause("wr_uid_ctype_for_unread");
        ContentValues row = new ContentValues();
        row.put("status", 2);
        SQLiteHelper.update("notice", row, sql, new String[]{ NT_UID, ctype.toString() });
    }

    private static String NT_UID;
    private static HashMap<String,Object> NT_CACHE;

    /**
     * Queries each NT_TYPE newest first and joins the lists found into one array; null when no
     * query returned a list.
     */
    private static JsonModal listTop() {
        String wr_ctype = ClauseUtil.getClause("wr_uid_ctype");
        String desc_created = ClauseUtil.getClause("desc_created");
        JsonModal result = null;
        for (Number type : NT_TYPE) {
            JsonModal list = SQLiteHelper.queryMap("notice", null, wr_ctype,
                    new String[]{ NT_UID, type.toString() }, desc_created);
            if (list != null) {
                if (result == null) {
                    result = new JsonModal(true);
                } result.putNotCast(list.toGeneric());
            }
        } return result;
    }

    /**
     * A null from loads the first page and marks that ctype read in both the map and the table.
     * Otherwise from and count form SQLite's LIMIT offset,count: "20" and "10" skip 20 rows and
     * return 10. Stored extras text is turned back into JSON.
     */
    public static JsonModal listAll(Number ctype, String from, String count) {
        String sql = ClauseUtil.getClause("wr_uid_ctype"),
                order = ClauseUtil.getClause("desc_created");
        JsonModal list; // ORDER BY .. DESC LIMIT m, n
        if (from == null) {
            list = SQLiteHelper.queryMap("notice", null, sql,
                    new String[]{ NT_UID, ctype.toString() }, order, count);
            Number unread = NT_UNREAD.remove(ctype);
            if (unread != null && unread.intValue() > 0) {
                setRead(ctype);
            }
        } else { // 加载更多消息
            String limit = from + "," + count;
            list = SQLiteHelper.queryMap("notice", null, sql,
                    new String[]{ NT_UID, ctype.toString() }, order, limit);
        }
        int i = 0, len = list.length();
        while (i < len) {
            list.ofModal(i); Object o = list.opt("extras");
            if (o != null) {
                String txt = (String) o;
                o = LangUtil.text2Json(txt);
                list.putNotCast("extras", o);
            } list.pop(); i ++;
        } return list;
    }

    /**
     * Deletes every user's notices created before now minus days. 24L keeps the product long, so 7
     * days is 604,800,000 ms.
     */
    public static int clearAll(int days) {
        long min = System.currentTimeMillis();
        min -= days * 24L * 60 * 60 * 1000;
        String sql = ClauseUtil.getClause("wr_lt_created");
        return SQLiteHelper.delete("notice", sql,
                new String[]{ String.valueOf(min) });
    }

    /**
     * The unread map is cleared only when rows were actually deleted.
     */
    public static void clearAll() {
        String sql = ClauseUtil.getClause("wr_uid");
        int count = SQLiteHelper.delete("notice", sql, new String[]{ NT_UID });
        if (count > 0) NT_UNREAD.clear();
    }


    private static final int TYPE_CACHE = 10000;


    /**
     * Rewrites each server message in place as a table row: id becomes cid, mtype 200 gets ctype 1
     * and status 1, others get 0 and 0, and columns outside NoticeTb are dropped. True when the
     * batch save returns more than 0.
     */
    private static boolean addAll(JsonModal list) {
        String[] diff = ClauseUtil.getColumns(NoticeTb.class);
        int i = 0, len = list.length();
        while (i < len) {
            list.ofModal(i);
            list.put("uid", NT_UID); // 用户ID
            list.putNotCast("cid", list.remove("id")); // 消息ID
            int ctype = 0, mtype = list.getInt("mtype"); // 消息类型
            int status = 0;
            switch (mtype) {
                case 200:
                    ctype = NT_TYPE[0].intValue(); status = 1;
                    break;
            }
            list.putNotCast("ctype", ctype);
            list.putNotCast("status", status);
            JsonModal row = ClauseUtil.copy(list, null, diff);
            list.pop(); list.putNotCast(i, row.toGeneric());
            i ++;
        }
        long n = SQLiteHelper.save("notice", list);
        return n > 0;
    }

    /**
     * Sends the local badge with a PUT and returns the server's badge, or the local one without a
     * response.
     */
    public static int syncBadge(CoreActivity main) {
        int badge = getBadge();
        JsonModal result = main.getMainHttp().reqModal("notice.badge", new String[] {
                "badge", String.valueOf(badge)
        }, new NetReqParam("PUT", null));
        return result != null ? result.getInt("badge") : badge;
    }

    /**
     * asModal enters the message array and pop leaves it. The top list is rebuilt from the table
     * even when the request fails.
     */
    public static JsonModal syncServer(CoreActivity main) {
        int badge = getBadge();
        JsonModal result = main.getMainHttp().reqModal("notice.list", null,
                new String[] { "badge", String.valueOf(badge) });
        if (result != null && result.asModal("message") != null) {
            if (result.length() > 0) {
                addAll(result);
            } result.pop();
        } JsonModal list = listTop();
        if (list != null) {
            checkUnread(list);
        } return list;
    }

    public static void release() {
        NT_UNREAD = null;
        NT_UID = null;
        NT_CACHE = null;
    }
    /**
     * The same uid is a no-op. A new uid drops all state, cache included, and rebuilds unread
     * counts from the table.
     */
    public static void create(String uid) {
        if (! uid.equals(NT_UID)) {
            release(); // reset and open
            NT_UID = uid;
            NT_UNREAD = new HashMap<Number,Number>();
            JsonModal list = listTop();
            if (list != null) checkUnread(list);
        }
    }

    public static void openCache(String uid, int limit) {
        if (NT_CACHE == null) {
            NT_CACHE = new HashMap<String, Object>();
        } listCache(uid, limit);
    }

    public static void openCache(String uid) {
        openCache(uid, 0);
    }

    public static boolean isOpenCache() {
        return NT_CACHE != null;
    }

    /**
     * Loads up to limit cached rows (100 when limit is 0 or less), highest id first, keyed by cid.
     */
    private static void listCache(String uid, int limit) {
        String sql = ClauseUtil.getClause("wr_uid_ctype");
        JsonModal list = SQLiteHelper.queryMap("notice", null, sql, new String[]{uid, String.valueOf(TYPE_CACHE)},
                "id desc", limit > 0 ? String.valueOf(limit) : "100");
        int i = 0, len = list.length();
        while (i < len) {
            list.ofModal(i); Object o = list.opt("extras");
            if (o != null) {
                String txt = (String) o;
                o = LangUtil.text2Json(txt);
                list.putNotCast("extras", o);
            } if (NT_CACHE != null)
                NT_CACHE.put(list.optString("cid"), list.toGeneric());
            list.pop(); i++;
        }
    }

    /**
     * Merging on (uid, cid) makes a repeated chat_id replace its row, and the message's modified
     * time becomes created.
     */
    public static void addCache(String uid, JsonModal msg) {
        String cid = msg.optString("chat_id");
        JsonModal data = new JsonModal(false);
        data.putNotCast("uid", uid);
        data.putNotCast("cid", cid);
        data.putNotCast("ctype", TYPE_CACHE);
        data.putNotCast("mtype", 0);
        data.putNotCast("title", msg.opt("title"));
        data.putNotCast("content", msg.opt("content"));
        data.putNotCast("extras", msg.opt("extras"));
        data.putNotCast("created", msg.opt("modified"));
        String sql = ClauseUtil.getClause("wr_uid_cid");
        SQLiteHelper.merge("notice", data, sql, new String[]{uid, cid});
        if (NT_CACHE != null) NT_CACHE.put(msg.optString("chat_id"), data.toGeneric());
    }

    /**
     * Deletes from the table only when cid was in the open cache, so with the cache closed nothing
     * is removed.
     */
    public static void removeCache(String uid, String cid) {
        if (NT_CACHE != null && NT_CACHE.remove(cid) != null) {
            String sql = ClauseUtil.getClause("wr_uid_cid");
            SQLiteHelper.delete("notice", sql, new String[]{ uid, cid });
        }
    }

    public static Object getCache(String cid) {
        return NT_CACHE != null ? NT_CACHE.get(cid) : null;
    }

}
