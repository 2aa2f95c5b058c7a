/*
 * Posts or removes a single ongoing status notification under a fixed id, so each later call
 * replaces or cancels that same notification.
 */
package com.garvira.sportal.sdk.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The SDK's status notification: shown while the VPN is connected, removed otherwise. */
public class SPNotifyManager {
    public static final int NOTIFY_ID = 36001;
    private static final String CHANNEL = "sportal_vpn";

    public static void showNotification(Context context, boolean connected) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // connected=false always cancels, even when no notification is showing.
        if (!connected) {
            nm.cancel(NOTIFY_ID);
            return;
        }
        Notification.Builder builder;
        // API 26 and later require a channel. Creating one again with an existing id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // Falls back to a system icon when the app declares none, because a notification needs a
        // small icon. setOngoing stops the user from swiping the notification away.
        builder.setSmallIcon(context.getApplicationInfo().icon > 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_sys_warning)
                .setContentTitle("VPN")
                .setContentText("VPN已连接")
                .setOngoing(true);
        nm.notify(NOTIFY_ID, builder.build());
    }
}
