/*
 * Calls the page script's media bridge methods the way the page would. call invokes the WebView's
 * CoreView interface under a fresh callback name, and answer reads the result from the last script
 * the app evaluated. Device input is simulated: fix posts a location, surfaceUp and surfaceDown
 * act out the preview surface's lifecycle, CameraDevice and RecorderDevice shadow the hardware,
 * and download fetches uploads from the stub server so their bytes can be checked.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.RecordActivity;
import com.elleno.onetalk.pages.Started;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * From the start: the app is launched, the user agrees, registers and logs in
 * through the bridge; then the page script asks for the position (setting.locate, a background
 * report through setting.watchLoc), a place picked on the map (setting.locate with pick), a photo
 * and a video (setting.uploadImage with take) or a voice note (setting.uploadVoice), and the user
 * acts on the pages the app opens; the result comes back to the page script.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {EngineWebView.class, CameraDevice.class, RecorderDevice.class})
public class MediaJobsTest {
    private static final long T = 15000;

    /** the capture and recording pages close even when the test failed (the app goes) */
    @After
    public void tearDown() throws Exception {
        Launcher.closeLast();
    }

    private static Launcher loggedIn(String mobile) throws Exception {
        final Launcher l = new Launcher();
        // the capture and map pages hand their results back as they close
        l.destroyFinished = true;
        Started.loggedIn(Started.started(l), mobile);
        l.ajwx("user.verify", "{}", T);
        return l;
    }

    /** the page script's call, without waiting for its answer: the callback's name */
    private static String call(WebView page, String method, String json) throws Exception {
        Object port = shadowOf(page).getJavascriptInterface("CoreView");
        // nanoTime keeps callback names unique, so calls never read each other's answers.
        String cb = "cb" + System.nanoTime();
        // The interface's type is not known here, so ajwx is found by reflection; its first
        // argument is "callback@method".
        port.getClass().getMethod("ajwx", String.class, String.class, boolean.class)
                .invoke(port, cb + "@" + method, json, false);
        return cb;
    }

    /** the answer the page script got for cb (as _webview_async_callback('cb', answer)), or null */
    private static String answer(WebView page, String cb) {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        String head = "_webview_async_callback('" + cb + "',";
        // Only the last evaluated script is read, so an answer is found only while no other script
        // has run after it.
        if (js == null || !js.contains(head)) return null;
        String a = js.substring(js.indexOf(head) + head.length());
        // For example, _webview_async_callback('cb7',{"a":1}) gives {"a":1}: the text after the
        // head, up to the last parenthesis.
        return a.substring(0, a.lastIndexOf(')'));
    }

    private static View text(Launcher l, String text) {
        List<View> found = Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>());
        // Returns the first TextView whose whole text matches, in tree order.
        for (View v : found) if (text.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    /** the H5 container (AuxiThirdView) of the activity on top, or null */
    private static WebView third(Launcher l) {
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), WebView.class, new ArrayList<View>())) {
            // The container is matched by simple class name.
            if (v.getClass().getSimpleName().equals("AuxiThirdView")) return (WebView) v;
        }
        return null;
    }

    /** the capture page's preview surface comes up, as the display creates it: its holder, or null */
    private static ShadowSurfaceView.FakeSurfaceHolder surfaceUp(Launcher l) {
        View surface = l.byId("cam_surface");
        // Returns a holder only while RecordActivity is on top and shows cam_surface.
        if (!(l.main instanceof RecordActivity) || surface == null) return null;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) surface).getFakeSurfaceHolder();
        // A copy is iterated because a callback may change the holder's list.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        return holder;
    }

    /** the surface goes with the closed page's window (the page lets the camera go) */
    private static void surfaceDown(ShadowSurfaceView.FakeSurfaceHolder holder) {
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceDestroyed(holder);
    }

    /** what the CDN keeps under url (relative to the app server) */
    private static byte[] download(Launcher l, String url) throws Exception {
        try (InputStream in = new URL(l.server.baseUrl() + "/" + url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end, which stops the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** the device's position: a network fix near Tian'anmen (wgs84), as the phone reports it */
    private static void fix(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location and both providers are switched on before the fix is posted, so a listener on
        // either provider may get it.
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

    /** The page's locate gives the fix with its address; a background report sends each fix to the server */
    @Test
    public void locateAndReportInTheBackground() throws Exception {
        Launcher l = loggedIn("13800000203");
        WebView page = l.mainWebView();
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        String cb = call(page, "setting.locate", "{\"force\":true,\"timeout\":10}");
        assertTrue(l.until(() -> {
            // The fix is posted on every poll, since the app may start listening only after the
            // call.
            fix(Launcher.app());
            return answer(page, cb) != null;
        }, T));
        JSONObject here = new JSONObject(answer(page, cb));
        assertEquals(39.9052, here.getDouble("latitude"), 1e-6);

        // the report locates once a minute, at the second of the minute its interval names
        // (interval n s: second n - 1): an interval that names the second after next
        List<JSONObject> reported = l.server.store.list("locations");
        int before = reported.size();
        // For example, if the current second of the minute is 30, (30 + 2) % 60 + 1 = 33, which
        // names second 32, the second after next. At second 58 the interval is 1, which names
        // second 0.
        int interval = (int) ((System.currentTimeMillis() / 1000 + 2) % 60) + 1;
        assertEquals("[0]", l.ajwx("setting.watchLoc", "{\"report\":true,\"interval\":" + interval + "}", T));
        assertTrue("the fix is reported", l.until(() -> {
            fix(Launcher.app());
            // Relies on list returning the store's live list, which grows as reports come in.
            return reported.size() > before;
        }, T));
        assertEquals(39.9052, reported.get(before).getDouble("lat"), 1e-6);
        assertEquals(116.3913, reported.get(before).getDouble("lon"), 1e-6);
        // Stops the report so that no timer outlives the test.
        assertEquals("[0]", l.ajwx("setting.watchLoc", "{\"clear\":1}", T));
    }

    /** The map page follows the device, lists the places around it, and the one tapped comes back */
    @Test
    public void mapPagePicksAPlace() throws Exception {
        Launcher l = loggedIn("13800000201");
        WebView page = l.mainWebView();
        // without the location permission the pick ends at once with null
        String denied = call(page, "setting.locate", "{\"pick\":true}");
        assertTrue(l.until(() -> answer(page, denied) != null, T));
        // With no place, the answer is the literal null.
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
        // Advances 50 ms so the tap's selection takes effect before confirming.
        l.step(50);
        assertTrue(l.click("amap_ok"));
        assertTrue("the picked place comes back", l.until(() -> answer(page, cb) != null, T));
        JSONObject place = new JSONObject(answer(page, cb));
        assertEquals("国家博物馆", place.getString("title"));
        assertEquals(39.905101, place.getDouble("latitude"), 1e-6);
    }

    /**
     * Before a login (the gcj02 back ends): the page asks for a place, the user allows the
     * location on the system's dialog; with no position of the device's the place is searched on
     * the map page, the one found centres the map and is looked up there, and "确定" gives it
     */
    @Test
    public void mapPagePicksASearchedPlaceBeforeLogin() throws Exception {
        // Started only, never logged in; destroyFinished is set after launch but before the map
        // page opens.
        Launcher l = Started.started(new Launcher());
        l.destroyFinished = true;
        WebView page = l.mainWebView();
        // l.grant allows the permissions as the system dialog would.
        l.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String cb = call(page, "setting.locate", "{\"pick\":true}");
        assertTrue(l.until(() -> l.byId("amap_ok") != null, T));
        // The title bar's second button opens the place search.
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> l.byId("search_edit") != null, T));
        assertTrue(l.type("search_edit", "博物"));
        assertTrue(l.until(() -> text(l, "国家博物馆") != null && text(l, "故宫博物院") != null, T));
        assertTrue(((View) text(l, "国家博物馆").getParent()).performClick());
        // Tapping a result centres the map on it; the step is done once the centre's lookup shows
        // the name.
        assertTrue("the map's centre is looked up", l.until(() -> "国家博物馆".contentEquals(((TextView) l.byId("amap_item_text")).getText()), T));
        assertTrue(l.click("amap_ok"));
        assertTrue("the place comes back", l.until(() -> answer(page, cb) != null, T));
        JSONObject place = new JSONObject(answer(page, cb));
        assertEquals("国家博物馆", place.getString("title"));
        // Before login the place comes back in gcj02.
        assertEquals("gcj02", place.getString("crs"));
    }

    /** L1: a photo and a video taken on the app's capture page reach the H5 app page uploaded; a cancel gives null */
    @Test
    public void photoAndVideoTakenForAnAppPage() throws Exception {
        Launcher l = loggedIn("13800000202");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A back camera is registered as id 0 so the capture page has one to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        l.ajwx("notice.open", "{\"url\":\"" + l.server.baseUrl() + "/lite/report.html\",\"title\":\"现场上报\"}", 2000);
        assertTrue("the app page opens in the H5 container", l.until(() -> third(l) != null, T));
        WebView app = third(l);

        // a photo: the shutter, then done on the review
        final ShadowSurfaceView.FakeSurfaceHolder[] surface = new ShadowSurfaceView.FakeSurfaceHolder[1];
        // video set to false keeps the capture page to photos.
        String photo = call(app, "setting.uploadImage", "{\"take\":true,\"video\":false}");
        assertTrue("the capture page opens", l.until(() -> (surface[0] = surfaceUp(l)) != null, T));
        // The first shutter tap takes CameraDevice's JPEG and shows the review with cam_edit; the
        // second tap confirms it.
        assertTrue(l.click("cam_start"));
        assertTrue(l.until(() -> l.byId("cam_edit") != null && l.byId("cam_edit").getVisibility() == View.VISIBLE, T));
        assertTrue(l.click("cam_start"));
        // The surface goes as the page closes, which lets the camera go.
        surfaceDown(surface[0]);
        assertTrue("the photo comes back uploaded", l.until(() -> answer(app, photo) != null, T));
        // The answer's url is relative to the server.
        byte[] jpeg = download(l, new JSONObject(answer(app, photo)).getString("url"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads the bounds only, so the width is known without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals("the camera's shot", 64, bounds.outWidth);

        // a video: a long press on the shutter switches to video and records, a tap ends the take
        String video = call(app, "setting.uploadImage", "{\"take\":true}");
        assertTrue(l.until(() -> (surface[0] = surfaceUp(l)) != null, T));
        // The long press records video; 1000 ms of looper time pass before the tap ends the take.
        assertTrue(l.byId("cam_start").performLongClick());
        l.step(1000);
        assertTrue(l.click("cam_start"));
        surfaceDown(surface[0]);
        assertTrue("the video comes back uploaded", l.until(() -> answer(app, video) != null, T));
        JSONObject mp4 = new JSONObject(answer(app, video));
        assertTrue(mp4.getString("url"), mp4.getString("url").endsWith(".mp4"));
        // Bytes 4 to 7 of an MP4 file hold the first box's type, ftyp.
        assertEquals("ftyp", new String(download(l, mp4.getString("url")), 4, 4, "US-ASCII"));

        // leaving the capture page without a shot: the app page gets null
        String none = call(app, "setting.uploadImage", "{\"take\":true,\"video\":false}");
        assertTrue(l.until(() -> (surface[0] = surfaceUp(l)) != null, T));
        // Cancel closes the page without a shot.
        assertTrue(l.click("cam_cancel"));
        surfaceDown(surface[0]);
        assertTrue(l.until(() -> answer(app, none) != null, T));
        assertEquals("null", answer(app, none));
    }

    /**
     * The app page asks for a voice note; the recording page records, each pause keeps a take,
     * done merges the takes (one file header) and uploads them: the page gets the note from the CDN
     */
    @Test
    public void voiceRecordedForAnAppPage() throws Exception {
        Launcher l = loggedIn("13800000204");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        l.ajwx("notice.open", "{\"url\":\"" + l.server.baseUrl() + "/lite/report.html\",\"title\":\"现场上报\"}", 2000);
        assertTrue(l.until(() -> third(l) != null, T));
        WebView app = third(l);
        String voice = call(app, "setting.uploadVoice", "{}");
        assertTrue(l.until(() -> l.byId("iv_status") != null, T));
        // the phone's player reads each take's length (1.5 s) from the recorder's file
        String take = com.elleno.util.AppUtil.getFilePath(l.main, l.main.getString(com.elleno.onetalk.app.ydyj.R.string.file_record));
        // take is the file the recorder writes each take to, under the app's record file name; 0
        // is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take), new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Recording starts once shown, so the taps pause, resume and pause again, leaving two
        // takes.
        for (int i = 0; i < 3; i++) assertTrue(l.click("iv_status"));
        assertTrue(l.click("iv_ok"));
        assertTrue("the note comes back uploaded", l.until(() -> answer(app, voice) != null, T));
        JSONObject cdn = new JSONObject(answer(app, voice));
        byte[] note = download(l, cdn.getString("url"));
        // 42 bytes: the whole first take, which ends at byte 24, and the 18 bytes of the second
        // take after its dropped 6.
        assertEquals(24 + 18, note.length);
        assertEquals("ftyp", new String(note, 4, 4, "US-ASCII"));
        // the second take follows without its first 6 bytes
        assertEquals("ypmp42", new String(note, 24, 6, "US-ASCII"));
    }
    /** On a phone whose language writes decimals with a comma: the places around are still listed */
    @Test
    public void mapPageListsPlacesUnderACommaLocale() throws Exception {
        // The default locale is saved here and restored in finally, so later tests keep theirs.
        java.util.Locale before = java.util.Locale.getDefault();
        try {
            Launcher l = loggedIn("13800000205");
            // Switched after login, so only the map page runs with comma decimals, as in 39,9052.
            java.util.Locale.setDefault(java.util.Locale.GERMANY);
            WebView page = l.mainWebView();
            shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            call(page, "setting.locate", "{\"pick\":true}");
            assertTrue("the places around are listed", l.until(() -> {
                fix(Launcher.app());
                return text(l, "国家博物馆") != null;
            }, T));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }
}
