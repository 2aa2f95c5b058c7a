/*
 * Manages the app's main SQLite database through the SQLiteHelper singleton. check opens it once
 * per process. It first deletes the file when the version saved in the app preferences differs
 * from the num_database_version resource. delete closes, removes and clears per-user sync markers,
 * and reopens only if the database was open. upgrade clears a user's markers when that user's
 * saved version is stale. The @Clause fields name where-clauses that getClause looks up by field
 * name.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.social.chat.ChatUtil;
import com.elleno.sqlite.Clause;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.Logger;

/**
 * 主数据库
 *
 */
public class SQLite {

    public static final String T_ORG_T = "org_t";
    public static final String T_ORG_C = "org_c";

    @SuppressWarnings("unused")
    @Clause("uid=? and org_id=? and parent_org_id is null") public Object wr_uid_orgId_for_root;
    @SuppressWarnings("unused")
    @Clause("uid=? and org_id=? and parent_org_id=?") public Object wr_uid_orgId_parentOrgId;
    @SuppressWarnings("unused")
    @Clause("uid=? and org_id=? and rel_uid=?") public Object wr_uid_orgId_relUid;

    private static final String KEY_DATABASE = "database";
    /**
     * Passed to SQLiteHelper as the schema version; whether the file is wiped is decided
     * separately, by the resource version.
     */
    private static final int VERSION = 12;

    public static void check(Context context) {
        // Does nothing if a helper instance already exists.
        if (SQLiteHelper.getInstance() == null) {
            SharedPreferences pref = CoreActivity.getAppMainPref(context);
            String dbName = context.getString(R.string.file_main_database);
            int dbVersion = Integer.parseInt(context.getString(R.string.num_database_version));
            int version = pref.getInt(KEY_DATABASE, 0);
            // On first run the stored value defaults to 0, so the file is deleted unless the
            // resource version is also 0.
            if (version != dbVersion) {
                SQLiteHelper.delete(context.getDatabasePath(dbName));
                // commit() writes synchronously, so the new version is saved before the database
                // is reopened.
                pref.edit().putInt(KEY_DATABASE, dbVersion).commit();
                Logger.t("SQLite", "database [" + dbVersion + "] is created", Logger.LEVEL_INFO);
            }
            try {
                new SQLiteHelper(context, dbName, VERSION);
            } catch (Exception ex) {
                Logger.t("SQLite", "database open error", ex);
            }
        }
    }

    /**
     * Removes the per-user modification markers, plus whatever ChatUtil clears, and returns the
     * same editor for chaining; the caller must commit.
     */
    public static SharedPreferences.Editor clear(SharedPreferences.Editor edit) {
        edit.remove("contact_modified");
        edit.remove("chats_modified");
        edit.remove("org_modified");
        ChatUtil.clear(edit);
        return edit;
    }

    public static long delete(CoreActivity main, String uid) {
        boolean isOpen = false;
        if (SQLiteHelper.getInstance() != null) {
            isOpen = true;
            // The helper is released before its file is deleted, and isOpen records whether to
            // reopen afterwards.
            SQLiteHelper.release();
        }

        String dbName = main.getString(R.string.file_main_database);
        long size = SQLiteHelper.delete(main.getDatabasePath(dbName));
        // The user's preferences are cleared even when the database was not open.
        clear(main.getUserEdit(uid)).commit();
        if (isOpen) {
            check(main);
        }
        return size;
    }

    public static void upgrade(CoreActivity main, String uid) {
        int dbVersion = Integer.parseInt(main.getString(R.string.num_database_version));
        // Unlike check, the version here is read from the user's preferences; both use the same
        // "database" key.
        SharedPreferences pref = main.getUserPref(uid);
        int version = pref.getInt(KEY_DATABASE, 0);
        if (dbVersion != version) {
            clear(pref.edit()).putInt(KEY_DATABASE, dbVersion).commit();
        }
    }

    public static String getClause(String name) {
        return SQLiteHelper.getClause(SQLite.class, name);
    }
}
