/*
 * Wraps an Android SQLite database behind a process-wide singleton. Constructing the helper closes
 * any earlier one, stores itself in a static field and opens the database at once. Opening runs
 * the schema scripts from the ddl assets folder for each version step from the old version to the
 * new one, with optional SQLiteEvent callbacks before and after. Most static methods work through
 * that stored instance, so a helper must be constructed before they are called. Objects become
 * ContentValues through @Column fields, plain field names, JsonModal keys or as given, and each
 * write call runs in its own transaction. Reads map cursor rows back into annotated objects,
 * JsonModal, Bundle or Object arrays by each column's stored type.
 */
package com.elleno.sqlite;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Asset folder holding the schema scripts; getDDLs lists it and opens each file as ddl/<name>.
     */
    private final static String ASSET_DDL = "ddl";
    public static final Logger log = new Logger(SQLiteHelper.class);
    /**
     * Most recently constructed helper. The constructor replaces it and release clears it, and
     * nearly every static method dereferences it, so those methods need a live helper.
     */
    private static SQLiteHelper instance;
    /**
     * Optional callbacks. When it is null, the schema scripts run without before or after hooks
     * and onOpen notifies no one.
     */
    private SQLiteEvent mEvent;
    private Context mContext;
    /**
     * Target schema version given to the framework; upgradeDatabase runs scripts up to and
     * including it.
     */
    private int mVersion;
    public SQLiteHelper(Context cxt, String name, int version, SQLiteEvent event) {
        super(cxt, name, null, version);
        // Closes and forgets the previous singleton before this one takes its place, so only one
        // helper stays open through the static API.
        release();
        instance = this;
        mContext = cxt;
        mVersion = version;
        mEvent = event;
        // Opening here makes the framework call onCreate or onUpgrade right away. mContext,
        // mVersion and mEvent must therefore be assigned before this call, because upgradeDatabase
        // reads them.
        getWritableDatabase();
    }
    public SQLiteHelper(Context cxt, String name, int version) {
        this(cxt, name, version, null);
    }
    /**
     * Runs every statement of every script chosen by getDDLs, in order, and returns false at the
     * first statement that throws. Statements already executed are not undone here. Having no
     * scripts at all counts as success.
     */
    private boolean upgradeDatabase(SQLiteDatabase db, int oldVersion) {
        String[][] list = getDDLs(mContext, ASSET_DDL, oldVersion, mVersion);
        if (list == null || list.length == 0) {
            log.d("ddl is empty");
            return true;
        } else {
            for (String[] sqls : list) {
                for (String sql : sqls) {
                    // Each statement is a piece of a script split on ';', so whitespace and
                    // newlines around it are trimmed before execution.
                    sql = sql.trim();
                    log.d("exec sql: " + sql);
                    try {
                        db.execSQL(sql);
                    }
                    catch (Exception ex) {
                        log.d("exec sql error", ex);
                        return false;
                    }
                }
            }
            return true;
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database starts from version 0, so every script from version 1 to mVersion is
        // eligible. The event may return a different start version to skip steps it handled
        // itself.
        int oldVersion = 0;
        if (mEvent != null)
            oldVersion = mEvent.onUpgradeBefore(db, 0, mVersion);
        boolean ok = upgradeDatabase(db, oldVersion);
        if (mEvent != null)
            mEvent.onUpgradeAfter(db, oldVersion, mVersion, ok);
    }
    /**
     * Same flow as onCreate but starting at the stored version; for example, stored 1 and target 3
     * runs the version 2 scripts, then the version 3 scripts. A failed script reaches the event
     * only as ok=false. Nothing is thrown, so the framework still completes the open and records
     * newVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.d(String.format("database upgrade: %d - > %d", oldVersion, newVersion));
        if (mEvent != null)
            oldVersion = mEvent.onUpgradeBefore(db, oldVersion, newVersion);
        boolean ok = upgradeDatabase(db, oldVersion);
        if (mEvent != null)
            mEvent.onUpgradeAfter(db, oldVersion, newVersion, ok);
    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        log.d("database [" + db.getVersion() + "] is opened");
        // The framework's own open handling runs before the event sees the database.
        super.onOpen(db);
        if (mEvent != null)
            mEvent.onOpen(db, mVersion);
    }
    /**
     * Overrides the framework default, which throws on a downgrade, so opening with a lower
     * version goes ahead. No scripts run and the event is not notified.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.d(String.format("database downgrade: %d - > %d", oldVersion, newVersion));
    }
    /**
     * 获取指定升级版本的数据库变更语句列表<br/>
     * ddl的命名规范: [create|alter]-version.sql<br/>
     * 例如: create-1/alter-2/alter-3, 则默认创建时应该转入3这个版本
     * @return null代表无效，不是null代表有需要执行的语句
     */
    public static String[][] getDDLs(Context context, String path, int oldVersion, int newVersion) {
        ArrayList<String[]> list = new ArrayList<String[]>();
        try {
            AssetManager am = context.getAssets();
            // File names are grouped by the text between the last '-' and the last '.'. For
            // example, alter-2.sql and create-2.sql both land under key "2". Names without '-' are
            // ignored.
            String[] files = am.list(path);
            HashMap<String, String[]> map = new HashMap<String, String[]>();
            for (String file : files) {
                int offset = file.lastIndexOf('-');
                if (offset == -1) continue;
                // A name containing '-' but no '.' after it makes substring throw, which ends the
                // whole scan through the catch below.
                String key = file.substring(offset + 1, file.lastIndexOf('.'));
                String arr[] = map.get(key);
                // Several files may share a version. The array grows by one per file and keeps the
                // order in which list returned them.
                if (arr != null) {
                    String tmp[] = new String[arr.length + 1];
                    System.arraycopy(arr, 0, tmp, 0, arr.length);
                    tmp[tmp.length - 1] = file;
                    arr = tmp;
                }
                else {
                    arr = new String[]{file};
                }
                map.put(key, arr);
            }
            // Walks versions oldVersion+1 through newVersion in ascending order. Versions without
            // a file are skipped, so gaps are allowed. When oldVersion equals newVersion, nothing
            // is read.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                String arr[] = map.get(String.valueOf(i));
                if (arr == null) continue;
                for (String name : arr) {
                    InputStream is = am.open(path + "/" + name);
                    String ddl = DataUtil.readText(is);
                    // Each non-empty file becomes one String[] of its ';'-separated statements.
                    // Any text after the final ';' remains as the last element.
                    if (LangUtil.hasLength(ddl)) list.add(ddl.split(";"));
                }
            }
        }
        catch (Exception ex) {
            // Any failure while listing or reading is swallowed; scripts gathered before the
            // failure are still returned.
            log.d("get ddl error");
        }
        // An empty result maps to null rather than to an empty array; upgradeDatabase treats both
        // alike.
        return list.isEmpty() ? null : list.toArray(new String[list.size()][]);
    }
    public static SQLiteHelper getInstance() {
        return instance;
    }
    /**
     * Throws NullPointerException when no helper has been constructed, or after release.
     */
    public static SQLiteDatabase getWritable() {
        return instance.getWritableDatabase();
    }
    /**
     * Closes the shared helper and clears the singleton. Later static calls that need the instance
     * fail until a new helper is constructed.
     */
    public static void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }
    /**
     * Gets the database path through an open handle, then closes the helper so the file is no
     * longer held, then removes the file and its journal. Returns the main file's size before
     * deletion, or 0 when there is no helper.
     */
    public static long delete() {
        long size = 0;
        if (instance != null) {
            SQLiteDatabase db = instance.getWritableDatabase();
            File file = new File(db.getPath());
            release();
            size = delete(file);
        }
        return size;
    }
    /**
     * The size is read before deletion, and File.length gives 0 for a missing file. The journal
     * file beside it is removed too. Both delete results are ignored.
     */
    public static long delete(File file) {
        long size = file.length();
        file.delete();
        new File(file.getPath() + "-journal").delete();
        return size;
    }
    /**
     * Current on-disk size of the main database file, not counting the journal; 0 when there is no
     * helper.
     */
    public static long length() {
        long size = 0;
        if (instance != null) {
            SQLiteDatabase db = instance.getWritableDatabase();
            File file = new File(db.getPath());
            size = file.length();
        }
        return size;
    }
    public static Context getContext() {
        return instance != null ? instance.mContext : null;
    }
    public static int getVersion() {
        return instance != null ? instance.mVersion : 0;
    }
    /**
     * JsonModal key that names the target table. It is stripped from the values written by the
     * reflective save and update paths.
     */
    public static final String KEY_TABLE = "table";
    /**
     * Column name and JsonModal key used as the row id. merge, mergeStrict, unique and
     * delete-by-id all query or match on this column name.
     */
    public static final String KEY_ROW_ID = "id";
    /**
     * Keeps the Java type for integers, longs, floats, doubles, byte arrays and strings. Any other
     * non-null value is stored as its toString text; for example, Boolean.TRUE becomes "true". A
     * null value adds no entry, so the column is left out of the insert or update rather than set
     * to NULL.
     */
    private static void putValue(ContentValues values, String name, Object val) {
        if (val instanceof Integer)
            values.put(name, (Integer) val);
        else if (val instanceof Long)
            values.put(name, (Long) val);
        else if (val instanceof Float)
            values.put(name, (Float) val);
        else if (val instanceof Double)
            values.put(name, (Double) val);
        else if (val instanceof byte[])
            values.put(name, (byte[]) val);
        else if (val instanceof String)
            values.put(name, (String) val);
        else if (val != null)
            values.put(name, val.toString());
    }
    /**
     * Fills values and reports where the row id lives. For a JsonModal it returns the id value
     * itself. For an annotated object it returns the Field marked rowId, even when that field's
     * value is null. It returns null when there is no id; callers tell the cases apart with
     * instanceof Field. withRowId decides whether the id is also written into values.
     */
    private static Object getObjValues(Object obj,
                                      ContentValues values,
                                      boolean withRowId) throws Exception {
        Object rowId = null;
        Class<?> clazz = obj.getClass();
        // Matches the exact class only, so a JsonModal subclass takes the reflection branch.
        if (clazz == JsonModal.class) {
            JsonModal json = (JsonModal) obj;
            Iterator<?> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next().toString();
                Object val = json.get(key);
                putValue(values, key, val);
            }
            // The table name travels inside the JsonModal but is not a column, so it is dropped
            // before the insert or update.
            values.remove(KEY_TABLE);
            // The id is read after putValue has converted it, so it is the stored value. It is
            // read before removal so that updateObj can still match on it.
            rowId = values.get(KEY_ROW_ID);
            if (rowId != null && !withRowId)
                values.remove(KEY_ROW_ID);
        } else {
            // getDeclaredFields covers only this class, not inherited fields. Only @Column fields
            // take part, and the column name comes from the annotation, not from the field name.
            Field fields[] = clazz.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                if (column == null)
                    continue;
                // Marks this field as the id source. When withRowId is false, the field is left
                // out of values so an update does not rewrite the key.
                if (column.rowId()) {
                    rowId = field;
                    if (!withRowId)
                        continue;
                }
                Object val = field.get(obj);
                // Null field values are skipped, so an unset rowId field is not inserted and the
                // database assigns the id.
                if (val != null)
                    putValue(values, column.value(), val);
            }
        }
        return rowId;
    }
    private static ContentValues getObjValues(Object obj) {
        ContentValues values;
        if (obj instanceof JsonModal) {
            values = new ContentValues();
            JsonModal json = (JsonModal) obj;
            Iterator<?> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next().toString();
                Object val = json.get(key);
                putValue(values, key, val);
            }
        } else if (obj instanceof ContentValues) {
            values = (ContentValues) obj;
        } else {
            values = new ContentValues();
            Field fields[] = obj.getClass().getDeclaredFields();
            try {
                for (Field field : fields) {
                    field.setAccessible(true);
                    Object val = field.get(obj);
                    if (val != null)
                        putValue(values, field.getName(), val);
                }
            }
            catch (Exception ex) {
                // A field that cannot be read ends the copy; the values gathered so far are still
                // returned.
                log.d("get field error", ex);
            }
        }
        return values;
    }
    /**
     * Returns either one ContentValues or a ContentValues[], which save and update tell apart with
     * instanceof. A JsonModal that is an object gives one set; otherwise each of its json.length()
     * elements gives one set. Lists and Object arrays are converted element by element, so a
     * three-element list gives an array of three.
     */
    private static Object getAllObjValues(Object obj) {
        Object result;
        if (obj instanceof JsonModal) {
            JsonModal json = (JsonModal) obj;
            if (json.isObject()) {
                result = getObjValues(obj);
            } else {
                int len = json.length();
                ContentValues[] arr = new ContentValues[len];
                for (int i = 0; i < len; i++) {
                    // getObjValues receives the same json object for every index, with ofModal(i)
                    // called before and pop() after. The two calls stay paired for each element.
                    json.ofModal(i);
                    arr[i] = getObjValues(json);
                    json.pop();
                }
                result = arr;
            }
        } else if (obj instanceof ContentValues) {
            result = (ContentValues) obj;
        } else if (obj instanceof ContentValues[]) {
            result = (ContentValues[]) obj;
        } else if (obj instanceof List || obj instanceof Object[]) {
            Object[] objs = obj instanceof List ? ((List)obj).toArray() : (Object[]) obj;
            ContentValues[] arr = new ContentValues[objs.length];
            for (int i = 0; i < objs.length; i++) {
                arr[i] = getObjValues(objs[i]);
            }
            result = arr;
        } else {
            result = getObjValues(obj);
        }
        return result;
    }
    /**
     * Inserts one object inside the caller's transaction and writes the new row id back into it:
     * into the id key of a JsonModal, or into the rowId field as a Long. Every failure is thrown,
     * so the caller leaves the transaction unmarked and it rolls back.
     */
    private static <T> T saveObj(SQLiteDatabase db, String table, T obj) throws Exception {
        ContentValues values = new ContentValues();
        Object rowId = getObjValues(obj, values, true);
        // An object with no non-null mapped values would produce an empty insert, so it is
        // rejected first.
        if (values.size() == 0)
            throw new Exception("content not found");
        long id = db.insert(table, null, values);
        // insert reports failure by returning -1 instead of throwing.
        if (id == -1)
            throw new Exception("row id is -1");
        Class<?> clazz = obj.getClass();
        if (clazz == JsonModal.class) {
            JsonModal json = (JsonModal) obj;
            json.put(KEY_ROW_ID, id);
        } else if (rowId instanceof Field) {
            Field field = (Field) rowId;
            field.set(obj, id);
        }
        return obj;
    }
    /**
     * Updates from the object's mapped columns except its row id, which becomes a leading
     * condition. For example, rowId column id with value 7, clause name=? and args {"a"} become
     * id=? and name=? with args {"7","a"}. Without a row id, or with a null id value, the clause
     * and args pass through unchanged. A null clause lets db.update change every row. Returns the
     * number of rows changed.
     */
    private static int updateObj(SQLiteDatabase db, String table, Object obj, String clause, String[] selectionArgs) throws Exception {
        ContentValues values = new ContentValues();
        Object rowId = getObjValues(obj, values, false);
        if (values.size() == 0)
            throw new Exception("content not found");
        if (rowId != null) {
            String column;
            Object val;
            // An annotated object hands back the Field, so the column name and current value are
            // read from it. A JsonModal hands back the value, and the id key is always used as the
            // column.
            if (rowId instanceof Field) {
                Field field = (Field) rowId;
                Column info = field.getAnnotation(Column.class);
                column = info.value();
                val = field.get(obj);
            } else {
                val = rowId;
                column = KEY_ROW_ID;
            }
            if (val != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(column);
                sb.append('=');
                sb.append('?');
                if (clause != null) {
                    sb.append(" and ");
                    sb.append(clause);
                }
                clause = sb.toString();
                if (selectionArgs != null) {
                    String[] tmp = new String[selectionArgs.length + 1];
                    // The caller's args shift right by one slot because the id placeholder now
                    // comes first in the clause.
                    System.arraycopy(selectionArgs, 0, tmp, 1, selectionArgs.length);
                    tmp[0] = String.valueOf(val);
                    selectionArgs = tmp;
                } else {
                    selectionArgs = new String[]{String.valueOf(val)};
                }
            }
        }

        return db.update(table, values, clause, selectionArgs);
    }
    public static String getMapTable(Class<?> clazz) {
        Table info = clazz.getAnnotation(Table.class);
        return info != null ? info.value() : null;
    }
    /**
     * A JsonModal carries its table under the table key; any other object takes the table from its
     * class annotation.
     */
    private static String getTable(Object obj) {
        return obj instanceof JsonModal ? ((JsonModal) obj).optString(KEY_TABLE) : getMapTable(obj.getClass());
    }
    /**
     * Turns a List, an Object[] or a JsonModal into an Object[]. Any other input yields null,
     * which saveAll and updateAll treat like an empty input.
     */
    private static Object[] getArray(Object list) {
        return list instanceof List ? ((List<?>) list).toArray() :
                list instanceof Object[] ? (Object[]) list :
                list instanceof JsonModal ? (Object[]) ((JsonModal) list).toArray(null) : null;
    }
    /**
     * Inserts one object in its own transaction and returns it with its id filled in. Returns null
     * when there is no table or any step fails; in that case the insert is rolled back.
     */
    public static <T> T save(T obj) {
        String table = getTable(obj);
        if (table == null)
            return null;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            obj = saveObj(db, table, obj);
            db.setTransactionSuccessful();
            return obj;
        } catch (Exception ex) {
            log.d("save error", ex);
            return null;
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Every element goes into the table resolved from the first element, and all share one
     * transaction. One failed insert rolls back every earlier insert in the batch, and the method
     * returns false.
     */
    public static boolean saveAll(Object list) {
        Object oa[] = getArray(list);
        if (oa == null || oa.length == 0)
            return false;
        String table = getTable(oa[0]);
        if (table == null)
            return false;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object obj : oa)
                saveObj(db, table, obj);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            log.d("save list error", ex);
            return false;
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Returns the number of rows changed, 0 when nothing matched, or -1 when the table is unknown
     * or the update fails.
     */
    public static int update(Object obj, String clause, String[] selectionArgs) {
        String table = getTable(obj);
        if (table == null)
            return -1;
        int num = -1;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            num = updateObj(db, table, obj, clause, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            log.d("update error", ex);
        } finally {
            db.endTransaction();
        }
        return num;
    }
    /**
     * Updates by the object's row id alone; updateObj turns that id into the clause.
     */
    public static int update(Object obj) {
        return update(obj, null, null);
    }
    /**
     * Uses the first element's table and one transaction for all elements. The same clause and
     * args are combined with each element's own id. Row counts are discarded, so true means no
     * error occurred, not that any rows matched.
     */
    public static boolean updateAll(Object list, String clause, String[] selectionArgs) {
        Object oa[] = getArray(list);
        if (oa == null || oa.length == 0)
            return false;
        String table = getTable(oa[0]);
        if (table == null)
            return false;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object obj : oa)
                updateObj(db, table, obj, clause, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            log.d("update list error", ex);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }
    public static boolean updateAll(Object list) {
        return updateAll(list, null, null);
    }
    /**
     * Cursor.getType needs API level 11. Copies columns begIndex through len-1 of the current row
     * into json under their column names. Integers come out as long and reals as double; a NULL
     * column adds no key.
     */
    @TargetApi(11)
    private static void putValue(Cursor cursor, int begIndex, int len, JsonModal json) {
        for (int i = begIndex; i < len; i++) {
            int fieldType = cursor.getType(i);
            if (fieldType == Cursor.FIELD_TYPE_INTEGER)
                json.put(cursor.getColumnName(i), cursor.getLong(i));
            else if (fieldType == Cursor.FIELD_TYPE_FLOAT)
                json.put(cursor.getColumnName(i), cursor.getDouble(i));
            else if (fieldType == Cursor.FIELD_TYPE_BLOB)
                json.putNotCast(cursor.getColumnName(i), cursor.getBlob(i));
            else if (fieldType == Cursor.FIELD_TYPE_STRING)
                json.put(cursor.getColumnName(i), cursor.getString(i));
        }
    }
    /**
     * Same type dispatch into a Bundle. A NULL column leaves its key absent, so the Bundle getters
     * fall back to their defaults.
     */
    @TargetApi(11)
    private static void putValue(Cursor cursor, int begIndex, int len, Bundle bundle) {
        for (int i = begIndex; i < len; i++) {
            int fieldType = cursor.getType(i);
            if (fieldType == Cursor.FIELD_TYPE_INTEGER)
                bundle.putLong(cursor.getColumnName(i), cursor.getLong(i));
            else if (fieldType == Cursor.FIELD_TYPE_FLOAT)
                bundle.putDouble(cursor.getColumnName(i), cursor.getDouble(i));
            else if (fieldType == Cursor.FIELD_TYPE_BLOB)
                bundle.putByteArray(cursor.getColumnName(i), cursor.getBlob(i));
            else if (fieldType == Cursor.FIELD_TYPE_STRING)
                bundle.putString(cursor.getColumnName(i), cursor.getString(i));
        }
    }
    /**
     * Writes into objs at the column's own index, not relative to begIndex, so objs needs at least
     * len slots. NULL columns leave their slot untouched.
     */
    @TargetApi(11)
    private static void putValue(Cursor cursor, int begIndex, int len, Object[] objs) {
        for (int i = begIndex; i < len; i++) {
            int fieldType = cursor.getType(i);
            if (fieldType == Cursor.FIELD_TYPE_INTEGER)
                objs[i] = cursor.getLong(i);
            else if (fieldType == Cursor.FIELD_TYPE_FLOAT)
                objs[i] = cursor.getDouble(i);
            else if (fieldType == Cursor.FIELD_TYPE_BLOB)
                objs[i] = cursor.getBlob(i);
            else if (fieldType == Cursor.FIELD_TYPE_STRING)
                objs[i] = cursor.getString(i);
        }
    }
    private static int mapToFields(Cursor cursor, Field[] fields, int[] colIndex) throws Exception {
        int len = 0;
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            Column column = fields[i].getAnnotation(Column.class);
            if (column != null)
                colIndex[i] = cursor.getColumnIndex(column.value());
            else
                colIndex[i] = -1;
            if (colIndex[i] == -1)
                continue;
            // Copying only when i > len avoids writing a slot onto itself while no field has been
            // dropped yet.
            if (i > len) {
                fields[len] = fields[i];
                colIndex[len] = colIndex[i];
            }
            len++;
        }
        return len;
    }
    /**
     * Matches only boxed types, byte[] and String, so primitive fields such as int match no branch
     * and keep their default value. Reads go through colIndex, so field i always pairs with its
     * own cursor column.
     */
    private static void putValue(Cursor cursor, int begIndex, int len, Object obj, Field[] fields, int[] colIndex) throws Exception {
        for (int i = begIndex; i < len; i++) {
            Class<?> fieldType = fields[i].getType();
            if (fieldType == Integer.class)
                fields[i].set(obj, cursor.getInt(colIndex[i]));
            else if (fieldType == Long.class)
                fields[i].set(obj, cursor.getLong(colIndex[i]));
            else if (fieldType == Float.class)
                fields[i].set(obj, cursor.getFloat(colIndex[i]));
            else if (fieldType == Double.class)
                fields[i].set(obj, cursor.getDouble(colIndex[i]));
            else if (fieldType == byte[].class)
                fields[i].set(obj, cursor.getBlob(colIndex[i]));
            else if (fieldType == String.class)
                fields[i].set(obj, cursor.getString(colIndex[i]));
        }
    }
    public static <T> List<T> list(Class<T> clazz, String table, String[] columns, String selection, String[] selectionArgs,
                                   String groupBy, String having, String orderBy, String limit) {
        if (table == null) {
            table = getMapTable(clazz);
            if (table == null)
                return null;
        } else if (clazz == null) {
            // Unchecked cast: from here on the rows are JsonModal, so the caller's element type
            // must accept JsonModal.
            clazz = (Class<T>) JsonModal.class;
        }
        List<T> list = null;
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, selection,
                    selectionArgs, groupBy, having,
                    orderBy, limit);
            list = new ArrayList<>();
            // JsonModal rows take every column by its stored type; class rows take only the
            // columns that mapToFields matched.
            if (cursor.getCount() > 0 && clazz == JsonModal.class) {
                int len = cursor.getColumnCount();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JsonModal json = new JsonModal(false);
                    putValue(cursor, 0, len, json);
                    list.add((T) json);
                    cursor.moveToNext();
                }
            } else if (cursor.getCount() > 0) {
                Field fields[] = clazz.getDeclaredFields();
                int numbs[] = new int[fields.length];
                int len = mapToFields(cursor, fields, numbs);
                // When no field maps to any column, no objects are created and the list stays
                // empty even though rows exist.
                if (len > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        T obj = clazz.newInstance();
                        putValue(cursor, 0, len, obj, fields, numbs);
                        list.add(obj);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception ex) {
            log.d("query error", ex);
        } finally {
            // The cursor is closed even when mapping throws.
            if (cursor != null)
                cursor.close();
        }
        return list;
    }
    public static <T> List<T> list(Class<T> clazz, String[] columns, String selection, String[] selectionArgs,
                                   String orderBy, String limit) {
        return list(clazz, null, columns, selection, selectionArgs, null, null, orderBy, limit);
    }
    public static <T> List<T> list(String table, String[] columns, String selection, String[] selectionArgs,
                                   String orderBy, String limit) {
        return list(null, table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }
    /**
     * Calls list with limit 1 and returns the single row, or null when there is none or the query
     * failed.
     */
    public static <T> T find(Class<T> clazz, String table, String[] columns, String selection, String[] selectionArgs,
                             String groupBy, String having, String orderBy) {
        List<T> list = list(clazz, table, columns, selection, selectionArgs, groupBy, having, orderBy, "1");
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }
    public static <T> T find(Class<T> clazz, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return find(clazz, null, columns, selection, selectionArgs, null, null, orderBy);
    }
    public static <T> T find(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return find(null, table, columns, selection, selectionArgs, null, null, orderBy);
    }
    private static long saveObj(Object table, ContentValues values) {
        long id = -1;
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return id;
        }
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            id = db.insert(table.toString(), null, values);
            if (id == -1)
                throw new Exception("row id is -1");
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            log.d("save error", ex);
            return -1;
        } finally {
            db.endTransaction();
        }
        return id;
    }
    /**
     * All-or-nothing batch insert: the first failed row throws and leaves the transaction
     * unmarked, so every row before it is rolled back. An empty array inserts nothing and returns
     * true.
     */
    private static boolean saveObj(Object table, ContentValues[] values) {
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return false;
        }
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues item : values) {
                if (db.insert(table.toString(), null, item) == -1)
                    throw new Exception("row id is -1");
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            log.d("save error", ex);
            return false;
        } finally {
            db.endTransaction();
        }
    }
    public static long save(Object table, Object obj) {
        Object val = getAllObjValues(obj);
        if (val instanceof ContentValues) {
            return saveObj(table, (ContentValues) val);
        }
        else {
            boolean ok = saveObj(table, (ContentValues[]) val);
            return ok ? 1 : -1;
        }
    }
    /**
     * Returns the changed-row count, or -1 when the table is unknown or the update throws.
     */
    private static int updateObj(Object table, ContentValues values, String clause, String[] selectionArgs) {
        int num = -1;
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return num;
        }
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            num = db.update(table.toString(), values, clause, selectionArgs);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            log.d("update error", ex);
            return num;
        } finally {
            db.endTransaction();
        }
        return num;
    }
    /**
     * Applies each value set with the same clause and args in one transaction, so every item hits
     * the same rows and the last item's value stays for any column several items set. Counts are
     * not kept.
     */
    private static boolean updateObj(Object table, ContentValues[] values, String clause, String[] selectionArgs) {
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return false;
        }
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues item : values)
                db.update(table.toString(), item, clause, selectionArgs);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            log.d("update error", ex);
            return false;
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Same split as save: a single set returns the changed-row count, and a batch returns 1 or -1.
     */
    public static int update(Object table, Object obj, String clause, String[] selectionArgs) {
        Object val = getAllObjValues(obj);
        if (val instanceof ContentValues) {
            return updateObj(table, (ContentValues) val, clause, selectionArgs);
        }
        else {
            boolean ok = updateObj(table, (ContentValues[]) val, clause, selectionArgs);
            return ok ? 1 : -1;
        }
    }
    /**
     * Updates the first row the clause selects, matching it back by id=?, or inserts when nothing
     * matches. Other matching rows are left alone. The lookup and the write commit or roll back
     * together. Returns false when any step throws or the insert returns -1.
     */
    public static boolean merge(Object table, Object obj, String clause, String[] selectionArgs) {
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return false;
        }
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = getObjValues(obj);
            Cursor cursor = db.query(table.toString(), new String[]{KEY_ROW_ID},
                    clause, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                String rowId = String.valueOf(cursor.getLong(0));
                cursor.close();
                db.update(table.toString(), values, "id=?", new String[]{rowId});
            }
            else {
                cursor.close();
                long id =  db.insert(table.toString(), null, values);
                if (id == -1)
                    throw new Exception("row id is -1");
            }
            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception ex) {
            log.d("merge error", ex);
            return false;
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Same update-or-insert as merge, but returns the affected row id: the existing row's id when
     * updated, or the new id when inserted. If the update or insert throws, the transaction rolls
     * back and the method returns the id known at that moment, -1 if none had been read.
     */
    public static long mergeStrict(Object table, Object obj, String clause, String[] selectionArgs) {
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return -1;
        }
        long id = -1;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = getObjValues(obj);
            Cursor cursor = db.query(table.toString(), new String[]{KEY_ROW_ID},
                    clause, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                cursor.close();
                db.update(table.toString(), values, "id=?", new String[]{String.valueOf(id)});
            }
            else {
                cursor.close();
                id =  db.insert(table.toString(), null, values);
                if (id == -1)
                    throw new Exception("row id is -1");
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            log.d("merge error", ex);
            return id;
        } finally {
            db.endTransaction();
        }
        return id;
    }
    //existing row updated: returns 0 (if not keyUnique, only when key value is unchanged, else row id)
    //no row found: inserts and returns the new row id
    public static long mergeStrict(Object table, Object obj, String clause, String[] selectionArgs, String key, String childKey, boolean keyUnique) {
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return -1;
        }
        long id = -1;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = getObjValues(obj);
            // Reads the id and the current key value of the first matching row; key is cursor
            // column 1.
            Cursor cursor = db.query(table.toString(), new String[]{KEY_ROW_ID,key},
                    clause, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                // Example with stored key 5 and incoming key 9: with keyUnique, the stored 5 is
                // written back over the 9. childKey is removed from values, so that column keeps
                // its stored value.
                if (keyUnique) {
                    if (childKey != null)
                        values.remove(childKey);
                    values.put(key, cursor.getLong(1));
                    cursor.close();
                    db.update(table.toString(), values, "id=?", new String[]{String.valueOf(id)});
                    id = 0;
                }
                else {
                    // Without keyUnique, the incoming key is written: incoming 5 against stored 5
                    // returns 0, and incoming 9 returns the row id. values.getAsLong is unboxed
                    // here, so the incoming values must contain key.
                    boolean keyMatch = values.getAsLong(key) == cursor.getLong(1);
                    cursor.close();
                    db.update(table.toString(), values, "id=?", new String[]{String.valueOf(id)});
                    if (keyMatch) id = 0;
                }
            }
            else {
                cursor.close();
                id =  db.insert(table.toString(), null, values);
                if (id == -1)
                    throw new Exception("row id is -1");
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            log.d("merge error", ex);
            return id;
        } finally {
            db.endTransaction();
        }
        return id;
    }
    /**
     * Delegates with no child key to keep.
     */
    public static long mergeStrict(Object table, Object obj, String clause, String[] selectionArgs, String key, boolean keyUnique) {
        return mergeStrict(table, obj, clause, selectionArgs, key, null, keyUnique);
    }
    /**
     * Inserts only when the clause matches no row. Returns 0 when a row already exists, leaving it
     * unchanged; the new row id after an insert; or -1 on failure. The object is converted only
     * when it will be inserted.
     */
    public static long unique(Object table, Object obj, String clause, String[] selectionArgs) {
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return -1;
        }
        long id = -1;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(table.toString(), new String[]{KEY_ROW_ID},
                    clause, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                id = 0;
                cursor.close();
            }
            else {
                cursor.close();
                ContentValues values = getObjValues(obj);
                id =  db.insert(table.toString(), null, values);
                if (id == -1)
                    throw new Exception("row id is -1");
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            log.d("unique error", ex);
            return id;
        } finally {
            db.endTransaction();
        }
        return id;
    }
    public static Cursor query(Object table, String[] columns, String selection, String[] selectionArgs,
                                String groupBy, String having, String orderBy, String limit) {
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return null;
        }
        SQLiteDatabase db = instance.getReadableDatabase();
        return db.query(table.toString(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
    /**
     * Collects all matching rows into one JsonModal built with true. Each row is written between
     * push(false) and pop() on that same object, and column values keep their stored types as in
     * putValue.
     */
    public static JsonModal queryMap(Object table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
        int len = cursor.getColumnCount();
        JsonModal map = new JsonModal(true);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            map.push(false);
            putValue(cursor, 0, len, map);
            map.pop();
            cursor.moveToNext();
        }
        cursor.close();
        return map;
    }
    /**
     * Limit is 1, so the loop runs at most once; returns null when no row matches.
     */
    public static JsonModal queryMap(Object table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, "1");
        int len = cursor.getColumnCount();
        JsonModal json = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            json = new JsonModal(false);
            putValue(cursor, 0, len, json);
            cursor.moveToNext();
        }
        cursor.close();
        return json;
    }
    /**
     * The rows-by-columns array is sized from the cursor up front; a NULL column stays null in its
     * slot.
     */
    public static Object[][] queryArray(Object table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
        int len = cursor.getColumnCount();
        Object[][] array = new Object[cursor.getCount()][len];
        int i = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            putValue(cursor, 0, len, array[i]);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return array;
    }
    /**
     * Returns the single row as an Object[] with one slot per column, or null when no row matches.
     */
    public static Object[] queryArray(Object table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, "1");
        int len = cursor.getColumnCount();
        Object[] array = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            array = new Object[len];
            putValue(cursor, 0, len, array);
            cursor.moveToNext();
        }
        cursor.close();
        return array;
    }
    /**
     * One Bundle per row; i++ moves to the next slot after each row is filled.
     */
    public static Bundle[] queryExtras(Object table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
        int len = cursor.getColumnCount();
        Bundle[] array = new Bundle[cursor.getCount()];
        int i = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            array[i] = new Bundle();
            putValue(cursor, 0, len, array[i ++]);
            cursor.moveToNext();
        }
        cursor.close();
        return array;
    }
    /**
     * Returns the first matching row as a Bundle, or null when none matches.
     */
    public static Bundle queryExtras(Object table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, "1");
        int len = cursor.getColumnCount();
        Bundle ext = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ext = new Bundle();
            putValue(cursor, 0, len, ext);
            cursor.moveToNext();
        }
        cursor.close();
        return ext;
    }
    /**
     * No limit is applied, so every matching row is read and the last row's value is returned;
     * null when no row matches. The value is always read as a long.
     */
    public static Number queryNumber(Object table, String column, String selection, String[] selectionArgs) {
        Cursor cursor =  query(table, new String[] {column}, selection, selectionArgs, null, null, null, null);
        Number val = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            val = cursor.getLong(0);
            cursor.moveToNext();
        }
        cursor.close();
        return val;
    }
    /**
     * Same last-row rule as queryNumber, reading the column as a double.
     */
    public static Number queryDouble(Object table, String column, String selection, String[] selectionArgs) {
        Cursor cursor =  query(table, new String[] {column}, selection, selectionArgs, null, null, null, null);
        Double val = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            val = cursor.getDouble(0);
            cursor.moveToNext();
        }
        cursor.close();
        return val;
    }
    /**
     * Same last-row rule, reading the column as text.
     */
    public static String queryString(Object table, String column, String selection, String[] selectionArgs) {
        Cursor cursor =  query(table, new String[] {column}, selection, selectionArgs, null, null, null, null);
        String val = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            val = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return val;
    }
    /**
     * Same last-row rule, reading the column as a blob.
     */
    public static byte[] queryBlob(Object table, String column, String selection, String[] selectionArgs) {
        Cursor cursor =  query(table, new String[] {column}, selection, selectionArgs, null, null, null, null);
        byte[] val = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            val = cursor.getBlob(0);
            cursor.moveToNext();
        }
        cursor.close();
        return val;
    }
    /**
     * Keeps each row's value with its stored type. A NULL in a row leaves the previous row's value
     * in place, so the result is the last non-NULL value, or null.
     */
    @TargetApi(11)
    public static Object queryColumn(Object table, String column, String selection, String[] selectionArgs) {
        Cursor cursor =  query(table, new String[] {column}, selection, selectionArgs, null, null, null, null);
        Object val = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int fieldType = cursor.getType(0);
            if (fieldType == Cursor.FIELD_TYPE_INTEGER)
                val = cursor.getLong(0);
            else if (fieldType == Cursor.FIELD_TYPE_FLOAT)
                val = cursor.getDouble(0);
            else if (fieldType == Cursor.FIELD_TYPE_BLOB)
                val = cursor.getBlob(0);
            else if (fieldType == Cursor.FIELD_TYPE_STRING)
                val = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return val;
    }
    /**
     * Returns the number of rows removed, or -1 when the table is unknown or the delete throws. A
     * null clause removes every row.
     */
    public static int delete(Object table, String clause, String[] selectionArgs) {
        if (table instanceof Class<?>) {
            table = getMapTable((Class<?>) table);
            if (table == null) return -1;
        }
        int num = -1;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            num = db.delete(table.toString(), clause, selectionArgs);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            log.d("delete error", ex);
            return num;
        } finally {
            db.endTransaction();
        }
        return num;
    }
    /**
     * Removes the row whose id column equals rowId.
     */
    public static int delete(Object table, String rowId) {
        return delete(table, "id=?", new String[]{rowId});
    }
    /**
     * The clause is null, so every row in the table is removed.
     */
    public static int delete(Object table) {
        return delete(table, null, null);
    }
    public static String getClause(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            Clause clause = field.getAnnotation(Clause.class);
            if (clause != null) return clause.value();
        } catch (Exception ex) {
            log.d("clause not found");
        }
        return null;
    }
}
