package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateApi;
import com.elleno.onetalk.view.WebModal;
import com.elleno.util.JsonModal;

import java.util.Locale;

/**
 * Listener of a location watch started by setting.watchLoc: each periodic result goes to the page
 * through the async callback under the watch id, in the form that setting.locateAt answers.
 */
public class LocationWatch implements LocateApi.LocationListener {
    private CoreActivity main;
    private long id;

    public LocationWatch(CoreActivity main, long id) {
        this.main = main;
        this.id = id;
    }

    @Override
    public void onLocationChanged(JsonModal location, int errorCode, String errorInfo, long locTime) {
        JsonModal result = new JsonModal(false);
        if (errorCode == 0 && location != null) {
            result.put("coords", location.toGeneric());
            result.put("timestamp", locTime);
        } else {
            result.put("code", 2);
            result.put("message", errorCode);
            result.put("error", errorInfo);
        }
        if (main.isFinishing() || main.baseLayout == null) return;
        WebModal.create(main.baseLayout).evalJavascript(String.format(Locale.US,
                "_webview_async_callback('%d',%s)", id, result.toString()));
    }
}
