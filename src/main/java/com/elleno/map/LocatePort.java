/*
 * Runs one location request for an AjwxTask and posts the result back to it. start creates a new
 * LocateClient and registers this object as its listener. onLocationChanged tags a successful
 * result with the client's coordinate system and may cache it in the main preferences. It then
 * posts the result to the task and closes the client. getCache reads that cache back while it is
 * younger than expires.
 */
package com.elleno.map;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

public class LocatePort implements LocateApi.LocationListener {
    public static final String KEY_CACHE_TIME = "_last_located_time";
    public static final String KEY_CACHE_DATA = "_last_located_data";

    private AjwxTask task;
    private CoreActivity main;
    private boolean cache;
    private boolean needAddress;
    private long timeout;
    private boolean gpsFirst;
    private LocateClient client;

    public LocatePort(CoreActivity main, AjwxTask task,
                      boolean cache, boolean needAddress, long timeout, boolean gpsFirst) {
        this.main = main;
        this.task = task;
        this.cache = cache;
        this.needAddress = needAddress;
        this.timeout = timeout;
        this.gpsFirst = gpsFirst;
    }

    public LocatePort(CoreActivity main, AjwxTask task,
                      boolean cache, boolean needAddress, long timeout) {
        this(main, task, cache, needAddress, timeout, false);
    }

    public LocatePort(CoreActivity main, AjwxTask task,
                      boolean cache, boolean needAddress) {
        this(main, task, cache, needAddress, 0, false);
    }

    public LocatePort(CoreActivity main, AjwxTask task, boolean cache) {
        this(main, task, cache, true, 0, false);
    }

    public LocatePort(CoreActivity main, AjwxTask task) {
        // Defaults: no caching, address lookup on, default timeout, and the network source
        // allowed.
        this(main, task, false, true, 0, false);
    }

    public void start() {
        client = new LocateClient();
        client.start(main, this, needAddress, false, timeout, gpsFirst);
    }

    public void onLocationChanged(JsonModal location, int errorCode, String errorInfo, long time) {
        JsonModal result = location;
        if (errorCode == 0) {
            // crs tells the consumer whether the coordinates are wgs84 or gcj02.
            result.put("crs", client.getCoordinate());
            if (cache) main.getMainEdit()
                    .putLong(KEY_CACHE_TIME, System.currentTimeMillis())
                    .putString(KEY_CACHE_DATA, result.toString())
                    .commit();
        } else {
            main.log.d("locate error code: " + errorCode, Logger.LEVEL_WARN);
            main.log.d("locate error info: " + errorInfo, Logger.LEVEL_WARN);
        }
        // On errors the location is posted as received, which LocateApiTD passes as null.
        task.post(result);
        client.close();
        client = null;
    }

    public static String getCache(CoreActivity main, long expires) {
        // A zero expiry means 60 seconds; a negative one never matches.
        long l = expires == 0 ? 60000 : expires;
        long t = main.getMainPref().getLong(KEY_CACHE_TIME, 0), c = System.currentTimeMillis();
        if (c - t < l) {
            String string = main.getMainPref().getString(KEY_CACHE_DATA, null);
            if (string != null) return string;
        }
        return null;
    }
}
