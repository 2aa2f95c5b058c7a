/*
 * Pushes an unread-count badge number to the launcher icon of this app by picking a
 * launcher-specific channel from the code that AppUtil.getBrandCode() returns. setBadge(Context,
 * int) first resolves and caches the app's launch ComponentName in a static field, then passes the
 * count to one private set* routine. That routine calls a launcher content provider, updates a
 * provider table, or sends a broadcast, and most of these routines fall back to setDefault when
 * their own channel is absent. Static flags remember a failure, so later calls return false at
 * once. setBadge(Context, Notification) is a separate path that only attaches the count to a
 * notification through reflection.
 */
package com.elleno.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 设置角标值
 */
public class BadgeUtil {
    /**
     * Launch activity of this app, filled lazily by setBadge(Context, int) and cleared when a
     * badge attempt fails; every private set* routine dereferences it, so they must only run after
     * setBadge has set it.
     */
    private static ComponentName componentName;
    /**
     * Once this is false, setBadge(Context, int) returns false without trying again for the rest
     * of the process.
     */
    private static boolean supported = true;
    /**
     * The same one-way latch for the notification path, independent of supported.
     */
    private static boolean supported_n = true;
    /**
     * Last count that was delivered successfully; -1 lets the first call always go through, and
     * repeating the cached count returns true without sending anything.
     */
    private static int badge = -1;

    /**
     * The generic channel and the fallback of most other routines. It sends the broadcast only
     * when AppUtil.getBroadcast returns non-null for the intent; otherwise it returns false, which
     * setBadge turns into supported = false.
     */
    private static boolean setDefault(Context context, int badge)
    {
        boolean ret = false;
        final String action = "android.intent.action.BADGE_COUNT_UPDATE";
        Intent intent = new Intent(action);
        if (AppUtil.getBroadcast(context, intent) != null) {
            intent.putExtra("badge_count", badge);
            intent.putExtra("badge_count_package_name", componentName.getPackageName());
            intent.putExtra("badge_count_class_name", componentName.getClassName());
            context.sendBroadcast(intent);
            ret = true;
        }
        return ret;
	}

    /**
     * 中兴
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean setZTE(Context context, int badge)
    {
        boolean ret = false;
        // ContentResolver.call exists only from API 11, so older devices go straight to the
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final String authority = "com.android.launcher3.cornermark.unreadbadge";
            // Resolving the authority first confirms that the launcher provider is installed;
            // without it the broadcast is tried instead.
            ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(authority, 0);
            if (providerInfo != null) {
                Bundle extra = new Bundle();
                extra.putInt("app_badge_count", badge);
                extra.putString("app_badge_component_name", componentName.flattenToString());
                Uri builder = Uri.parse("content://" + authority);
                Bundle call = context.getContentResolver().call(builder, "setAppUnreadCount", null, extra);
                // A null Bundle from the provider counts as failure and leaves ret false, without
                // also trying the broadcast.
                if (call != null)
                    ret = true;
            } else {
                ret = setDefault(context, badge);
            }
        } else {
            ret = setDefault(context, badge);
        }
        return ret;
    }

    /**
     * 荣耀
     */
    private static boolean setHonor(Context context, int count)
    {
        // Makes the same provider call as setHUAWEI under a different authority and without the
        // API-level guard. A missing provider falls back to setDefault, so this is the last
        // provider tried in the setHUAWEI chain.
        boolean ret = false;
        final String authority = "com.hihonor.android.launcher.settings";
        ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(authority, 0);
        if (providerInfo != null) {
            Bundle extra = new Bundle();
            extra.putInt("badgenumber", count);
            extra.putString("package", componentName.getPackageName());
            extra.putString("class", componentName.getClassName());
            Uri builder = Uri.parse("content://" + authority + "/badge/");
            Bundle call = context.getContentResolver().call(builder, "change_badge", null, extra);
            if (call != null)
                ret = true;
        } else {
            ret = setDefault(context, count);
        }
        return ret;
    }

