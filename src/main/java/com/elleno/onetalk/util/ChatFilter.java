/*
 * Tracks the device position and adds it to outgoing chat data under extras.loc. The constructor
 * starts a LocateClient, and onLocationChanged stores only fixes with code 0, along with their
 * time. check restarts location only when the last fix is over 30 seconds old. Before any fix,
 * onIntercept writes 0.0 for both coordinates.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateApi;
import com.elleno.map.LocateClient;
import com.elleno.social.chat.ChatIntercept;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.util.Locale;

/**
 * @desc 聊天位置拦截器
 */
@SuppressWarnings({"unused"})
public class ChatFilter implements ChatIntercept, LocateApi.LocationListener {
    private CoreActivity main;
    private LocateClient client;

    private long lastUpdate;
    private double longitude;
    private double latitude;

    public ChatFilter(CoreActivity main) {
        this.main = main;
        this.client = new LocateClient();
        this.client.start(main, this, false);
        main.log.d("location listen", Logger.LEVEL_INFO);
    }

    public void check() {
        // lastUpdate starts at 0, so the first call always restarts; a fix 20 seconds old returns,
        // one 31 seconds old restarts.
        if (System.currentTimeMillis() - lastUpdate <= 30 * 1000) return;
        this.client.start();
    }

    private void update(JsonModal location) {
        lastUpdate = System.currentTimeMillis();
        latitude = location.optDouble("latitude");
        longitude = location.optDouble("longitude");
        main.log.d(String.format(Locale.US, "location changed: %.2f, %.2f", latitude, longitude), Logger.LEVEL_INFO);
    }

    public void onIntercept(JsonModal data) {
        // extras is created only when absent. The two pushes descend into extras and then loc, and
        // the two pops return to the top level.
        if (data.asModal("extras") == null) data.push("extras", false);
        data.push("loc", false);
        data.putNotCast("lat", latitude);
        data.putNotCast("lon", longitude);
        data.pop();
        data.pop();
    }

    public void onLocationChanged(JsonModal location, int code, String error, long stamp) {
        if (code == 0) {
            update(location);
        } else main.log.d("location error: [" + code + "] " + error, Logger.LEVEL_INFO);
    }

    public void close() {
        client.close();
        client = null;
    }
}
