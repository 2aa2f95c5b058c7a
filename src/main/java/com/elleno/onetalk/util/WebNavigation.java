/*
 * Builds a geo: link from the "to" object's coordinates and optional title, then starts whatever
 * activity views it. When none can, the failure is logged and a toast tells the user that no map
 * app is installed.
 */
package com.elleno.onetalk.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.util.Locale;

/**
 * Hands a route to an installed map app: data {"to": {"lat", "lng", "title"?}} opens a geo: link to
 * the destination, which the user's map app navigates to. Without a map app a toast says so.
 */
public class WebNavigation {
    public static void openApp(CoreActivity main, JsonModal data) {
        JsonModal to = data.asModal("to");
        // Without a "to" object nothing opens.
        if (to == null) return;
        double lat = to.optDouble("lat");
        double lng = to.optDouble("lng");
        String title = to.optString("title", null);
        // Returns from the "to" object that asModal stepped into before the link is built.
        data.pop();
        // Locale.US keeps a decimal point whatever the device language, and %f prints six
        // decimals: 31.23, 121.47 with title "A B" becomes
        // geo:31.230000,121.470000?q=31.230000,121.470000(A%20B).
        String point = String.format(Locale.US, "%f,%f", lat, lng);
        String uri = "geo:" + point + "?q=" + point + (title != null ? "(" + Uri.encode(title) + ")" : "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            main.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.t("WebNavigation", "no map app", e);
            CommonUtil.toast("未安装地图应用");
        }
    }
}
