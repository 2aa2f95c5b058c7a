/*
 * Runs push registration and delivery through the whole app on a simulated phone brand. The
 * Application subclasses set the brand before MainApplication.onCreate, so the push facade picks
 * that brand's vendor. loggedIn then drives launch, sign-in and user.verify until the server's
 * device record holds the push service. The delivery test sends the vendor's broadcast to the
 * app's own receiver and watches which activity the launcher reports in front.
 */
package com.elleno.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.AlertActivity;
import com.elleno.onetalk.app.ydyj.MainApplication;
import com.elleno.onetalk.pages.Started;
import com.elleno.social.Setting;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the start, on a phone of a given brand: the app process starts (MainApplication
 * starts the brand's vendor push), the user agrees, registers and logs in through the bridge, the
 * page's user.verify hands the vendor token to the server ("dev.update"); a vendor message then
 * reaches the project's receiver and opens the alert page.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class, application = PushJobsTest.XiaomiPhone.class)
public class PushJobsTest {
    /**
     * Bound for the ajwx calls and until waits in this class.
     */
    private static final long T = 15000;

    /** the app process on a phone whose Build reports the brand; the push facade starts anew */
    static void asPhone(String brand) {
        // Build's brand fields are overwritten by reflection. XGPush's cached brand code, start
        // flag and token are cleared so that the next start detects the brand again instead of
        // keeping an earlier test's values.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", brand);
        ReflectionHelpers.setStaticField(XGPush.class, "brandCode", -1);
        ReflectionHelpers.setStaticField(XGPush.class, "started", false);
        ReflectionHelpers.setStaticField(XGPush.class, "pushToken", null);
    }

    public static class XiaomiPhone extends MainApplication {
        @Override
        public void onCreate() {
            // The brand is set before super.onCreate starts the vendor push, which reads it.
            asPhone("Xiaomi");
            super.onCreate();
        }
    }

    public static class ZtePhone extends MainApplication {
        @Override
        public void onCreate() {
            asPhone("ZTE");
            super.onCreate();
        }
    }

    /** launched, agreed, registered, logged in and verified as the pages do; the device's record */
    private static JSONObject loggedIn(Launcher l, String mobile) throws Exception {
        Started.started(l);
        // the device record outlives earlier runs in this JVM: forget their push token
        String aid = ((Setting) ((CoreActivity) l.main).getSetting()).getAid();
        // The record is found through the app id in the app's settings: apps maps that id to a
        // device key, and devices maps the key to the record.
        JSONObject device = l.server.store.devices.get(l.server.store.apps.get(aid));
        device.remove("pushService");
        device.remove("pushToken");

        Started.loggedIn(l, mobile);
        l.ajwx("user.verify", "{}", T);
        // The wait succeeds only once this run's dev.update sets pushService again, which is why
        // the old fields were removed first.
        assertTrue("dev.update with the push token", l.until(() -> device.has("pushService"), T));
        return device;
    }

    /** The Xiaomi phone registers with MiPush, and its regId reaches the server as xiaomiext */
    @Test
    public void vendorTokenReachesTheServerAfterLogin() throws Exception {
        Launcher l = new Launcher();
        JSONObject device = loggedIn(l, "13800000101");
        assertEquals("xiaomiext", device.getString("pushService"));
        // The regId held by the MiPush client has to be what the server stored, for both the
        // message fields and the rtc push fields.
        String regId = MiPushClient.getRegId(Launcher.app());
        assertNotNull(regId);
        assertEquals(regId, device.getString("pushToken"));
        assertEquals("xiaomiext", device.getString("rtcPushService"));
        assertEquals(regId, device.getString("rtcPushToken"));
    }

    /** A brand without a vendor push falls back to MQTT: "mqtt" with an empty token */
    @Test
    @Config(application = ZtePhone.class)
    public void brandWithoutVendorPushReportsMqtt() throws Exception {
        Launcher l = new Launcher();
        JSONObject device = loggedIn(l, "13800000102");
        assertEquals("mqtt", device.getString("pushService"));
        // Without a vendor push, the token and the rtc service are both empty strings rather than
        // absent.
        assertEquals("", device.getString("pushToken"));
        assertEquals("", device.getString("rtcPushService"));
    }

    /** An in-app alert pushed through MiPush opens the alert page with its text; a repeat does not */
    @Test
    public void pushedAlertOpensTheAlertPage() throws Exception {
        Launcher l = new Launcher();
        loggedIn(l, "13800000103");
        // The payload carries a msgId, which the repeat below reuses, and the current time in its
        // alert block.
        String alert = "{\"ctype\":240,\"msgId\":\"a1b2c3d4-0000-0000-0000-000000000001\",\"content\":\"暴雨红色预警\","
                + "\"extras\":{\"chat_id\":\"c-alert\",\"alert\":{\"mode\":1,\"notify\":0,\"time\":" + System.currentTimeMillis()
                + ",\"view\":{\"style\":0,\"btns\":[{\"type\":\"close\",\"title\":\"知道了\"}]}}}}";
        // the phone's notification sound, which the page rings once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Launcher.app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Sent as the MiPush service would send it. The page opens asynchronously, so until waits
        // for both the AlertActivity and its content view.
        deliver(alert);
        assertTrue("the alert page opens", l.until(() -> l.main instanceof AlertActivity
                && l.byId("tv_content") != null, T));
        assertEquals("暴雨红色预警", ((TextView) l.byId("tv_content")).getText().toString());

        // the vendor may deliver the same message twice: it is shown once
        CoreActivity shown = (CoreActivity) l.main;
        deliver(alert);
        l.step(500);
        // After the repeat and 500 ms of steps, the same instance must still be in front; a newly
        // opened page would have replaced it.
        assertSame(shown, l.main);
    }

    /** as the MiPush service delivers a pass-through message to the app's receiver */
    private static void deliver(String payload) {
        // The intent is limited to the app's package and carries the message under the receiver's
        // key, which is how the app's receiver picks it up.
        Launcher.app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(Launcher.app().getPackageName())
                .putExtra(PushMessageReceiver.KEY_MESSAGE, new MiPushMessage(payload, 1)));
    }
}
