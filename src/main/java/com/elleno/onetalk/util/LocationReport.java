package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateApi;
import com.elleno.map.LocateSlot;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

/**
 * Background location report: a periodic locate under the fixed slot id 1 (the id that
 * setting.watchLoc clears with clear = 1), each fix sent to "report.loc" through user.reportLoc.
 * The interval is kept in the main preferences until closeBg forgets it, so that checkBg can start
 * the report again when the user is verified anew.
 */
public class LocationReport implements LocateApi.LocationListener {
    public static final long ID = 1;
    public static final String KEY_INTERVAL = "_report_loc_interval";

    private CoreActivity main;

    private LocationReport(CoreActivity main) {
        this.main = main;
    }

    /**
     * Starts (or restarts) the report; restore is set when the interval comes from the preferences.
     */
    public static boolean startBg(int interval, boolean restore) {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) return false;
        LocateSlot.stop(main, ID);
        if (!restore) main.getMainEdit().putInt(KEY_INTERVAL, interval).commit();
        LocateSlot.start(main, new LocationReport(main), interval, ID);
        return true;
    }

    /**
     * Starts the report again if an interval is kept and it is not running.
     */
    public static void checkBg() {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || LocateSlot.exists(ID)) return;
        int interval = main.getMainPref().getInt(KEY_INTERVAL, 0);
        if (interval > 0) startBg(interval, true);
    }

    /**
     * Stops the report; unless keep is set, the kept interval is forgotten too.
     */
    public static void closeBg(boolean keep) {
        CoreActivity main = CoreActivity.getActivity(0);
        LocateSlot.stop(main, ID);
        if (!keep && main != null) main.getMainEdit().remove(KEY_INTERVAL).commit();
    }

    @Override
    public void onLocationChanged(JsonModal location, int errorCode, String errorInfo, long locTime) {
        if (errorCode != 0 || location == null) {
            Logger.c("report locate error: " + errorCode + " " + errorInfo, Logger.LEVEL_WARN);
            return;
        }
        JsonModal data = new JsonModal(false);
        data.put("lat", location.optString("latitude"));
        data.put("lon", location.optString("longitude"));
        AjwxUtil.runAjwxTask(main, "onReport@user.reportLoc", data, this);
    }

    //#AJWX
    public void onReport(Object code) {
        Logger.c("location reported: " + code, Logger.LEVEL_INFO);
    }
}
