// Stand-in for Huawei HMS Push / AGConnect (Huawei maven repo, served by no registry): it hands a
// token and delivers messages to the app's HmsMessageService as the SDK does, with no vendor service.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public static final String ACTION = "com.huawei.push.action.MESSAGING_EVENT";

    /** Extra message_type "new_token" (with device_token) or "received" (with message_body). */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getStringExtra("message_type");
            if ("new_token".equals(type)) onNewToken(intent.getStringExtra("device_token"));
            else if ("received".equals(type)) onMessageReceived(new RemoteMessage(intent.getStringExtra("message_body")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) { }

    public void onNewToken(String token) { }

    public void onTokenError(Exception error) { }
}
