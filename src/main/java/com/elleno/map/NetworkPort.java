/*
 * Lets a caller register and later remove an Android LocationListener.
 */
package com.elleno.map;

import android.location.LocationListener;

public interface NetworkPort {
    public void request (LocationListener listener);
    public void remove (LocationListener listener);
}
