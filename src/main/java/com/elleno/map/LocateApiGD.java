/*
 * Wraps a LocateApiTD and listens to it. Each successful fix is converted to gcj02, and when an
 * address was asked for, the fix is held until a RegeoApiGD lookup at the converted point answers.
 * The outer listener so gets one callback per fix: an error passed on unchanged, a converted fix
 * without an address, or a fix joined with its address. The six-argument start stores the context,
 * the listener and the address flag, and must precede the no-argument start.
 */
package com.elleno.map;

import android.content.Context;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

/**
 * The gcj02 back end: the platform fix of LocateApiTD moved into gcj02 (the system of the map,
 * the address lookup and the POI search while LocateClient.TYPE is 0), its address looked up
 * through RegeoApiGD at the moved point.
 */
public class LocateApiGD implements LocateApi, LocateApi.LocationListener, RegeoApi.RegeoListener {
    private final LocateApiTD api = new LocateApiTD();
    private Context context;
    private LocationListener listener;
    private boolean needAddress;
    private JsonModal location;
    private long time;

    @Override
    public void start(Context context, LocationListener listener,
                      boolean needAddress, boolean allAttrs, long timeout, boolean gpsFirst) {
        this.context = context;
        this.listener = listener;
        this.needAddress = needAddress;
        // The inner locator is always asked for no address, since the address is looked up here
        // after conversion.
        api.start(context, this, false, allAttrs, timeout, gpsFirst);
    }

    @Override
    public void start() {
        // Clearing the held fix means a lookup still pending from an earlier start is ignored when
        // it answers.
        location = null;
        api.start();
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public void onLocationChanged(JsonModal result, int errorCode, String errorInfo, long locTime) {
        if (errorCode != 0 || result == null) {
            listener.onLocationChanged(result, errorCode, errorInfo, locTime);
            return;
        }
        // Overwrites the latitude and longitude in the result, so the result leaves here in gcj02.
        double[] point = WebLocate.toGCJPoint(result.optDouble("latitude"), result.optDouble("longitude"));
        result.put("latitude", point[0]);
        result.put("longitude", point[1]);
        if (!needAddress) {
            listener.onLocationChanged(result, 0, errorInfo, locTime);
            return;
        }
        // The fix and its time wait here until onRegeoSearched; a new fix that arrives first
        // replaces them.
        location = result;
        time = locTime;
        RegeoApiGD regeo = new RegeoApiGD();
        regeo.setQuery(context, this, point[0], point[1]);
        regeo.getFromLocationAsyn();
    }

    /**
     * The address joins the fix; no address turns the whole locate into SERVICE_FAIL, as in
     * LocateApiTD.
     */
    @Override
    public void onRegeoSearched(JsonModal result, int what) {
        // A null here means start() cleared the fix or an answer was already used, so each held
        // fix is reported at most once.
        if (location == null) return;
        JsonModal fix = location;
        location = null;
        if (result == null) {
            listener.onLocationChanged(null, 10, "SERVICE_FAIL", time);
            return;
        }
        LangUtil.join(fix.toGeneric(), result.toGeneric());
        listener.onLocationChanged(fix, 0, "OKAY", time);
    }
}
