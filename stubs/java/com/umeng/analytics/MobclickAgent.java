// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), a vendor statistics
// cloud: the calls are accepted and counted in memory, nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    public enum PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

    /** events seen, as "event" or "event {map}" */
    public static final List<String> EVENTS = new ArrayList<>();

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onEvent(Context context, String event) {
        EVENTS.add(event);
    }

    public static void onEvent(Context context, String event, Map<String, String> map) {
        EVENTS.add(event + " " + map);
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onKillProcess(Context context) {
    }
}
