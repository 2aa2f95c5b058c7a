/*
 * Keeps one GPS fix in memory and in the main preferences, and refreshes it on demand. The
 * constructor loads the cached fix if it is younger than expires. update returns the fix while it
 * is fresh and, if no request is pending or locked, registers for GPS updates and schedules run as
 * a timeout. onLocationChanged stores the new fix and cancels the timeout when an activity exists.
 * onProviderDisabled and run both end the request; run also sets a lock that stays until unlock is
 * called.
 */
package com.elleno.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.Locale;

public class GpsPort implements LocationListener, Runnable {
  public static final String KEY_CACHE_TIME = "_last_gps_time";
  public static final String KEY_CACHE_DATA = "_last_gps_data";

  private LocationManager locationManager;
  private Location location = new Location(LocationManager.GPS_PROVIDER);
  private long expires;
  private long timeout;
  private boolean doing, lock;

  public GpsPort(CoreActivity main, long expires, long timeout) {
    // A zero expiry becomes 60 seconds; any other value is kept as given.
    if(expires == 0) expires = 60000l;
    long t = main.getMainPref().getLong(KEY_CACHE_TIME, 0);
    long c = System.currentTimeMillis();
    if(c - t < expires) {
      String str = main.getMainPref().getString(KEY_CACHE_DATA, null);
      if(str != null) {
        // Giving the location its cached time makes update treat it as fresh until expires has
        // passed.
        location.setTime(t);
        // The cached string is "longitude,latitude" as written by onLocationChanged, so the part
        // before the first comma is the longitude.
        int idx = str.indexOf(',');
        location.setLongitude(Double.parseDouble(str.substring(0, idx)));
        location.setLatitude(Double.parseDouble(str.substring(idx + 1)));
      }
    }
    this.expires = expires;
    this.timeout = timeout;
  }
  public Location update(CoreActivity main) {
    Location l = null;
    long t = location.getTime();
    // A time of 0 means no fix has been loaded or received yet.
    if(t > 0) {
      long c = System.currentTimeMillis();
      if(c - t < expires) l = location;
    }
    // While a request is pending or locked, this returns the fresh fix or null without starting
    // another request.
    if(doing || lock) return l;
    try {
      locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
      // run is the timeout, 30 seconds when timeout is not positive.
      TaskDispatcher.post(this, timeout > 0 ? timeout : 30000);
      doing = true;
      Logger.c("gps updating", Logger.LEVEL_INFO);
    } catch (Exception e) {
      Logger.c("gps updating error", e);
    }
    return l;
  }
  public void onLocationChanged(Location location) {
    doing = false;
    locationManager.removeUpdates(this);
    this.location.setLongitude(location.getLongitude());
    this.location.setLatitude(location.getLatitude());
    this.location.setTime(System.currentTimeMillis());
    CoreActivity main = CoreActivity.getActivity(0);
    if(main != null) {
      TaskDispatcher.removeCallbacks(this);
      // Locale.US keeps a dot as the decimal mark, so the constructor can split on the comma, e.g.
      // "12.50000000,3.25000000".
      String str = String.format(Locale.US, "%.8f,%.8f", location.getLongitude(), location.getLatitude());
      main.getMainEdit()
              .putLong(KEY_CACHE_TIME, this.location.getTime())
              .putString(KEY_CACHE_DATA, str)
              .commit();
      Logger.c("gps updated: " + str, Logger.LEVEL_INFO);
    }
  }
  public void onStatusChanged(String provider, int status, Bundle extras) { }
  public void onProviderEnabled(String provider) { }

  public void onProviderDisabled(String provider) {
    doing = false;
    locationManager.removeUpdates(this);
    CoreActivity main = CoreActivity.getActivity(0);
    if(main != null)TaskDispatcher.removeCallbacks(this);
    Logger.c("gps cannot update", Logger.LEVEL_INFO);
  }
  public void run() {
    // lock stays set until unlock is called, so update keeps returning only the cached fix.
    lock = true;
    doing = false;
    locationManager.removeUpdates(this);
    Logger.c("gps cannot update", Logger.LEVEL_INFO);
  }
  public void unlock() { lock = false; }
}
