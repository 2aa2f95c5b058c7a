/*
 * Bridges three contact sources: the Android phone book, a server contact list, and a local
 * "contact" table that is mirrored into the lists held by Setting. Server sync is incremental:
 * syncContacts sends the newest modified time it has stored, rewrites the changed rows and reloads
 * the whole table through loadContacts. A single lookup goes from the in-memory cache to
 * loadContact (table) to createContact (server profile), and joinContact and updateContact merge a
 * fresh profile into the cached row. KEY_CONTACT_MODIFIED links the paths: updateContact raises it
 * and getContacts reads it to decide on a rebuild.
 */
package com.elleno.social;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.elleno.app.CoreActivity;
import com.elleno.social.data.ContactDiff;
import com.elleno.social.data.ContactTb;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskCallRef;
import com.elleno.util.TaskDispatcher;

import java.util.List;
import java.util.Locale;

public class ContactUtil {

    /**
     * Used twice: as a per-user preference holding the newest server modified time (a long), and
     * as a shared flag raised when a related contact changes.
     */
    public static final String KEY_CONTACT_MODIFIED = "contact_modified";

    /**
     * Reads phone data rows, one per number, so a person with two numbers yields two [name,
     * number] pairs. The array is sized from getCount and filled in cursor order; a null cursor
     * gives an empty array.
     */
    public static String[][] getContacts(Context context) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };

        String[][] result;
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);
        if (cursor != null) {
            result = new String[cursor.getCount()][];
            int idx = 0; cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String[] item = {
                        cursor.getString(0),  cursor.getString(1)
                }; result[idx ++] = item;
                cursor.moveToNext();
            } cursor.close();
            return result;
        } else {
            return new String[0][0];
        }
    }

    /**
     * Resolves a contact URI, such as one picked through openContactChooser, in two queries: name
     * and _ID first, then the phone rows for that ID. Slot 1 holds the _ID between the queries and
     * is overwritten only if a phone row exists.
     */
    public static String[] getContact(Context context, Uri uri) {
        Cursor cur = context.getContentResolver().query(uri,
                new String[]{ ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID},
                null, null, null);
        if (cur == null) return null; String[] result = null;
        if (cur.moveToFirst()) result = new String[] {
                cur.getString(0), cur.getString(1)
        }; cur.close();
        if (result == null) return null;
        cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + result[1],
                null, null);
        if (cur == null) return result;
        if (cur.moveToFirst()) result[1] = cur.getString(0);
        cur.close(); return result;
    }

    /**
     * Same two-query lookup, but appends every number of the contact to the caller's list and
     * returns only the name. Null means no contact row; a null phone cursor still returns the name
     * and leaves the list untouched.
     */
    public static String getContact(Context context, Uri uri, List<String> numbers) {
        Cursor cur = context.getContentResolver().query(uri,
                new String[]{ ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID},
                null, null, null);
        if (cur == null) return null;
        String name = null, id = null;
        if (cur.moveToFirst()) {
            name = cur.getString(0); id = cur.getString(1);
        }; cur.close();
        if (id == null) return null;
        cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
        if (cur == null) return name;
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            numbers.add(cur.getString(0));
            cur.moveToNext();
        } cur.close();
        return name;
    }

    /**
     * The pick comes back in the activity's onActivityResult under reqId, and its data URI is what
     * the getContact overloads take.
     */
    public static void openContactChooser(Activity activity, int reqId) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, reqId);
    }

    /**
     * Returns pinyin initials in upper case; Locale.US keeps the case mapping independent of the
     * device locale. Null gives an empty string, and library exceptions reach the caller.
     */
    public static String getShortPinyin(String text) throws Exception {
        if (text == null) return "";
        return PinyinHelper.getShortPinyin(text).toUpperCase(Locale.US);
    }

    /**
     * Sets sort keys on a synced row: org_cns only when orgTitle has text, and cns from alias,
     * falling back to nickname. A failure is logged and the row is saved without the missing key.
     */
    private static void createPinyin(JsonModal json) {
        try {
            String orgTitle = json.optString("orgTitle");
            if (LangUtil.hasLength(orgTitle)) json.put("org_cns", getShortPinyin(orgTitle));
            String text = json.optString("alias");
            if (LangUtil.isEmpty(text)) text = json.getString("nickname");
            json.put("cns", getShortPinyin(text));
        } catch (Exception err) {
            Logger.t("ContactUtil", "create pinyin error", err);
        }
    }

    /**
     * Reads every local row for uid and runs checkAvatar with mode -1 on rows that have an avatar.
     * The ofModal/pop pair brackets the work on each element.
     */
    public static JsonModal loadContacts(CoreActivity main, String uid) {
        String sql = ClauseUtil.getClause("wr_uid_for_contact");
        JsonModal result = SQLiteHelper.queryMap("contact", null, sql, new String[]{uid}, null, null);
        int count = result.length();
        for (int i = 0; i < count; i++) {
            result.ofModal(i);
            if (result.optInt("avatar_type") > 0) {
                String relUid = result.getString("rel_uid");
                AccountUtil.checkAvatar(main, relUid, result, -1);
            }
            result.pop();
        }
        return result;
    }

    /**
     * The stored watermark modc is sent as lastModified, and each returned row replaces the local
     * (uid, rel_uid) row. modc is raised to the largest modified seen: stored 100 with rows 150
     * and 120 leaves 150. A failed delete or save nulls result and ends the loop, so no watermark
     * is committed and the rows come again next sync. With no response, onOpen returns null so the
     * caller keeps its list; otherwise the table is read anyway.
     */
    private static JsonModal syncContacts(CoreActivity main, String uid, boolean onOpen) {
        long modc = main.getUserPref(uid).getLong(KEY_CONTACT_MODIFIED, 0);
        JsonModal result = main.getMainHttp().reqModal("contact.list", null, new String[]{"lastModified", String.valueOf(modc)});
        if (result == null || result.asModal("contact") == null) {
            if (onOpen) return null;
        } else {
            // save contact list
            String sql = ClauseUtil.getClause("wr_uid_relUid");
            String[] diff = ClauseUtil.getDiff(ContactDiff.class);
            String[] keys = ClauseUtil.getColumns(ContactTb.class);
            int i = 0, count = result.length();
            for (; i < count; i++) {
                result.ofModal(i);
                long modi = result.getLong("modified"); if (modi > modc) modc = modi;
                // The delete runs for every row, so a status 9 row is removed locally.
                if (SQLiteHelper.delete("contact", sql, new String[]{uid, result.getString("uid")}) == -1) {
                    result = null; break;
                }
                if (result.getInt("status") != 9) {  // status 9 is not saved again
                    createPinyin(result);
                    ClauseUtil.mapDiff(result, diff);
                    result.put("uid", uid);
                    // Server-list rows get relation 1 and createContact rows get 0; only non-zero
                    // rows get pinyin refreshes and raise the shared flag.
                    result.put("relation", 1);
                    if (SQLiteHelper.save("contact", ClauseUtil.copy(result, null, keys)) == -1) {
                        result = null; break;
                    }
                }
                result.pop();
            } if (result != null)
                main.getUserEdit(uid).putLong(KEY_CONTACT_MODIFIED, modc).commit();
        } return loadContacts(main, uid);
    }

    /**
     * Maps camelCase server fields onto snake_case columns. Avatar fields are copied only when
     * onSave, because updateContact compares and sets them itself after calling this with false.
     */
    private static void updateMainKeys(JsonModal row, JsonModal user, boolean onSave) {
        row.putNotCast("modified", user.get("modified"));
        row.putNotCast("nickname", user.get("nickname"));
        row.putNotCast("job", user.opt("job"));
        row.putNotCast("org_id", user.opt("orgId"));
        row.putNotCast("org_title", user.opt("orgTitle"));
        row.putNotCast("job_title", user.opt("jobTitle"));
        if (onSave && user.optInt("avatarType") > 0) {
            row.putNotCast("avatar_type", user.get("avatarType"));
            row.putNotCast("avatar_modified", user.get("avatarModified"));
        }
    }

    /**
     * Inserts a relation-0 row for someone outside the server list. The row is returned even when
     * the insert fails; it gets an id only when save did not return -1, and updateContact writes
     * back only rows with a positive id.
     */
    private static JsonModal createContact(CoreActivity main, String uid, String relUid, JsonModal more) {
        JsonModal row = new JsonModal(false);
        row.put("uid", uid);
        row.put("rel_uid", relUid);
        row.put("relation", 0);
        updateMainKeys(row, more, true);
        long id = SQLiteHelper.save("contact", row);
        if (id != -1) row.put("id", id);
        if (row.optInt("avatar_type") > 0) AccountUtil.checkAvatar(main, relUid, row, -1);
        return row;
    }

    /**
     * Fetches and stores the public profile of relUid with idt 0, or returns null without a
     * response. loadContact calls this through TaskCallRef by name and parameter types, so the
     * signature must keep matching that call.
     */
    public static JsonModal createContact(CoreActivity main, String uid, String relUid) {
        JsonModal user = main.getMainHttp().reqModal("contact.public", null,
                new String[] {"idt","0", "id",relUid});
        return user != null ? createContact(main, uid, relUid, user) : null;
    }

    /**
     * Returns the local row for (uid, relUid). When the row is missing and onSave is set, the
     * profile is fetched and stored. On the main looper, the fetch runs through
     * TaskDispatcher.startLatch with 15000 passed, which keeps the network request off the main
     * thread, where Android disallows it.
     */
    private static JsonModal loadContact(CoreActivity main, String uid, String relUid, boolean onSave) {
        String sql = ClauseUtil.getClause("wr_uid_relUid");
        JsonModal row = SQLiteHelper.queryMap("contact", null, sql, new String[]{uid, relUid}, null);
        if (row == null) {
            if (! onSave) return null; JsonModal user = null;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                TaskCallRef task = new TaskCallRef(ContactUtil.class,
                        "createContact", new Class[]{CoreActivity.class, String.class, String.class},
                        new Object[]{main, uid, relUid});
                TaskDispatcher.startLatch(task, 15000);
                user = (JsonModal) task.value();
            } else {
                user = createContact(main, uid, relUid);
            } return user;
        }
        if (row.optInt("avatar_type") > 0) AccountUtil.checkAvatar(main, relUid, row, -1);
        return row;
    }

    /**
     * Unlike createPinyin, this resets org_cns to an empty string when orgTitle is empty, so a
     * removed organization clears the stale key.
     */
    private static void updatePinyin(JsonModal row, JsonModal user) {
        try {
            String orgTitle = user.optString("orgTitle");
            row.put("org_cns", LangUtil.hasLength(orgTitle) ? getShortPinyin(orgTitle) : "");
            String text = user.optString("alias");
            if (LangUtil.isEmpty(text)) text = user.getString("nickname");
            row.put("cns", getShortPinyin(text));
        } catch (Exception err) {
            Logger.t("ContactUtil", "update pinyin error", err);
        }
    }

    /**
     * A changed modified time refreshes the main keys, and the pinyin too for relation rows. A
     * changed avatarModified rechecks the avatar with mode 1 and takes the new avatar fields.
     * Changes are written through a separate modal that holds only the updated columns, keyed by
     * id. Local alias, status and relation, plus avatar data, are then copied onto user, which
     * getContact returns.
     */
    private static void updateContact(CoreActivity main, JsonModal row, JsonModal user) {
        boolean modified = false;
        if (user.getLong("modified") != row.getLong("modified")) {  // check and update
            updateMainKeys(row, user, false);
            if (row.getInt("relation") != 0) updatePinyin(row, user);
            modified = true;
        }
        if (user.optInt("avatarType") > 0 && user.optLong("avatarModified") != row.optLong("avatar_modified")) {
            AccountUtil.checkAvatar(main, row.getString("rel_uid"), row, 1);
            row.putNotCast("avatar_type", user.get("avatarType"));
            row.putNotCast("avatar_modified", user.get("avatarModified"));
            modified = true;
        } if (modified) {
            // Raises the flag that getContacts checks with onOpen, so the list is rebuilt even if
            // the next server sync fails.
            if (row.getInt("relation") != 0)
                main.setShared(KEY_CONTACT_MODIFIED, true);
            long id = row.optLong("id");
            if (id > 0) {
                JsonModal old = new JsonModal(false);
                updateMainKeys(old, user, true);
                if (row.getInt("relation") != 0) {
                    old.putNotCast("org_cns", row.opt("org_cns"));
                    old.putNotCast("cns", row.opt("cns"));
                }
                String sql = ClauseUtil.getClause("wr_id");
                SQLiteHelper.update("contact", old, sql, new String[]{String.valueOf(id)});
            }
        } if (row.getInt("relation") != 0) {
            user.putNotCast("alias", row.opt("alias"));
            user.putNotCast("status", row.get("status"));
            user.putNotCast("relation", row.get("relation"));
        } if (row.optInt("avatar_type") > 0) {
            AccountUtil.joinAvatar(user, row);
        }
    }

    /**
     * A null row means the contact is not in the memory cache. It is then taken from the table or
     * created, and returned so the caller caches it. A cached row is updated in place and null is
     * returned, so nothing is added twice.
     */
    private static JsonModal joinContact(CoreActivity main, JsonModal row, String uid, String relUid, JsonModal user) {
        if (row == null) {
            String sql = ClauseUtil.getClause("wr_uid_relUid");
            row = SQLiteHelper.queryMap("contact", null, sql, new String[] {uid, relUid }, null);
            if (row == null) {
                row = createContact(main, uid, relUid, user);
                if (row.optInt("avatar_type") > 0)
                    AccountUtil.joinAvatar(user, row);
            } else {
                if (row.optInt("avatar_type") > 0)
                    AccountUtil.checkAvatar(main, relUid, row, -1);
                updateContact(main, row, user);
            }
            return row;
        } else {
            updateContact(main, row, user);
            return null;
        }
    }

    public static void syncContacts(CoreActivity main, boolean onOpen) {
        Setting setting = (Setting) main.getSetting();
        JsonModal result = syncContacts(main, setting.getUid(), onOpen);
        if (result != null) {
            setting.setUserContacts(result);
        }
    }

    /**
     * Returns the list to show, or null when the current one needs no rebuild. With no cached user
     * contacts, it syncs (falling back to the table) and builds. On open, a successful sync resets
     * the flag and rebuilds, while a failed one rebuilds only if updateContact raised the flag.
     * Otherwise it builds from the cache.
     */
    public static JsonModal getContacts(CoreActivity main, Setting setting, boolean onOpen) {
        JsonModal result = setting.getUserContacts(), contacts = null;
        if (result == null) {
            result = syncContacts(main, setting.getUid(), false);
            setting.setUserContacts(result);
            contacts = setting.getContacts();
        } else if (onOpen) {
            result = syncContacts(main, setting.getUid(), true);
            if (result != null) {
                setting.setUserContacts(result);
                // reset contact_modified
                main.setShared(ContactUtil.KEY_CONTACT_MODIFIED, null);
                contacts = setting.getContacts();
            } else if (main.getShared(ContactUtil.KEY_CONTACT_MODIFIED, true) != null) {
                contacts = setting.getContacts();
            }
        } else {
            contacts = setting.getContacts();
        } return contacts;
    }

    /**
     * With lastSeen, the server profile for (idt, id) is fetched, merged through joinContact and
     * returned enriched. If that request fails and idt is 0, the cache or table is used without
     * creating anything. Without lastSeen, only idt 0 is served: cache first, then the table with
     * creation, and the result is cached. Other idt values return null.
     */
    public static JsonModal getContact(CoreActivity main, Setting setting, int idt, String id, boolean lastSeen) {
        JsonModal result = setting.getUserContacts(),
                user, contact = null;
        if (result == null) {
            result = syncContacts(main, setting.getUid(), false);
            setting.setUserContacts(result);
        } if (lastSeen) {
            user = main.getMainHttp().reqModal("contact.public", null,
                    new String[]{"idt", String.valueOf(idt), "id", id});
            if (user != null) {
                String relUid = user.getString("uid");
                contact = setting.getContact(relUid);
                contact = joinContact(main, contact, setting.getUid(), relUid, user);
                if (contact != null) setting.addContact(contact);
                return user;
            } else if (idt == 0) {
                contact = setting.getContact(id);
                if (contact != null) return contact;
                return loadContact(main, setting.getUid(), id, false);
            }
        } else if (idt == 0) {
            contact = setting.getContact(id); if (contact != null) return contact;
            contact = loadContact(main, setting.getUid(), id, true);
            if (contact != null) setting.addContact(contact);
        } return contact;
    }

    /**
     * Adds the contact's nickname (ct_n), alias (ct_a) and avatar to one object or to each array
     * element, using field (uid by default) as the id. Lookups use lastSeen false, so an unknown
     * id can trigger a stored server fetch.
     */
    public static JsonModal mapContact(CoreActivity main, Setting setting, JsonModal data, String field) {
        if (field == null) field = "uid";
        if (data.isObject()) {
            JsonModal row = getContact(main, setting, 0, data.getString(field), false);
            if (row != null) {
                // contact.nickname
                data.putNotCast("ct_n", row.opt("nickname"));
                // contact.alias
                data.putNotCast("ct_a", row.opt("alias"));
                if (row.optInt("avatar_type") > 0)
                    AccountUtil.joinAvatar(data, row);
            }
        } else {
            int i = 0, count = data.length();
            for (; i < count; i++) {
                data.ofModal(i);
                JsonModal row = getContact(main, setting, 0, data.getString(field), false);
                if (row != null) {
                    // contact.nickname
                    data.putNotCast("ct_n", row.opt("nickname"));
                    // contact.alias
                    data.putNotCast("ct_a",  row.opt("alias"));
                    if (row.optInt("avatar_type") > 0)
                        AccountUtil.joinAvatar(data, row);
                } data.pop();
            }
        } return data;
    }

    /**
     * Without an activity at index 0, data comes back unchanged.
     */
    public static JsonModal mapContact(JsonModal data, String uid) {
        CoreActivity main = CoreActivity.getActivity(0);
        JsonModal contact = data;
        if (main != null) {
            Setting setting = (Setting) main.getSetting();
            contact = mapContact(main, setting, data, null);
        } return contact;
    }

    /**
     * Collects cached contacts whose org_id equals orgId, and returns null rather than an empty
     * array when none match; orgId must be non-null.
     */
    public static JsonModal getWorkmate(CoreActivity main, Setting setting, String orgId) {
        JsonModal contacts = getContacts(main, setting, false),
                result = null;
        int i = 0, count = contacts.length();
        for (; i < count; i++) {
            contacts.ofModal(i);
            if (orgId.equals(contacts.opt("org_id"))) {
                if (result == null) {
                    result = new JsonModal(true);
                }
                result.putNotCast(contacts.toGeneric());
            } contacts.pop();
        } return result;
    }

    /**
     * Same filter as getWorkmate but on the integer job field.
     */
    public static JsonModal getPartner(CoreActivity main, Setting setting, int jobId) {
        JsonModal contacts = getContacts(main, setting, false),
                result = null;
        int i = 0, count = contacts.length();
        for (; i < count; i++) {
            contacts.ofModal(i);
            if (contacts.optInt("job") == jobId) {
                if (result == null) {
                    result = new JsonModal(true);
                }
                result.putNotCast(contacts.toGeneric());
            } contacts.pop();
        } return result;
    }

}
