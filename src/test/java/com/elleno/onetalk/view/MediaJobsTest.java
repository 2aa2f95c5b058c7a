package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.PagesEndpoints;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

/**
 * K2 and L1 from the start: the app is launched, the user agrees, registers and logs in through
 * the bridge; then the page script asks for a place picked on the map (setting.locate with pick)
 * or for a photo and a video (setting.uploadImage with take), and the user acts on the pages the
 * app opens; the result comes back to the page script.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class MediaJobsTest {
    private static final long T = 15000;

    private static Launcher loggedIn(String mobile) throws Exception {
        final Launcher l = new Launcher();
        l.launch(Launcher.intent(null, null, null));
        final boolean[] agreed = {false};
        assertTrue(l.until(() -> {
            if (!agreed[0] && Launcher.dialog() != null && l.tree().contains("\"隐私协议\"")) {
                agreed[0] = l.pressDialog(DialogInterface.BUTTON_POSITIVE);
            }
            return l.content() != null && "com.elleno.view.BaseLayout".equals(l.content().getClass().getName());
        }, 60000));
        l.mainWebView().evaluateJavascript("0", null);
        l.callbacks.clear();
        assertEquals("[0]", l.ajwx("user.authcode", "{\"svcCode\":\"reg\",\"authType\":1,\"address\":\"" + mobile + "\"}", T));
        assertEquals("[0]", l.ajwx("user.register", "{\"idt\":2,\"id\":\"" + mobile + "\",\"pswd\":\"Abc#12345\",\"authCode\":\""
                + PagesEndpoints.AUTH_CODES.get(mobile) + "\"}", T));
        assertEquals("[0]", l.ajwx("user.login", "{\"account\":\"" + mobile + "\",\"pwd\":\"Abc#12345\"}", T));
        l.ajwx("user.verify", "{}", T);
        return l;
    }

    /** the page script's call, without waiting for its answer: the callback's name */
    private static String call(WebView page, String method, String json) throws Exception {
        Object port = shadowOf(page).getJavascriptInterface("CoreView");
        String cb = "cb" + System.nanoTime();
        port.getClass().getMethod("ajwx", String.class, String.class, boolean.class)
                .invoke(port, cb + "@" + method, json, false);
        return cb;
    }

    /** the answer the page script got for cb (as _webview_async_callback('cb', answer)), or null */
    private static String answer(WebView page, String cb) {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        String head = "_webview_async_callback('" + cb + "',";
        if (js == null || !js.contains(head)) return null;
        String a = js.substring(js.indexOf(head) + head.length());
        return a.substring(0, a.lastIndexOf(')'));
    }

    private static View text(Launcher l, String text) {
        List<View> found = Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>());
        for (View v : found) if (text.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    /** the device's position: a network fix near Tian'anmen (wgs84), as the phone reports it */
    private static void fix(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9052);
        fix.setLongitude(116.3913);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** K2: the map page follows the device, lists the places around it, and the one tapped comes back */
    @Test
    public void mapPagePicksAPlace() throws Exception {
        Launcher l = loggedIn("13800000201");
        WebView page = l.mainWebView();
        // without the location permission the pick ends at once with null
        String denied = call(page, "setting.locate", "{\"pick\":true}");
        assertTrue(l.until(() -> answer(page, denied) != null, T));
        assertEquals("null", answer(page, denied));

        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        String cb = call(page, "setting.locate", "{\"pick\":true}");
        assertTrue("the places around are listed", l.until(() -> {
            fix(Launcher.app());
            return text(l, "国家博物馆") != null;
        }, T));
        assertNotNull(text(l, "天安门"));
        // the row holding the place's name is what the user taps
        assertTrue(((View) text(l, "国家博物馆").getParent()).performClick());
        l.step(50);
        assertTrue(l.click("amap_ok"));
        assertTrue("the picked place comes back", l.until(() -> answer(page, cb) != null, T));
        JSONObject place = new JSONObject(answer(page, cb));
        assertEquals("国家博物馆", place.getString("title"));
        assertEquals(39.905101, place.getDouble("latitude"), 1e-6);
    }
}
