/*
 * Implements LocateApi on the Android LocationManager, with an optional mock source and network
 * port. start stores the options and posts a request task. That task registers the network
 * provider (unless gpsFirst is set), GPS and passive, then schedules run as a timeout. The first
 * fix, the timeout, or the loss of every counted provider ends the attempt, tracked in close. With
 * needAddress set, the fix waits for onRegeo before the listener is called.
 */
package com.elleno.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

public class LocateApiTD implements LocateApi, android.location.LocationListener, Runnable {
    /**
     * close is the attempt state: 0 pending, 1 fix waiting for its address, 2 finished. used
     * counts the network and GPS requests that did not throw.
     */
    private int close, used;
    private LocationListener listener;
    private boolean needAddress, allAttrs, gpsFirst;
    /**
     * time is the fix timestamp, 0 until a fix arrives; it is also passed with failures.
     */
    private long time, timeout;

    private JsonModal result;
    private LocationManager mLocationManager;

    @Override
    public void start(Context context, LocationListener listener,
                      boolean needAddress, boolean allAttrs, long timeout, boolean gpsFirst) {
        this.listener = listener;
        this.needAddress = needAddress;
        this.allAttrs = allAttrs;
        this.timeout = timeout;
        this.gpsFirst = gpsFirst;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        request();
    }

    private Runnable getRequestTask() {
        return new Runnable() {
            @Override
            public void run() {
                // A non-null mock location skips all providers and is sent to onLocationChanged by
                // a reflective task posted 10 ms later.
                if (LocateClient.MOCK != null) {
                    Location l = LocateClient.MOCK.getLocation();
                    if (l != null) {
                        TaskReflex task = new TaskReflex(LocateApiTD.this,
                                "onLocationChanged", new Class[]{Location.class}, new Object[]{l});
                        TaskDispatcher.post(task, 10);
                        return;
                    }
                }
                // When gpsFirst is set, the network source is not requested at all.
                if (!gpsFirst) try {
                    if (LocateClient.NETWORK != null) {
                        LocateClient.NETWORK.request(LocateApiTD.this);
                    } else {
                        mLocationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 0, 0, LocateApiTD.this);
                    }
                    Logger.c("request network provider", Logger.LEVEL_INFO);
                    // A missing permission leaves used unchanged, so that provider never counts
                    // toward failure.
                    used++;
                } catch (SecurityException e) {
                    // no permission, provider skipped
                } catch (Exception e) {
                    Logger.c("request network provider error", e);
                }
                try {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0, LocateApiTD.this);
                    Logger.c("request gps provider", Logger.LEVEL_INFO);
                    used++;
                } catch (SecurityException e) {
                    // no permission, provider skipped
                } catch (Exception e) {
                    Logger.c("request gps provider error", e);
                }
                // If no provider could be requested, run is posted at once and reports
                // SERVICE_FAIL.
                if (used == 0) TaskDispatcher.post(LocateApiTD.this);
                else {
                    // Passive updates are an extra source only: they are not counted in used, and
                    // losing them never fails the attempt.
                    try {
                        mLocationManager.requestLocationUpdates(
                                LocationManager.PASSIVE_PROVIDER, 0, 0, LocateApiTD.this);
                        Logger.c("request passive provider", Logger.LEVEL_INFO);
                    } catch (SecurityException e) {
                        // no permission, provider skipped
                    } catch (Exception e) {
                        Logger.c("request passive provider error", e);
                    }
                    // run is the timeout, 30 seconds when timeout is not positive.
                    TaskDispatcher.post(LocateApiTD.this, timeout > 0 ? timeout : 30000);
                }
            }
        };
    }

    private void request() {
        Runnable task = getRequestTask();
        TaskDispatcher.post(task);
    }

    @Override
    public void start() {
        // Any pending attempt is torn down first; the state is then reset so the callbacks accept
        // a new fix.
        close();
        close = 0;
        used = 0;
        result = null;
        time = 0;
        request();
    }

    private void removeCallbacks() {
        TaskDispatcher.removeCallbacks(this);
        try {
            mLocationManager.removeUpdates(this);
            // The network port is told to drop this listener too, since it may have been
            // registered there instead of with the LocationManager.
            if (LocateClient.NETWORK != null) LocateClient.NETWORK.remove(this);
        } catch (Exception e) {
            Logger.c("remove updates error", e);
        }
    }

    @Override
    public void close() {
        // Only a pending attempt is closed here; a fix or a failure has already removed the
        // callbacks.
        if (close != 0) return;
        close = 2;
        removeCallbacks();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (close != 0) return;
        // Marking the fix as received makes later fixes, the timeout and provider losses be
        // ignored.
        close = 1;
        removeCallbacks();
        if (location.getExtras() != null) location.getExtras().size();
        Logger.c(location, Logger.LEVEL_INFO);
        time = location.getTime();
        result = new JsonModal(false);
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        if (allAttrs) {
            result.put("accuracy", location.getAccuracy());
            result.put("altitude", location.getAltitude());
            result.put("altitudeAccuracy", 0);
            result.put("heading", location.getBearing());
            result.put("speed", location.getSpeed());
            // type is 6 for network fixes and 1 for any other provider.
            result.put("type", LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) ? 6 : 1);
        }
        if (needAddress) {
            // Reverse geocoding runs as a separate task; the listener is notified later from
            // onRegeo.
            AjwxUtil.runAjwxTask(CoreActivity.getActivity(-1), "onRegeo@setting.regeo", result, this);
        } else {
            listener.onLocationChanged(result, 0, "OKAY", time);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (extras != null) extras.size();
        Logger.c(provider + " status " + status + " " + extras, Logger.LEVEL_INFO);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.c(provider + " enabled", Logger.LEVEL_INFO);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.c(provider + " disabled", Logger.LEVEL_INFO);
        // Only network and GPS losses count. When both requested providers are gone while the
        // attempt is still pending, it fails with code 10.
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) used--;
        else if (LocationManager.GPS_PROVIDER.equals(provider)) used--;
        else return;
        if (used != 0 || close != 0) return;
        close();
        listener.onLocationChanged(null, 10, "SERVICE_FAIL", time);
    }

    @Override
    public void run() {
        if (close != 0) return;
        close();
        listener.onLocationChanged(null, 10, "SERVICE_FAIL", time);
    }

    public void onRegeo(Object data) {
        // Acts only while a fix is waiting for its address. Null data turns the attempt into
        // SERVICE_FAIL and drops the coordinates.
        if (close != 1) return;
        close = 2;
        // The geocoding data is merged into the fix's map before it is reported.
        if (data != null) LangUtil.join(result.toGeneric(), data);
        listener.onLocationChanged(data != null ? result : null,
                data != null ? 0 : 10, data != null ? "OKAY" : "SERVICE_FAIL", time);
    }
}
