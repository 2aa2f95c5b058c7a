/*
 * Builds a Uri for a file under the given authority: a FileProvider content Uri on API 24 and
 * later, a plain file Uri before.
 */
package com.zentafen.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtils {

    /**
     * A content uri through the app's FileProvider (authority: the package name) from Android 7 on,
     * a file uri before.
     */
    public static Uri getUriFromFile(Context context, File file, String authority) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider throws IllegalArgumentException when the file lies outside its
            // configured paths.
            return FileProvider.getUriForFile(context, authority, file);
        }
        return Uri.fromFile(file);
    }
}
