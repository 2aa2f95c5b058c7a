/*
 * Reopens a pending push notification when the app resumes, coordinated by a static lock flag and
 * a separate expiry deadline. register passes a new AppPending to AppResumer's register unless the
 * lock is held. run clears the lock and finds the active notification with id NOTIFICATION_CODE.
 * On its first pass it re-locks and re-posts itself after 500 ms; on the second pass it sends that
 * notification's content intent and cancels the notification. getPushData reads the "extra_push"
 * string from the same notification.
 */
package com.elleno.onetalk.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.service.notification.StatusBarNotification;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.AlertActivity;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class AppPending extends AppResumer {
    public static final int NOTIFICATION_CODE = 3;

    /**
     * Deadline in epoch milliseconds, where 0 means no deadline is set.
     */
    private static long lockMillis = 0;
    private static boolean lock = false;

    /**
     * Only the first notification with NOTIFICATION_CODE is examined; returns null when there is
     * none or it has no extras.
     */
    public static String getPushData(CoreActivity main){
        String data = null;
        StatusBarNotification[] sbns = AppNotification.listNotifications(main);
        if(sbns == null || sbns.length == 0) return data;
        for(StatusBarNotification sb : sbns){
            if(sb.getId() != AppPending.NOTIFICATION_CODE) continue;
            Notification n = sb.getNotification();
            if(n != null && n.extras != null)
                data = n.extras.getString("extra_push");
            break;
        }
        return data;
    }

    public static boolean isLock(){ return lock; }
    /**
     * Example: needLockExpired at T sets the deadline to T+65000. A check at T+10000 gives a
     * negative difference and returns false; a check at T+70000 clears the deadline and returns
     * true.
     */
    public static boolean isLockExpired(){
        if(lockMillis <= 0) return true;
        if((System.currentTimeMillis() - lockMillis) < 0)
            return false;
        else{
            lockMillis = 0; return true;
        }
    }
    public static void needLockExpired(){
        lockMillis = System.currentTimeMillis() + 65000;
    }
    public static void resetLockExpired(){ lockMillis = 0; }

    private boolean pending = false;
    @Override
    public void run() {
        // The lock is cleared on every pass; only the waiting first pass sets it again.
        lock = false; resetLockExpired();
        if(pending) Logger.t("AppResumer", "pending done", Logger.LEVEL_INFO);
        else Logger.t("AppResumer", "app resume", Logger.LEVEL_INFO);
        CoreActivity main = CoreActivity.getActivity(-1);
        // Returns early when there is no current activity or it is an AlertActivity or
        // TalkActivity, leaving the lock released.
        if(main == null || main instanceof AlertActivity
           || main instanceof TalkActivity) return;
        StatusBarNotification[] sbns = AppNotification.listNotifications(main);
        if(sbns == null || sbns.length == 0) return;
        PendingIntent send = null;
        for(StatusBarNotification sb : sbns){
            if(sb.getId() != NOTIFICATION_CODE) continue;
            Notification n = sb.getNotification();
            if(n != null && n.contentIntent != null)
                send = n.contentIntent;
            break;
        }
        if(send == null) return;
        // On the first pass the lock is held while waiting, so register cannot queue another
        // instance; the second pass, with pending set, sends the intent.
        if(!pending){
            Logger.t("AppResumer", "pending wait", Logger.LEVEL_INFO);
            lock = true; pending = true;
            TaskDispatcher.post(this, 500);
        }else try {
            Logger.t("AppResumer", "pending send", Logger.LEVEL_INFO);
            // The notification is cancelled only if send does not throw.
            send.send(); AppUtil.cancelNotification(main, NOTIFICATION_CODE);
        } catch (Exception e) {
            Logger.t("AppResumer", "pending error", e);
        }
    }
    /**
     * The static lock keeps at most one instance waiting until its run clears the lock.
     */
    public static void register(){
        if(lock) Logger.t("AppResumer", "pending has locked", Logger.LEVEL_INFO);
        else {
            lock = true; register(new AppPending());
        }
    }
}
