/*
 * setQuery stores a point and a listener; getFromLocationAsyn starts the lookup, which is answered
 * through RegeoListener with a status.
 */
package com.elleno.map;

import android.content.Context;

import com.elleno.util.JsonModal;

public interface RegeoApi {
    void setQuery(Context cxt, RegeoListener l, double lat, double lon);
    void getFromLocationAsyn();
    
    interface RegeoListener {
        void onRegeoSearched(JsonModal result, int what);
    }
}
