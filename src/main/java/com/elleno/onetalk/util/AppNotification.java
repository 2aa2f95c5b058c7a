/*
 * Creates the app's Android notification channels and routes each notification to a channel by its
 * grade. On Android O and above, setDefaultChannel installs an AppNotification as the app-wide
 * notification delegate, creates a high- and a low-importance channel from string resources, and
 * adds incoming call channels through setPushChannels. onDelegate later picks the channel and
 * category for each built notification. listChannels and listNotifications are version-guarded
 * queries that return null on older systems or on error. isVendorLimit reports a brand-specific
 * limit based on the sound URI recorded during channel setup.
 */
package com.elleno.onetalk.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.huawei.hms.android.HwBuildEx;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.NotificationDelegate;

import java.util.List;

public class AppNotification implements NotificationDelegate {

    /**
     * Channel ids read from resources by setDefaultChannel; both stay null until it runs on
     * Android O or above.
     */
    public static String NOTIFICATION_CHANNEL;
    public static String NOTIFICATION_CHANNEL_LOW;
    /**
     * Assigned only for brand code 2 with an EMUI SDK level of 29 or higher, and read by
     * isVendorLimit.
     */
    public static Uri NOTIFICATION_SOUND_URI;

    @Override
    public void onDelegate(Notification.Builder builder, int grade) {
        String channelId, categ;
		if (grade == 255) {
			channelId = "rtc_0";
			categ = Notification.CATEGORY_CALL;
		} else if (grade != 0) {
			channelId = NOTIFICATION_CHANNEL;
			categ = Notification.CATEGORY_MESSAGE;
		} else {
			channelId = NOTIFICATION_CHANNEL_LOW;
			categ = Notification.CATEGORY_PROGRESS;
		}
        builder.setCategory(categ);
        builder.setChannelId(channelId);
    }

    /**
     * If a channel with this id already exists, it is returned unchanged, keeping its name,
     * importance and sound. Otherwise a new one is created. Returns null if a system call throws.
     */
    public static NotificationChannel setChannel(Context context,
                 String id, String name, int level){
        NotificationChannel channel = null;
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            channel = notificationManager.getNotificationChannel(id);
            if(channel == null){
                channel = new NotificationChannel(id, name, level);
                // Channels below default importance get no explicit sound.
                if(level >= NotificationManager.IMPORTANCE_DEFAULT)
                    channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                        Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }catch (Exception e){
            Logger.t("AppNotification", "set channel error", e);
        }
        return channel;
    }

    private static void setPushChannels(Context context){
        try{
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String[] ids = {"rtc_0", "rtc_1","rtc_2"};
            String[] names = {"来电提醒(默认)", "来电提醒","来电补充提醒"};
            String[] sounds = {"/raw/voip_0", "/raw/voip_1", "/raw/voip_2"};

            // By default only rtc_0 is created; brand codes 3, 4, 8 and 9 get all three call
            // channels.
            int len = 1;
            switch(AppUtil.getBrandCode()){
                case 2:
                    // Brand 2 still creates only rtc_0 with its own sound; here it only records
                    // the system default notification sound URI.
                    if(HwBuildEx.VERSION.EMUI_SDK_INT >= 29) {
                        NOTIFICATION_SOUND_URI = Settings.System.DEFAULT_NOTIFICATION_URI;
                    }
                    break;
                case 3:
                case 4:
                case 8:
                case 9:
                    len = ids.length;
                    break;
            }
            for(int i=0;i<len;i++){
                NotificationChannel channel = notificationManager.getNotificationChannel(ids[i]);
                // Existing call channels are left untouched, so their sound or vibration is not
                // updated on later runs.
                if(channel == null){
                    channel = new NotificationChannel(ids[i], names[i],
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            +"://"+context.getPackageName()+ sounds[i]), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }catch (Exception e){
            Logger.t("AppNotification", "set channel error", e);
        }
    }

    /**
     * 创建高、低两个通知通道及来电通道
     */
    public static void setDefaultChannel(Context context){
        // Below Android O nothing happens at all, and no delegate is installed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtil.NOTIFICATION_DELEGATE = new AppNotification();

            NOTIFICATION_CHANNEL = context.getString(R.string.channel_high_id);
            setChannel(context, NOTIFICATION_CHANNEL,
                    context.getString(R.string.channel_high),
                    NotificationManager.IMPORTANCE_HIGH);
            NOTIFICATION_CHANNEL_LOW = context.getString(R.string.channel_low_id);
            setChannel(context, NOTIFICATION_CHANNEL_LOW,
                    context.getString(R.string.channel_low),
                    NotificationManager.IMPORTANCE_LOW);
            setPushChannels(context);
        }
    }

    public static List<NotificationChannel> listChannels(Context context){
        List<NotificationChannel> list = null;
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                list = notificationManager.getNotificationChannels();
            }
        }catch (Exception e){
            Logger.t("AppNotification", "list channels error", e);
        }
        return list;
    }

    public static StatusBarNotification[] listNotifications(Context context){
        StatusBarNotification[] sbn = null;
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                sbn = notificationManager.getActiveNotifications();
            }
        }catch (Exception e){
            Logger.t("AppNotification", "list notifications error", e);
        }
        return sbn;
    }

    /**
     * True for every brand except code 2; for brand 2 it is true only when setPushChannels
     * recorded a sound URI.
     */
    public static boolean isVendorLimit(){
        boolean limit = true;
        switch(AppUtil.getBrandCode()){
            case 2:
                limit = NOTIFICATION_SOUND_URI != null;
                break;
        }
        return limit;
    }
}
