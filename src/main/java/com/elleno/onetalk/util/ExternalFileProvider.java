/*
 * Extends the support library's FileProvider so it can also serve the app-specific external files
 * directory, and turns local files into shareable Uris. When the provider is attached, attachInfo
 * reaches into FileProvider's private path strategy by reflection and adds a root named "files" if
 * the configured roots lack one. useDefaultProvider registers the String overload of getUriForFile
 * with AppUtil as its file-to-content converter.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.elleno.util.AppUtil;
import com.elleno.util.CallRef;
import com.elleno.util.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ExternalFileProvider extends FileProvider {
    @Override
    public void attachInfo(Context ctx, ProviderInfo info) {
        super.attachInfo(ctx, info);
        try {
            File external = ctx.getExternalFilesDir(null);
            if (external != null) {
                Field mStrategy = FileProvider.class.getDeclaredField("mStrategy");
                mStrategy.setAccessible(true);
                Object sharedPathStrategy = mStrategy.get(this);

                Field mRoots = sharedPathStrategy.getClass().getDeclaredField("mRoots");
                mRoots.setAccessible(true);
                HashMap<String, ?> roots = (HashMap<String, ?>)mRoots.get(sharedPathStrategy);
                String name = "files";
                // The root is added only when no configured root already uses the name, so an
                // explicit configuration takes precedence.
                if (!roots.containsKey(name)) {
                    Method addRoots = sharedPathStrategy.getClass().getDeclaredMethod(
                            "addRoot", String.class, File.class);
                    addRoots.invoke(sharedPathStrategy, name, external);
                }
            }
        } catch (Exception e) {
            Logger.c("update file provider error", e);
        }
    }
    public static Uri getUriForFile(Context context, File file) {
        Uri uri;
        try {
            String authority = context.getPackageName() + ".fileProvider";
            uri = FileProvider.getUriForFile(context, authority, file);
        } catch (Exception e) {
            Logger.c("no file provider error", e);
            uri = Uri.fromFile(file);
        }
        return uri;
    }
    public static Uri getUriForFile(Context context, String path) {
        File file = new File(path);
        return getUriForFile(context, file);
    }
    /**
     * Registers the String overload by reflection, so its parameter types must keep matching the
     * Class array given here.
     */
    public static void useDefaultProvider() {
        AppUtil.fileAsContent = new CallRef(
                ExternalFileProvider.class,
                "getUriForFile", new Class[]{
                Context.class, String.class
        }, null
        );
    }
}
