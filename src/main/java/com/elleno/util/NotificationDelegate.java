/*
 * Callback receiving a Notification.Builder together with an integer notification id.
 */
package com.elleno.util;

import android.app.Notification;

public interface NotificationDelegate {
    public void onDelegate(Notification.Builder noti, int id);
}
