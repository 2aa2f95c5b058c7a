/*
 * Runs LocatePort under Robolectric against a shadow LocationManager, feeds it a simulated network
 * fix and checks the JsonModal it posts to a recording task. Each test picks the back end through
 * the static LocateClient.TYPE, and tearDown resets it with the CoreActivity statics. The main
 * looper is idled by hand so that the registration and the callback run before the assertions.
 */
package com.elleno.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A locate as setting.locate runs it (LocatePort): the platform fix comes back in the
 * coordinate system of the back end LocateClient.TYPE picks (TD wgs84, GD gcj02) and is cached;
 * no provider at all ends as SERVICE_FAIL (null).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocateTest {
    /**
     * Records whatever LocatePort posts. The result starts as "none", so a posted null can be told
     * apart from no post at all.
     */
    static class Task implements AjwxTask {
        Object result = "none";

        @Override
        public void run() { }

        @Override
        public void post(Object result) {
            this.result = result;
        }
    }

    private CoreActivity main;
    private LocationManager manager;

    @Before
    public void setUp() {
        // as MainActivity.createApp names the main preferences
        CoreActivity.MAIN_PREF_OBJ = null;
        CoreActivity.MAIN_PREF_NAME = "main_prefs";
        // A real CoreActivity built by Robolectric supplies the context for LocatePort and for the
        // cache read later.
        main = Robolectric.buildActivity(CoreActivity.class).setup().get();
        manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Location and both providers are switched on, so the port has something to listen to
        // unless a test turns them off.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Static state outlives the test instance, so each run puts back the default back end and
        // clears the preference statics.
        LocateClient.TYPE = LocateClient.TYPE_GD;
        CoreActivity.MAIN_PREF_OBJ = null;
        CoreActivity.MAIN_PREF_NAME = null;
        CoreActivity.CORE_LIST = null;
    }

    private JsonModal locate(int type) {
        LocateClient.TYPE = type;
        Task task = new Task();
        new LocatePort(main, task, true, false, 5000, false).start();
        // This first idle lets start register its listeners before the fix is simulated; a fix
        // sent earlier would reach no listener.
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.907);
        fix.setLongitude(116.391);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // The second idle runs the delivery and the port's post to the task.
        ShadowLooper.idleMainLooper();
        // Fails if nothing was posted, leaving "none", or if the port posted null.
        assertTrue(task.result instanceof JsonModal);
        return (JsonModal) task.result;
    }

    @Test
    public void fixComesInTheSystemOfTheBackEnd() {
        JsonModal td = locate(LocateClient.TYPE_TD);
        assertEquals("wgs84", td.optString("crs"));
        // TD returns the raw platform fix, so the latitude equals the simulated 39.907 within
        // 1e-9.
        assertEquals(39.907, td.optDouble("latitude"), 1e-9);

        JsonModal gd = locate(LocateClient.TYPE_GD);
        assertEquals("gcj02", gd.optString("crs"));
        // the gcj02 offset around Beijing is a few hundred metres
        double[] gcj = WebLocate.toGCJPoint(39.907, 116.391);
        assertEquals(gcj[0], gd.optDouble("latitude"), 1e-9);
        assertEquals(gcj[1], gd.optDouble("longitude"), 1e-9);
        // Guards against a conversion that changes nothing: the longitude must move more than
        // 0.001 degrees away from 116.391.
        assertTrue(Math.abs(gd.optDouble("longitude") - 116.391) > 0.001);
        // The GD locate must also have written a cache entry that getCache can read back.
        assertNotNull(LocatePort.getCache(main, 0));
    }

    @Test
    public void noProviderEndsWithNull() {
        // With both providers off, the port has nothing to listen to.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocateClient.TYPE = LocateClient.TYPE_TD;
        Task task = new Task();
        new LocatePort(main, task, true, false, 1000, true).start();
        ShadowLooper.idleMainLooper();
        // Advancing the main looper by two seconds lets any delayed work the port scheduled run
        // before the check.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // null rather than the starting "none" shows that the port did post, and that it posted a
        // failure.
        assertNull(task.result);
    }
}
