/*
 * Drives the keep-alive and device-service bridge calls through a Launcher that Started.started()
 * or Started.loggedIn prepares. It then checks three things: the intents the app asked to start
 * (recorded in l.started), the scripts it evaluated in the main web view, and what the stub server
 * keeps. The sign-out tests also play other phones against the same stub server through phoneA,
 * using plain HTTP calls that carry each phone's own access token. Robolectric runs in paused
 * looper mode, so anything that happens later is awaited with l.until and a time limit rather than
 * asserted at once.
 */
package com.elleno.onetalk.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.nlscan.android.uhf.TagInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * From the start: keep-alive settings (battery optimisation, auto-start, call alerts,
 * the vendor MDM statement) and the device services an app page asks for (sensor samples, the
 * UHF RFID reader); the user's other phone logs this one out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class DeviceJobsTest {
    /**
     * Shared wait limit, passed both to each bridge call and to l.until, so these tests time out
     * the same way as the other page tests built on Started.
     */
    private static final long T = Started.T;

    /** The battery exemption asked for and then granted; alerts switched; no vendor MDM here */
    @Test
    public void keepAliveSettings() throws Exception {
        Launcher l = Started.started();
        // the system still optimises the app; this device has no vendor MDM to offer
        assertEquals("null", l.ajwx("chat.getDoze", "{}", T));
        // Passing fit changes the shape of the reply: instead of the bare null, the status comes
        // back inside an array, false while the app is still optimised.
        assertEquals("[false]", l.ajwx("chat.getDoze", "{\"fit\":true}", T));
        // asking opens the system's exemption screen for the app
        assertEquals("[1]", l.ajwx("chat.setDoze", "{}", T));
        // l.started records every intent the app asked to start, in order, so the last entry is
        // the one setDoze has just issued.
        Intent asked = l.started.get(l.started.size() - 1);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        // The data URI names the app's own package, which tells the system screen which app the
        // exemption is for.
        assertEquals("package:" + Launcher.app().getPackageName(), asked.getDataString());
        // the user allows it
        PowerManager pm = (PowerManager) Launcher.app().getSystemService(Context.POWER_SERVICE);
        // Granting the exemption through Robolectric's PowerManager shadow is what the next
        // getDoze reads back as [1].
        shadowOf(pm).setIgnoringBatteryOptimizations(Launcher.app().getPackageName(), true);
        assertEquals("[1]", l.ajwx("chat.getDoze", "{}", T));

        // Alert is switched off first, so the read on the next line must already show it as false.
        assertEquals("[1]", l.ajwx("setting.phoneAlert", "{\"alert\":false}", T));
        // A null JSON body turns phoneAlert into a read that returns both flags in one object;
        // battery is checked alongside the alert flag.
        JSONObject alerts = new JSONObject(l.ajwx("setting.phoneAlert", null, T));
        assertFalse(alerts.getBoolean("alert"));
        assertTrue(alerts.getBoolean("battery"));
        // no vendor security app to open: the page gets the help link
        assertTrue(l.ajwx("chat.setAuto", "{}", T).startsWith("[1,'"));

        // the MDM statement page, as HwMdm.showStatement opens it: on this device it starts with
        // "don't show again" ticked, and back closes it
        l.ajwx("open", "{\"url\":\"auxi://AuxiHwMdmPage\",\"intent\":\"TransparentActivity\"}", 1000);
        assertTrue(l.until(() -> l.byId("tv_check") != null, 5000));
        // tv_check is cast to Checkable, so the test fails if the page puts another kind of view
        // under that id.
        assertTrue(((android.widget.Checkable) l.byId("tv_check")).isChecked());
    }

    /**
     * An app page samples the accelerometer (an unknown sensor type is refused) and gets only
     * the changes past its threshold; it powers the UHF reader, listens to the tags it reads,
     * and a command the reader lacks gets nothing
     */
    @Test
    public void sensorsAndUhfReader() throws Exception {
        final Launcher l = Started.started();
        // The sensor and reader calls are made while an app page is open, because the page's web
        // view is where the samples and tag events are evaluated.
        Started.openApp(l, l.server.baseUrl() + "/lite/inspect.html");

        SensorManager sm = (SensorManager) Launcher.app().getSystemService(Context.SENSOR_SERVICE);
        // Only an accelerometer is added to the shadow SensorManager, which is why the second
        // sensor line below is refused.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The sensors text has one line per sensor: 1 followed by three 0.5 values, then 99. The
        // reply holds one boolean per line, giving [true,false]. The script template's ${which}
        // and ${value} are filled in for each reported change.
        assertEquals("[true,false]", l.ajwx("setting.sampleSensor",
                "{\"sensors\":\"1,0.5,0.5,0.5\\n99\",\"script\":\"onSensor(${which},${value})\",\"error\":10}", T));
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // First event: y goes from 0 to 9.81, far past 0.5, so the page script is evaluated with
        // the new values.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.81f, 0f}).build());
        String sample = shadowOf(l.mainWebView()).getLastEvaluatedJavascript();
        // The match is on the exact text the app builds, spacing included, so changing how the
        // value array is formatted breaks this check.
        assertTrue(sample, sample.contains("onSensor(1,[0,0,0.0, 9.81, 0.0])"));
        // Evaluating a marker script replaces the shadow's last-evaluated text, so the next
        // assertion can tell whether the app evaluated anything for the second event.
        l.mainWebView().evaluateJavascript("0", null);
        // Against the reported 0, 9.81, 0, each axis moves by at most 0.1, below the 0.5 given for
        // sensor 1, so nothing is evaluated and the marker "0" stays.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.1f, 9.8f, 0f}).build());
        assertEquals("0", shadowOf(l.mainWebView()).getLastEvaluatedJavascript());
        assertEquals("[1]", l.ajwx("setting.sampleSensor", "{\"reset\":true}", T));

        // uhfCall wraps the reader's answer in a JSON object whose detail field carries the
        // command's result; powerOn gives 0.
        assertEquals(0, new JSONObject(l.ajwx("user.uhfCall", "{\"args\":[\"powerOn\"]}", T)).getInt("detail"));
        assertTrue(new JSONObject(l.ajwx("user.uhfCall", "{\"args\":[\"isPowerOn\"]}", T)).getBoolean("detail"));
        // This form uses a key instead of args: it names the page function, onTags, that later
        // receives the tags the reader reads.
        assertEquals(0, new JSONObject(l.ajwx("user.uhfCall", "{\"registerTagInventoryListener\":\"onTags\"}", T)).getInt("detail"));
        assertEquals(0, new JSONObject(l.ajwx("user.uhfCall", "{\"args\":[\"startTagInventory\"]}", T)).getInt("detail"));
        // A command the reader does not have yields an empty object, with no detail field at all.
        assertEquals("{}", l.ajwx("user.uhfCall", "{\"args\":[\"noSuchCommand\"]}", T));
        // the reader service broadcasts two tags
        Intent read = new Intent("nlscan.intent.action.uhf.ACTION_RESULT")
                .putExtra("tag_info", new TagInfo[]{new TagInfo("E2000017221101441890", -41), new TagInfo("E2000017221101441891", -57)})
                .putExtra("extra_start_reading_time", 1765700000000L);
        // The broadcast is delivered later on the paused looper, which is why the next line waits
        // instead of asserting at once.
        Launcher.app().sendBroadcast(read);
        assertTrue(l.until(() -> String.valueOf(shadowOf(l.mainWebView()).getLastEvaluatedJavascript()).contains("onTags("), 5000));
        String js = shadowOf(l.mainWebView()).getLastEvaluatedJavascript();
        // Both tag ids must reach the onTags call, and the reading start time from the extra must
        // be its last argument.
        assertTrue(js, js.contains("E2000017221101441890") && js.contains("E2000017221101441891") && js.contains(",1765700000000)"));
    }

    /** one call of phone A's app to the server (its access token, a JSON body); the answer, which must be 0 */
    private static JSONObject phoneA(Launcher l, String method, String path, String token, String json) throws Exception {
        // Calls go straight to the stub server's /api/ path, not through the app, so the server
        // sees a separate client with its own token.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(l.server.baseUrl() + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        // A null token makes an anonymous call, as used for registering the device and signing in
        // before the phone has a token.
        if (token != null) c.setRequestProperty("x-access-token", token);
        // Only a call with a body sets doOutput and writes to the stream; GET and DELETE calls
        // here pass no json and send no body.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        // Reading a header sends the request. The server's result code comes in x-result-code, and
        // any value other than 0 fails with the path as the message.
        assertEquals(path, "0", c.getHeaderField("x-result-code"));
        // The \A delimiter makes the Scanner return the whole body as one token; an empty body
        // gives no token, and an empty object is returned instead.
        java.util.Scanner body = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        JSONObject out = body.hasNext() ? new JSONObject(body.next()) : new JSONObject();
        c.disconnect();
        return out;
    }

    /**
     * The same account signed in on this phone (B) and by SMS on phone A; A's 登录设备 lists
     * both, its 退出 of B ends B's session: B's next call logs it out, and B leaves A's list
     */
    @Test
    public void anotherPhoneExitsThisOne() throws Exception {
        // Signing in makes this phone B; its device aid is kept in the app's CoreInfo.
        Launcher l = Started.loggedIn("13712340051");
        CoreInfo info = (CoreInfo) ((CoreActivity) l.main).getSetting();
        String aidB = info.getAid();

        // Phone A registers as a device under the same app id; the aid in the reply identifies A
        // in its token request and in the device list.
        JSONObject a = phoneA(l, "POST", "device?app=" + l.main.getString(com.elleno.onetalk.app.ydyj.R.string.app_id), null, "{\"did\":\"phone-a-51\",\"brand\":\"Meizu\",\"model\":\"M21\"}");
        // Asking for an SMS code makes the stub record it in AUTH_CODES, where the token call
        // reads it as the digest.
        phoneA(l, "POST", "user.authcode?address=13712340051", null, null);
        String token = phoneA(l, "POST", "token?grant_type=sms&aid=" + a.getString("aid") + "&user=13712340051&digest="
                + com.elleno.stub.PagesEndpoints.AUTH_CODES.get("13712340051"), null, null).getString("accessToken");
        JSONArray listed = phoneA(l, "GET", "notice.listDevice", token, null).getJSONArray("devices");
        assertEquals(2, listed.length());
        // The order of the list is not relied on: whichever entry is not A's aid is taken to be B.
        String other = listed.getJSONObject(0).getString("aid").equals(a.getString("aid")) ? listed.getJSONObject(1).getString("aid")
                : listed.getJSONObject(0).getString("aid");
        assertEquals(aidB, other);
        // Deleting B's entry from phone A ends B's session on the server; B itself is not told at
        // this point.
        phoneA(l, "DELETE", "notice.exitDevice/" + other, token, null);

        // B's next call (its user read again) is refused: B is logged out, back to its device user
        String uid = info.getUid();
        // Forcing a reload makes B call the server, which refuses the ended session.
        l.ajwx("user.info", "{\"reload\":true}", 1000);
        // Logged out means three things: regStatus back to 0, a different uid, and the main web
        // view present again.
        assertTrue(l.until(() -> info.getRegStatus() == 0 && !uid.equals(info.getUid()) && l.mainWebView() != null, T));
        // A stays signed in, B is off its list
        listed = phoneA(l, "GET", "notice.listDevice", token, null).getJSONArray("devices");
        assertEquals(1, listed.length());
        assertEquals(a.getString("aid"), listed.getJSONObject(0).getString("aid"));
    }

    /**
     * This phone's first SMS sign-in registers its number; phones A and C sign in by
     * SMS and A lists this phone; on this phone's 登录设备 the buttons' 退出 of both, one after the
     * other: both are logged out, their buttons go, and the line names this phone
     */
    @Test
    public void devicesPageExitsTwoPhones() throws Exception {
        Launcher l = Started.started();
        android.app.Activity home = l.main;
        String mobile = "13712340071";
        assertEquals("[0]", l.ajwx("user.authcode", "{\"address\":\"" + mobile + "\"}", T));
        assertEquals("[0]", l.ajwx("user.loginBySms", "{\"mobile\":\"" + mobile + "\",\"code\":\""
                + com.elleno.stub.PagesEndpoints.AUTH_CODES.get(mobile) + "\"}", T));
        String aidB = ((CoreInfo) ((CoreActivity) l.main).getSetting()).getAid();
        // Each name is split at the space into brand and model; the page's exit buttons read 退出,
        // that pair, and a trailing space.
        String[] phones = {"Meizu M21", "Nokia X30"}, tokens = new String[2];
        for (int i = 0; i < 2; i++) {
            String[] bm = phones[i].split(" ");
            // Phones 0 and 1 each register their own device id, ask for a fresh code and sign in;
            // tokens[i] keeps each access token for the check after that phone's exit.
            JSONObject dev = phoneA(l, "POST", "device?app=" + l.main.getString(com.elleno.onetalk.app.ydyj.R.string.app_id), null,
                    new JSONObject().put("did", "phone-" + i + "-71").put("brand", bm[0]).put("model", bm[1]).toString());
            phoneA(l, "POST", "user.authcode?address=" + mobile, null, null);
            tokens[i] = phoneA(l, "POST", "token?grant_type=sms&aid=" + dev.getString("aid") + "&user=" + mobile + "&digest="
                    + com.elleno.stub.PagesEndpoints.AUTH_CODES.get(mobile), null, null).getString("accessToken");
        }
        // Seen from phone 0, the server's list must already include this phone's aid before the
        // devices page opens.
        assertTrue(phoneA(l, "GET", "notice.listDevice", tokens[0], null).toString().contains("\"aid\":\"" + aidB + "\""));

        Started.open(l, home, "AuxiMultiDevicesPage", "{}");
        // tree() quotes each text, and both button texts end in a space, so the markers only match
        // the whole button label.
        assertTrue(l.until(() -> l.tree().contains("\"退出 Meizu M21 \"") && l.tree().contains("\"退出 Nokia X30 \""), T));
        // exited in the order of their buttons (a later button was the one the slip left)
        int first = l.tree().indexOf("\"退出 Meizu M21 \"") < l.tree().indexOf("\"退出 Nokia X30 \"") ? 0 : 1;
        for (int i : new int[]{first, 1 - first}) {
            String name = phones[i], button = "退出 " + name + " ";
            // Scans every TextView in the window and clicks each one that has exactly this
            // button's text and can be tapped.
            for (android.view.View v : Launcher.find(l.main.getWindow().getDecorView(), android.widget.TextView.class, new java.util.ArrayList<>())) {
                if (button.contentEquals(((android.widget.TextView) v).getText()) && l.tappable(v)) v.performClick();
            }
            // The confirmation names the phone; the positive button is pressed once the dialog is
            // found, both inside one wait.
            assertTrue(l.until(() -> l.tree().contains("确认退出 " + name + " ？") && l.pressDialog(android.content.DialogInterface.BUTTON_POSITIVE), T));
            assertTrue(l.until(() -> !l.tree().contains("\"" + button + "\""), T));
            // Once it has exited, the phone's own token is refused: listDevice answers HTTP 412
            // for it.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(l.server.baseUrl() + "/api/notice.listDevice").openConnection();
            c.setRequestProperty("x-access-token", tokens[i]);
            assertEquals(412, c.getResponseCode());
        }
        // With both other phones gone, the status line names this phone by its Build brand and
        // model.
        assertTrue(l.tree(), l.tree().contains("\"您已在 " + android.os.Build.BRAND + " " + android.os.Build.MODEL + " 设备登录\""));
        // This phone still keeps its own exit button on the page.
        assertTrue(l.tree().contains("\"退出 " + android.os.Build.BRAND + " " + android.os.Build.MODEL + " \""));
    }
}
