/*
 * Wraps java.io file work so that only probeStorage throws. The other reads give an empty array,
 * an empty string or null on failure, and the writes and checks give false. readFile,
 * readAssetsText and copyFile load whole contents into memory through readStream, which also
 * closes the stream. writeFile creates missing parent folders, and probeStorage and copyFile write
 * through it. writeObject and readObject pair up on the same name under the app's private files
 * folder.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** File helpers of the SDK; reads give empty content rather than null. */
public final class SPFileUtil {

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The removable card's path, or "" when the device has none besides the primary storage. */
    public static String getExtSdCardPath(Context context) {
        if (context == null) return "";
        // Entry 0 is the primary storage and later entries are secondary volumes; a null entry is
        // a volume that is not available.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null && dirs.length > 1 && dirs[1] != null) {
            String path = dirs[1].getAbsolutePath();
            // Cuts off the app's own folder, so /storage/card/Android/data/pkg/files gives
            // /storage/card; a path without that part is returned whole.
            int cut = path.indexOf("/Android/data/");
            return cut > 0 ? path.substring(0, cut) : path;
        }
        return "";
    }

    /** Checks that the storage can be written by creating and removing a probe file. */
    public static void probeStorage(Context context) throws Exception {
        File probe = new File(context.getFilesDir(), ".probe");
        // Any failure to create the folder or write the byte shows up here as false and becomes
        // the thrown exception. After a success the probe is deleted, and the result of the delete
        // is not checked.
        if (!writeFile(probe.getAbsolutePath(), new byte[]{1})) {
            throw new Exception("Storage is not writable");
        }
        probe.delete();
    }

    public static byte[] readFile(String path) {
        try {
            return readStream(new FileInputStream(path));
        } catch (Exception e) {
            // Missing, unreadable and empty files all give a zero-length array, so callers cannot
            // tell them apart.
            return new byte[0];
        }
    }

    public static boolean writeFile(String path, byte[] data) {
        try {
            File file = new File(path);
            // Parent folders are made first. The result of mkdirs is not checked; if the folder is
            // still missing, the open below fails and the method gives false.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            // Opens without append, so an existing file is replaced.
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String readAssetsText(Context context, String name) {
        try {
            return new String(readStream(context.getAssets().open(name)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean copyFile(File src, File dst) {
        byte[] data;
        try {
            // The whole source is read into memory before anything is written; an unreadable
            // source gives false and leaves dst untouched.
            data = readStream(new FileInputStream(src));
        } catch (Exception e) {
            return false;
        }
        return src.exists() && writeFile(dst.getAbsolutePath(), data);
    }

    /** The canonical path, or the path as given when it cannot be resolved. */
    public static String realpath(String path) {
        if (path == null || path.length() == 0) return path;
        try {
            return new File(path).getCanonicalPath();
        } catch (Exception e) {
            return path;
        }
    }

    public static boolean getFileExist(String path) {
        // Only regular files count; a folder with that name gives false.
        return new File(path).isFile();
    }

    /** Makes sure the file exists, creating it (and its folder) when missing. */
    public static boolean checkFileExist(String path) {
        File file = new File(path);
        // An existing entry of any kind, even a folder, counts as present.
        if (file.exists()) return true;
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            return file.createNewFile();
        } catch (Exception e) {
            return false;
        }
    }

    /** Makes sure the folder exists, creating it when missing. */
    public static boolean checkDirExist(String path) {
        File dir = new File(path);
        // True when the path is already a folder or is newly made. A plain file in the way makes
        // both tests fail.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Stores a serializable object in the app's private files. */
    public static boolean writeObject(Context context, String name, Object object) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)));
            // An object that is not Serializable fails the cast, and the catch turns that into
            // false.
            out.writeObject((Serializable) object);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Object readObject(Context context, String name) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), name)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            // A missing file, a corrupt stream or a class that cannot be loaded all give null.
            return null;
        }
    }

    private static byte[] readStream(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096 bytes at a time until read returns no bytes.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
