/*
 * Supplies a location that, when non-null, replaces real provider fixes.
 */
package com.elleno.map;

import android.location.Location;

public interface LocateMock {
  public Location getLocation();
}
