/*
 * Converts coordinates between two offset systems and answers one location request. calDev builds
 * a latitude/longitude offset from two polynomial-plus-sine series centred on 35°N 105°E, scales
 * it to degrees with ellipsoid radii, and returns zero outside a fixed box. toGCJPoint adds that
 * offset; toGPSPoint subtracts it and refines the result once. An instance stores its options,
 * start() opens a LocateClient with itself as listener, and onLocationChanged posts a result to
 * the task, then closes and drops the client, so each start yields one answer.
 */
package com.elleno.map;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxFeedback;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

/**处理定位的工具类;*/
public class WebLocate implements LocateApi.LocationListener {

    private static final double pi = 3.1415926535897932384626;
    private static final double earthRadius = 6378245.0;
    private static final double eccentricitySq = 0.00669342162296594323;

    /**
     * Approximately inverts toGCJPoint. The offset is first taken at the given point, then
     * recomputed at that first guess and subtracted from the original input again. The loop body
     * runs exactly once, so calDev is evaluated twice. Outside the box both offsets are zero, e.g.
     * (40.0, 0.0) comes back unchanged.
     */
    public static double[] toGPSPoint(double latitude, double longitude) {
        double retLat, retLon;
        double[] dev = calDev(latitude, longitude);
        retLat = latitude - dev[0];
        retLon = longitude - dev[1];
        for (int i = 0; i < 1; i++) {
            dev = calDev(retLat, retLon);
            retLat = latitude - dev[0];
            retLon = longitude - dev[1];
        }
        return new double[]{retLat, retLon};
    }

    public static double[] toGCJPoint(double latitude, double longitude) {
        double retLat, retLon;
        //测算原坐标系和标准坐标系的差值
        double[] dev = calDev(latitude, longitude);
        retLat = latitude + dev[0]; //直接加差值即得到标准坐标值
        retLon = longitude + dev[1];
        return new double[]{retLat, retLon};
    }

    /**
     * Returns the offset in degrees as [dLat, dLon]. calLat and calLon give a distance-like value
     * from (lon-105, lat-35). dLat is then divided by the meridian radius a(1-e²)/(1-e²sin²φ)^1.5
     * and dLon by the parallel radius a·cos φ/√(1-e²sin²φ), each converted with 180/π.
     */
    private static double[] calDev(double wgLat, double wgLon) {
        if (isOutOfChina(wgLat, wgLon)) {
            return new double[2]; //默认为0可以避免后续计算的出错;
        };
        double dLat = calLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = calLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * pi;  //当前纬度的角度;
        double magic = Math.sin(radLat);
        magic = 1 - eccentricitySq * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((earthRadius * (1 - eccentricitySq)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (earthRadius / sqrtMagic * Math.cos(radLat) * pi);
        return new double[]{dLat, dLon};
    }

    //判断经纬度是否在我国:
    private static boolean isOutOfChina(double lat, double lon) {
        // The box is inclusive at its bounds; only a point strictly beyond either range gets no
        // offset.
        if (lon < 72.004 || lon > 137.8347)
            return true;
        if (lat < 0.8293 || lat > 55.8271)
            return true;
        return false;
    }

    /**
     * Note the argument order: x is the longitude offset and y the latitude offset, as calDev
     * passes them.
     */
    private static double calLat(double x, double y) {
        double resultLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        resultLat += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        resultLat += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        resultLat += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return resultLat;
    }

    private static double calLon(double x, double y) {
        double resultLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        resultLon += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        resultLon += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        resultLon += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return resultLon;
    }
//--------------------------------------------------------------------------------------------------
    private LocateClient client;

    private CoreActivity main;
    private AjwxTask task;
    private long timeout;
    private boolean gpsFirst;
    private boolean needAddress;
    private boolean convert;

    public WebLocate(CoreActivity main,AjwxTask task,
            long timeout,boolean gpsFirst,boolean needAddress,boolean convert) {
        this.main = main;
        this.task = task;
        this.timeout = timeout;
        this.gpsFirst = gpsFirst;
        this.needAddress = needAddress;
        this.convert = convert;
    }

    public void start() {
        client = new LocateClient();
        client.start(main,this, needAddress, true, timeout, gpsFirst);
    }

    @Override
    public void onLocationChanged(JsonModal location, int errorCode, String errorInfo,long time){
        double lat,lng;
        JsonModal result = new JsonModal(false);
        if(errorCode == 0){ // 定位成功:
            // The location fields and any converted values are written between this push and the
            // pop below; timestamp is written after the pop.
            result.push("coords", false);
            LangUtil.join(result.toGeneric(),location.toGeneric());
            // Conversion runs only when requested and LocateClient.TYPE is 0. The raw values are
            // kept as gcjLatitude/gcjLongitude, and latitude/longitude are overwritten with
            // toGPSPoint's result.
            if(convert && LocateClient.TYPE == 0) {
                lat = location.getDouble("latitude");
                lng = location.getDouble("longitude");
                result.put("gcjLatitude", lat);
                result.put("gcjLongitude", lng);
                double []p = toGPSPoint(lat,lng);
                result.put("latitude", p[0]);
                result.put("longitude", p[1]);
            }
            result.pop();
            result.put("timestamp",time);
        }else{ // 定位失败:
            // The failure result lists the four code constants alongside the error. code is always
            // 2, which this same table names POSITION_UNAVAILABLE; the client's own errorCode goes
            // into message and its text into error.
            result.put("PERMISSION_DENIED",1);
            result.put("POSITION_UNAVAILABLE",2);
            result.put("TIMEOUT",3);
            result.put("UNKNOWN_ERROR",-1);
            result.put("code",2);
            result.put("message",errorCode);
            result.put("error",errorInfo);
        }
        // Feedback tasks receive the result through postFeedback, others through post; either way
        // the client is closed afterwards.
        if(task instanceof AjwxFeedback){
            ((AjwxFeedback)task).postFeedback(result);
        }else{
            task.post(result);
        }
        client.close();
        client = null;

    }

}