    /**
     * 华为
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean setHUAWEI(Context context, int badge)
    {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final String authority = "com.huawei.android.launcher.settings";
            ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(authority, 0);
            if (providerInfo != null) {
                Bundle extra = new Bundle();
                extra.putInt("badgenumber", badge);
                extra.putString("package", componentName.getPackageName());
                extra.putString("class", componentName.getClassName());
                Uri builder = Uri.parse("content://" + authority + "/badge/");
                Bundle call = context.getContentResolver().call(builder, "change_badge", null, extra);
                if (call != null)
                    ret = true;
            } else {
                // A missing provider moves on to setHonor, which may end at setDefault, so one
                // call can try two providers and then the broadcast.
                ret = setHonor(context, badge);
            }
        } else {
            ret = setDefault(context, badge);
        }
        return ret;
    }

    /**
     * 小米 - 使用反射
     */
    private static boolean setXiaomi(Context context, Notification notify) throws Exception
    {
        // Reads the notification's field through reflection and passes notify.number to that
        // object's setMessageCount. A missing field or method throws, and setBadge(Context,
        // Notification) catches that as unsupported.
        Field field = notify.getClass().getDeclaredField("extraNotification");
        Object obj = field.get(notify);
        Method method = obj.getClass().getDeclaredMethod("setMessageCount", int.class);
        method.invoke(obj, notify.number);
        return true;
    }

    /**
     * 小米 - 使用广播
     */
    private static boolean setXiaomi(Context context, int badge) throws Exception
    {
        boolean ret = false;
        final String action = "android.intent.action.APPLICATION_MESSAGE_UPDATE";
        Intent intent = new Intent(action);
        if (AppUtil.getBroadcast(context, intent) != null) {
            String ex = "android.intent.extra.update_application_component_name";
            intent.putExtra(ex, componentName.flattenToString());
            ex = "android.intent.extra.update_application_message_text";
            // Counts of 0 or below are sent as empty text rather than a number: badge 5 sends "5",
            // while badge 0 sends "".
            String count = badge > 0 ? String.valueOf(badge) : "";
            intent.putExtra(ex, count);
            context.sendBroadcast(intent);
            ret = true;
        } else {
            ret = setDefault(context, badge);
        }
        return ret;
    }

    /**
     * Sony
     */
    private static boolean setSony(Context context, int badge)
    {
        // ret starts true, so a sent broadcast reports success; only the fallback path can give
        // false.
        boolean ret = true;
        final String action = "com.sonyericsson.home.action.UPDATE_BADGE";
        Intent intent = new Intent(action);
        if (AppUtil.getBroadcast(context, intent) != null) {
            String key = "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME";
            intent.putExtra(key, componentName.getPackageName());

            key = "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME";
            intent.putExtra(key, componentName.getClassName());

            key = "com.sonyericsson.home.intent.extra.badge.MESSAGE";
            intent.putExtra(key, String.valueOf(badge));

            key = "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE";
            // The message is always the number, but SHOW_MESSAGE is false for counts of 0 or less,
            // e.g. badge 0 sends MESSAGE "0" with SHOW_MESSAGE false.
            intent.putExtra(key, badge > 0);

            context.sendBroadcast(intent);
        } else {
            ret = setDefault(context, badge);
        }
        return ret;
    }

