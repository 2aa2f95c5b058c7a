/*
 * Stores and retrieves files in shared external storage through the MediaStore content resolver,
 * addressing entries by display name. usePublicProvider must run first, since it fills
 * EXTERNAL_CONTENT_URI and RELATIVE_PATH by reflection and registers newUri with AppUtil. find is
 * the lookup behind readFrom, readText, copyTo and moveUri, so those reuse an existing entry with
 * the same name. The create family instead always inserts a new row into a given collection under
 * a given relative directory. Failures are logged and come back as a null Uri, null data or false
 * instead of being thrown.
 */
package com.elleno.onetalk.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elleno.util.AppUtil;
import com.elleno.util.CallRef;
import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class ExternalFileHelper {
    /**
     * Collection used by find, copyTo, newUri and createDocument. It is the Downloads collection
     * when usePublicProvider can resolve it, and otherwise the generic external files table.
     */
    public static Uri EXTERNAL_CONTENT_URI;
    /**
     * Name of the relative-path column, read by reflection. While it is null, every insert here
     * omits a target directory.
     */
    public static String RELATIVE_PATH;

    /**
     * Returns the first row whose DISPLAY_NAME equals name, as an item Uri built by appending its
     * _ID to EXTERNAL_CONTENT_URI. No match or a null cursor gives null. When several rows share a
     * name, no sort order is given, so which one counts as first is not fixed here.
     */
    public static Uri find(Context context, String name) {
        Cursor cur = context.getContentResolver().query(
                EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{ name },
                null
        );
        Uri uri = null;
        if (cur != null) {
            if (cur.moveToFirst()) {
                long id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                uri = ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, id);
            }
            cur.close();
        }
        return uri;
    }
    /**
     * Looks up name with find and reads the whole entry through DataUtil. A missing entry, a null
     * stream or any exception (which is logged) gives null.
     */
    public static byte[] readFrom(Context context, String name) {
        byte[] bytes = null;
        Uri uri = find(context, name);
        if (uri != null) {
            try {
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input != null) bytes = DataUtil.readFrom(input);
            } catch (Exception e) {
                Logger.c("read error", e);
            }
        }
        return bytes;
    }
    /**
     * Decodes the bytes from readFrom as UTF-8, and gives null when the entry is absent or
     * unreadable.
     */
    public static String readText(Context context, String name) {
        String text = null;
        try {
            byte[] bytes = readFrom(context, name);
            if (bytes != null) text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            Logger.c("read error", e);
        }
        return text;
    }

    /**
     * Writes bytes to the entry called name, reusing the row find returns or inserting a new one
     * under Downloads when none exists, so repeated calls with one name keep a single entry. The
     * Uri is returned even if the write that follows fails.
     */
    public static Uri copyTo(Context context, String name, byte[] bytes) {
        Uri uri = find(context, name);
        if (uri == null) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            if (RELATIVE_PATH != null) {
                cv.put(RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            }
            uri = context.getContentResolver().insert(EXTERNAL_CONTENT_URI, cv);
        }
        if (uri != null) {
            try {
                // Mode "wt" truncates the entry first, so writing 10 bytes over a 100-byte entry
                // leaves exactly those 10 bytes and no stale tail.
                OutputStream output = context.getContentResolver().openOutputStream(uri, "wt");
                if (output != null) {
                    output.write(bytes);
                    output.close();
                }
            } catch (Exception e) {
                Logger.c("write error", e);
            }
        }
        return uri;
    }
    /**
     * UTF-8 overload. A null text makes getBytes throw, and that is caught, logged and returned as
     * null.
     */
    public static Uri copyTo(Context context, String name, String text) {
        Uri uri = null;
        try {
            byte[] bytes = text.getBytes("UTF-8");
            uri = copyTo(context, name, bytes);
        } catch (Exception e) {
            Logger.c("write error", e);
        }
        return uri;
    }

    /**
     * Always inserts a new row into contentUri without calling find first, then writes bytes into
     * it. path goes into the relative-path column only when RELATIVE_PATH was resolved.
     */
    public static Uri create(Context context,
                             Uri contentUri, String path, String name, byte[] bytes) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        if (RELATIVE_PATH != null) {
            cv.put(RELATIVE_PATH, path);
        }
        Uri uri = context.getContentResolver().insert(contentUri, cv);
        if (uri != null) {
            try {
                OutputStream output = context.getContentResolver().openOutputStream(uri);
                if (output != null) {
                    output.write(bytes);
                    output.close();
                }
            } catch (Exception e) {
                Logger.c("write error", e);
            }
        }
        return uri;
    }
    /**
     * Streams an existing file into a new row of contentUri. A missing file returns null before
     * anything is inserted, while a failed copy still leaves the row in place and returns its Uri.
     */
    public static Uri create(Context context,
                             Uri contentUri, String path, String name, File file) {
        if (!file.exists()) return null;
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        if (RELATIVE_PATH != null) {
            cv.put(RELATIVE_PATH, path);
        }
        Uri uri = context.getContentResolver().insert(contentUri, cv);
        if (uri != null) {
            try {
                OutputStream output = context.getContentResolver().openOutputStream(uri);
                InputStream input = new FileInputStream(file);
                DataUtil.copyTo(input, output);
            } catch (Exception e) {
                Logger.c("write error", e);
            }
        }
        return uri;
    }

    /**
     * Downloads-directory wrappers over create that target EXTERNAL_CONTENT_URI, one for a byte
     * array and one for a file.
     */
    public static Uri createDocument(Context context, String name, byte[] bytes) {
        return ExternalFileHelper.create(
                context, EXTERNAL_CONTENT_URI,
                Environment.DIRECTORY_DOWNLOADS, name, bytes
        );
    }
    public static Uri createDocument(Context context, String name, File file) {
        return ExternalFileHelper.create(
                context, EXTERNAL_CONTENT_URI,
                Environment.DIRECTORY_DOWNLOADS, name, file
        );
    }

    /**
     * Unlike createDocument, createPicture and createMovie ignore EXTERNAL_CONTENT_URI and use the
     * fixed images and video collections with their matching standard directories.
     */
    public static Uri createPicture(Context context, String name, File file) {
        return ExternalFileHelper.create(
                context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Environment.DIRECTORY_PICTURES, name, file
        );
    }
    public static Uri createMovie(Context context, String name, File file) {
        return ExternalFileHelper.create(
                context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                Environment.DIRECTORY_MOVIES, name, file
        );
    }

    /**
     * Inserts an empty Downloads entry named after the last segment of path and returns its Uri
     * without writing any data; for example "/a/b/c.txt" gives "c.txt". It is invoked through the
     * CallRef set in usePublicProvider, so its (Context, String) signature must stay as registered
     * there.
     */
    public static Uri newUri(Context context, String path) {
        String name = new File(path).getName();
        Uri uri = null;
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        if (RELATIVE_PATH != null) {
            cv.put(RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        }
        uri = context.getContentResolver().insert(EXTERNAL_CONTENT_URI, cv);
        return uri;
    }
    /**
     * Copies the shared entry whose name matches the last segment of path into the local file at
     * path. The shared entry is deleted only after DataUtil reports success, so a failed copy
     * loses nothing. Returns false when no entry exists or on error.
     */
    public static boolean moveUri(Context context, String path) {
        File file = new File(path);
        String name = new File(path).getName();
        Uri uri = find(context, name);
        if (uri != null) {
            try {
                InputStream input = context.getContentResolver().openInputStream(uri);
                boolean res = DataUtil.copyTo(input, file);
                if (res) {
                    context.getContentResolver().delete(uri, null, null);
                }
                return res;
            } catch (Exception e) {
                Logger.c("read error", e);
            }
        }
        return false;
    }

    /**
     * Must run before the other methods. It registers newUri as AppUtil.uriOfPublic and resolves
     * the Downloads collection and the relative-path column.
     */
    public static void usePublicProvider() {
        AppUtil.uriOfPublic = new CallRef(
                ExternalFileHelper.class, "newUri",
                new Class[]{Context.class, String.class},
                null
        );
        try { // looked up reflectively, falls back to the files table when missing
            Class<?> cls = Class.forName("android.provider.MediaStore$Downloads");
            Field fld = cls.getDeclaredField("EXTERNAL_CONTENT_URI");
            EXTERNAL_CONTENT_URI = (Uri)fld.get(null);

            // If the Downloads lookup succeeds but this one throws, the catch still replaces
            // EXTERNAL_CONTENT_URI with the files table, and RELATIVE_PATH keeps whatever value it
            // had before.
            cls = Class.forName("android.provider.MediaStore$MediaColumns");
            fld = cls.getDeclaredField("RELATIVE_PATH");
            RELATIVE_PATH = (String)fld.get(null);
        } catch (Exception e) {
            Logger.c("public storage error", e);
            EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
        }
    }
}
