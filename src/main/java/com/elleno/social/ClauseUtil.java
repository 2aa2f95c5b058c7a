/*
 * Holds named SQL fragments as annotated fields, and turns annotated data classes into the key
 * lists used when rows are read and written. Callers fetch a fragment by its field name through
 * getClause. getDiff yields server-name/column-name pairs that mapDiff applies to a JsonModal, and
 * after that mapToInt, copy and copyColumns work on column names. The field helpers rely on
 * reflection, so renaming a field or changing its Column value changes both the keys that are
 * copied and the names that are mapped.
 */
package com.elleno.social;

import com.elleno.sqlite.Clause;
import com.elleno.sqlite.Column;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 数据库语句片段和字段映射
 *
 * 命名规则：wr_ 条件（参数按名称顺序），co_ 查询列，desc_/asc_ 排序。
 * 表字段由带 Column 注解的数据类给出；Diff 类把服务器字段名（类的字段名）映射到表字段名。
 */
public class ClauseUtil {
    /**
     * The field values are never read; only the field name and the Clause text matter. Each ? is
     * bound in order, so wr_uid_chatId_gt_modified takes three arguments: uid, then chat id, then
     * the modified bound.
     */
    @Clause("id=?") public Object wr_id;
    @Clause("uid=?") public Object wr_uid;
    /**
     * These names carry the same text as wr_uid, so any of them yields the same fragment.
     */
    @Clause("uid=?") public Object wr_uid_for_contact;
    @Clause("uid=?") public Object wr_uid_for_message;
    @Clause("uid=? and status=1") public Object wr_uid_for_unread;
    @Clause("uid=? and cid=?") public Object wr_uid_cid;
    @Clause("uid=? and rel_uid=?") public Object wr_uid_relUid;
    @Clause("uid=? and ctype=?") public Object wr_uid_ctype;
    @Clause("uid=? and ctype=? and status<2") public Object wr_uid_ctype_for_unread;
    @Clause("uid=? and chat_id=?") public Object wr_uid_chatId;
    @Clause("uid=? and chat_id=? and status=1") public Object wr_uid_chatId_for_unread;
    @Clause("uid=? and chat_id=? and ack_send=1") public Object wr_uid_chatId_for_ack;
    @Clause("uid=? and chat_id=? and modified>?") public Object wr_uid_chatId_gt_modified;
    @Clause("uid=? and chat_id=? and modified<?") public Object wr_uid_chatId_lt_modified;
    @Clause("uid=? and origin_cid=?") public Object wr_uid_origin_cid;
    @Clause("uid=? and origin_cid=? and from_uid=?") public Object wr_uid_origin_cid_from_uid;
    @Clause("created<?") public Object wr_lt_created;
    @Clause("count(*)") public Object co_count;
    @Clause("max(modified)") public Object co_max_modified;
    @Clause("created desc") public Object desc_created;
    @Clause("modified desc") public Object desc_modified;
    @Clause("ack_time asc") public Object asc_ack_time;

    public static String getClause(String name) {
        // Passes this class along with the name to SQLiteHelper.getClause, so the name must match
        // one of the annotated fields above exactly.
        return SQLiteHelper.getClause(ClauseUtil.class, name);
    }

    /** 数据类的表字段名列表 */
    public static String[] getColumns(Class<?> clazz) {
        ArrayList<String> list = new ArrayList<>();
        // Only fields declared on clazz itself are scanned, not inherited ones. The order is
        // whatever reflection returns, and Java does not promise that it follows source order.
        for (Field field : clazz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) list.add(column.value());
        }
        return list.toArray(new String[list.size()]);
    }

    /** 字段名与表字段名不同的对：{字段名, 表字段名, ...} */
    public static String[] getDiff(Class<?> clazz) {
        ArrayList<String> list = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            // Example: a field chatId annotated Column("chat_id") adds "chatId" and "chat_id". A
            // field already named like its column adds nothing.
            if (column != null && !column.value().equals(field.getName())) {
                list.add(field.getName());
                list.add(column.value());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /** 按 getDiff 的对把当前对象的键改名为表字段名 */
    public static JsonModal mapDiff(JsonModal data, String[] diff) {
        // Walks the flat array two at a time, starting at the second entry, so a trailing unpaired
        // name is ignored. The same data object is changed in place and returned.
        for (int i = 1; i < diff.length; i += 2) {
            if (data.exist(diff[i - 1])) {
                data.putNotCast(diff[i], data.remove(diff[i - 1]));
            }
        }
        return data;
    }

    /** 布尔值转成 1/0 存入数据库 */
    public static JsonModal mapToInt(JsonModal data, String[] keys) {
        for (String key : keys) {
            Object val = data.opt(key);
            // Only Boolean values change, true to 1 and false to 0. Missing keys and other types
            // are left alone.
            if (val instanceof Boolean) data.putNotCast(key, ((Boolean) val) ? 1 : 0);
        }
        return data;
    }

    /** 把 keys 中存在的键从 src 复制到 dst（为 null 时新建） */
    public static JsonModal copy(JsonModal src, JsonModal dst, String[] keys) {
        if (dst == null) dst = new JsonModal(false);
        for (String key : keys) {
            // Keys absent from src are skipped rather than copied as empty values, so dst keeps
            // any earlier value it has for them.
            if (src.exist(key)) dst.putNotCast(key, src.opt(key));
        }
        return dst;
    }

    public static JsonModal copyColumns(JsonModal src, JsonModal dst, Class<?> clazz) {
        // The keys are column names, so src must already use table names, for example after
        // mapDiff.
        return copy(src, dst, getColumns(clazz));
    }
}