    /**
     * 三星
     */
    private static boolean setSamsung(Context context, int badge)
    {
        boolean ret = false;
        // From API 21 on, only the generic broadcast is used; the provider table is touched only
        // on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ret = setDefault(context, badge);
        } else {
            final String authority = "content://com.sec.badge/apps?notify=true";
            Uri uri = Uri.parse(authority);
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = {"_id", "class"};
            String selection = "package=?";
            // Rows are selected by this app's package name, so every activity row of the package
            // is considered.
            Cursor query = contentResolver.query(uri, projection, selection, new String[]{componentName.getPackageName()}, null);
            // A null cursor leaves ret false, and this path has no broadcast fallback.
            if (query != null) {
                final String activity = componentName.getClassName();
                boolean existed = false;
                // Every row of the package gets the new count, while existed notes whether one of
                // those rows belongs to the launch activity.
                while (query.moveToNext()) {
                    int id = query.getInt(0); // id字段
                    ContentValues values = new ContentValues();
                    values.put("badgecount", badge);
                    contentResolver.update(uri, values, "_id=?", new String[]{String.valueOf(id)});
                    String className = query.getString(query.getColumnIndex("class"));
                    if (activity.equals(className))
                        existed = true;
                }
                // When no row belongs to the launch activity, one is inserted so the count is
                // stored for it.
                if (!existed) { //如果不存在
                    ContentValues values = new ContentValues();
                    values.put("package", componentName.getPackageName());
                    values.put("class", componentName.getClassName());
                    values.put("badgecount", badge);
                    contentResolver.insert(uri, values);
                }
                query.close();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 设置角标数字
     */
    public static boolean setBadge(Context context, int badge)
    {
        boolean ret = false;
        if (supported) {
            // If the count equals the last success, nothing is sent and the call still reports
            // success.
            if (BadgeUtil.badge == badge) {
                ret = true;
            } else {
                // 缓存Component
                if (componentName == null) {
                    // Resolving the home intent finds the default launcher. No match, or a match
                    // whose activity name contains "resolver" (the system chooser), marks badges
                    // unsupported for good.
                    Intent queryIntent = new Intent(Intent.ACTION_MAIN);
                    queryIntent.addCategory(Intent.CATEGORY_HOME);
                    PackageManager pm = context.getPackageManager();
                    ResolveInfo resolve = pm.resolveActivity(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (resolve == null || resolve.activityInfo.name.toLowerCase(Locale.US).contains("resolver")) {
                        supported = false;
                        return ret;
                    }
                    // Every set* routine reports this launch component to the launcher; without a
                    // launch intent the app has nothing to badge.
                    Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent == null) {
                        supported = false;
                        return ret;
                    }
                    componentName = launchIntent.getComponent();
                }
                try {
                    // The brand code selects the routine, and codes not listed go to setDefault.
                    // Each routine's result becomes the new supported flag, so one false result
                    // stops all later attempts.
                    int brand = AppUtil.getBrandCode();
                    switch (brand) {
                        case 1: // 中兴
                            supported = setZTE(context, badge);
                            break;
                        case 2: // 华为
                            supported = setHUAWEI(context, badge);
                            break;
                        case 3: // 小米
                            supported = setXiaomi(context, badge);
                            break;
                        case 10: // 荣耀
                            supported = setHonor(context, badge);
                            break;
                        case 7: // 三星
                            supported = setSamsung(context, badge);
                            break;
                        case 6: // Sony
                            supported = setSony(context, badge);
                            break;
                        default:
                            supported = setDefault(context, badge);
                            break;
                    }
                } catch (Exception err) {
                    // Exceptions from provider calls or reflection also disable badges
                    // permanently.
                    supported = false;
                    Logger.t("BadgeUtil", "set badge error", err);
                }
                // Only a success updates the cached count; a failure clears componentName, and
                // because supported is now false it is never resolved again.
                if (supported) {
                    BadgeUtil.badge = badge;
                } else {
                    componentName = null;
                    Logger.t("BadgeUtil", "badge unsupported", Logger.LEVEL_WARN);
                }
                ret = supported;
            }
        }
        return ret;
    }

    /**
     * 设置角标数字
     */
    public static boolean setBadge(Context context, Notification notify)
    {
        boolean ret = false;
        // Only brand code 3 has a notification route. Any other code sets supported_n to false on
        // the first call, so later calls return false at once.
        if (supported_n) {
            try {
                int brand = AppUtil.getBrandCode();
                switch (brand) {
                    case 3: // 小米
                        supported_n = setXiaomi(context, notify);
                        break;
                    default:
                        supported_n = false;
                        break;
                }
            } catch (Exception err) {
                supported_n = false;
                Logger.t("BadgeUtil", "set badge error", err);
            }
            ret = supported_n;
        }
        return ret;
    }
}
