/*
 * Posts, updates and cancels status-bar notifications through one NotificationManager held by a
 * lazily created singleton. showNotification and showProgressNotification build through
 * setNotification with the instance's default channel id and name, then post through showNotify,
 * which builds the notification and notifies under the given id. On Android O and later
 * setNotification registers the named channel before building; older versions instead set sound,
 * lights, vibration and priority on the builder. isNotificationEnabled and
 * isNotificationListenerEnabled are separate checks: whether the app may post notifications, and
 * whether one of its components is an enabled notification listener.
 */
package com.zentafen.common.utils;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zentafen.common.CommonUtils;

import java.lang.reflect.Method;

/**
 * 通知栏工具类
 */

public class NotificationUtils {

    private final static String TAG = "NotificationUtils";

    private int requestId = 0;

    /**
     * Default channel used by showNotification and showProgressNotification;
     * initNotificationChannel leaves these fields unchanged.
     */
    private String channelId = "603232";
    private String channelName = "603232";

    /**
     * volatile so a thread passing the unsynchronised first check sees a fully constructed
     * instance.
     */
    private volatile static NotificationUtils singleton;
    /**
     * Static but assigned in the constructor, so it is set once the singleton exists and is shared
     * by all calls.
     */
    private static NotificationManager manager;

    private final Context context;

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static NotificationUtils getInstance() {
        if (singleton == null) {
            synchronized (NotificationUtils.class) {
                if (singleton == null) {
                    singleton = new NotificationUtils();
                }
            }
        }
        return singleton;
    }

    private NotificationUtils() {
        context = CommonUtils.getAppContext();

        manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 取消通知
     *
     * @param id
     */
    public void cancelNotify(int id) {
        // Removes the notification posted under this id; an id not currently shown is ignored.
        manager.cancel(id);
    }

    /**
     * Registers a high-importance channel under the caller's id and name; the default channel
     * fields are not updated, so posting to it means passing the same id to setNotification.
     */
    public void initNotificationChannel(String channelId, String channelName) {
        // NotificationChannel exists only on API 26+, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel elevenChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(elevenChannel);
    }

    /**
     * 判断消息通知是否打开
     */
    public boolean isNotificationEnabled(Context context) {
        // On O and later, blocking all of the app's notifications shows up as importance NONE,
        // answered without reflection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mManager.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        AppOpsManager mAppOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo mAppInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = mAppInfo.uid;

        Class<?> mAppOpsClass;
        try {
            // OP_POST_NOTIFICATION and the int-based checkOpNoThrow are not in the public SDK, so
            // they are reached by reflection; the argument to get is ignored for a static field.
            mAppOpsClass = Class.forName(AppOpsManager.class.getName());
            int value = (Integer) mAppOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
            Method checkOpNoThrowMethod = mAppOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            // Only MODE_ALLOWED counts as enabled; any other mode, or any reflection failure,
            // yields false.
            return (int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 获取监听通知的权限状态
     */
    public boolean isNotificationListenerEnabled(Context context) {
        try {
            String pkgName = context.getPackageName();
            // This setting lists enabled listener components as flattened component names
            // separated by ':'.
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (String name : names) {
                    final ComponentName cn = ComponentName
                            .unflattenFromString(name);
                    // Matches by package only, so any listener service of this app counts as
                    // enabled.
                    if (cn != null && TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                    LogUtil.d(TAG, cn.getPackageName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a builder without posting it, so callers can add more before showNotify; on O and
     * later the named channel is registered again on every call.
     */
    public NotificationCompat.Builder setNotification(String title,
                                                      String content, String channelId, String channelName, int icon,
                                                      Bitmap largeIcon, PendingIntent pendingIntent) {
        NotificationCompat.Builder mBuilder = null;
        //适配android o
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setBypassDnd(true);
            channel.canBypassDnd();//可否绕过，请勿打扰模式

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏不显示通知内容
            channel.shouldShowLights();//闪关灯的灯光
            channel.enableLights(true);
            channel.setLightColor(Color.RED);//设置通知读闪关灯
            channel.setShowBadge(false);//桌面launcher的消息角标
            channel.enableVibration(true);//是否允许震动

            // Milliseconds alternating off and on: wait 100, vibrate 100, pause 200.
            channel.setVibrationPattern(new long[]{100, 100, 200});
            channel.getAudioAttributes();//获取系统通知响铃声音配置
            channel.getGroup();//获取通知指定的组
            manager.createNotificationChannel(channel);
            mBuilder = new NotificationCompat.Builder(context, channelId);

            mBuilder.setContentTitle(title);
            mBuilder.setContentText(content);
            // Level 10000 selects an entry of a level-list icon drawable; other drawables ignore
            // the level.
            mBuilder.setSmallIcon(icon, 10000);
            mBuilder.setLargeIcon(largeIcon);
            mBuilder.setContentIntent(pendingIntent);
            // Tapping sends pendingIntent and also removes the notification.
            mBuilder.setAutoCancel(true);
        } else {
            // A notification without a small icon is rejected by notify.
            mBuilder = new NotificationCompat.Builder(context, (Notification) null);
            mBuilder.setSmallIcon(icon);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(content);
            mBuilder.setLargeIcon(largeIcon);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
            // Wait 200 ms, then vibrate for 1000 ms.
            mBuilder.setVibrate(new long[]{200, 1000});
            // Green light, 1000 ms on and 1000 ms off.
            mBuilder.setLights(Color.GREEN, 1000, 1000);
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        }
        return mBuilder;
    }

    /**
     * 默认通知栏的样式
     *
     * @param id
     * @param title
     * @param content
     * @param icon
     * @param intent
     */
    public void showNotification(int id, String title, String content, int icon, PendingIntent intent) {
        NotificationCompat.Builder builder = setNotification(title, content,
                channelId, channelName, icon, null, intent);
        showNotify(id, builder);
    }

    /**
     * 显示通知
     */
    public void showNotify(int id, NotificationCompat.Builder mBuilder) {
        // Posting with an id already shown replaces that notification, so repeated progress calls
        // update one entry.
        manager.notify(id, mBuilder.build());
    }

    /**
     * 显示进度条，max不大于0时为不确定进度
     */
    public void showProgressNotification(int id, String title, int progress, int max, int icon,
                                         PendingIntent intent) {

        NotificationCompat.Builder builder = setNotification(title,
                "", channelId, channelName, icon, null, intent);
        // With max 100 and progress 40 the bar shows 40 percent; with max 0 it shows an
        // indeterminate bar and progress is ignored.
        builder.setProgress(max, progress, max <= 0);
        showNotify(id, builder);

    }
}
