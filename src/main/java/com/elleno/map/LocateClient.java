/*
 * Picks a LocateApi implementation from the static TYPE and forwards every call to it. TYPE 1
 * builds LocateApiTD; any other value loads the GD class by name through reflection. MOCK and
 * NETWORK are static hooks that LocateApiTD reads.
 */
package com.elleno.map;

import android.content.Context;

import java.lang.reflect.Constructor;

public class LocateClient implements LocateApi {

    /**
     * 地标坐标系（地标、交通等系统提供的坐标定位都在此坐标系中）
     */
    public static final String CRS_GCJ = "gcj02";
    /**
     * GPS坐标系
     */
    public static final String CRS_GPS = "wgs84";
    public static final int TYPE_GD = 0;
    public static final int TYPE_TD = 1;
    public static int TYPE;
    public static LocateMock MOCK;
    public static NetworkPort NETWORK;

    private LocateApi api;

    public LocateClient() {
        if (TYPE == 1) {
            api = (LocateApi) newApi(LocateApiTD.class.getName());
        } else {
            api = (LocateApi) newApi("com.elleno.map.LocateApiGD");
        }
    }

    @Override
    public void start(Context context, LocationListener listener,
                      boolean needAddress, boolean allAttrs, long timeout, boolean gpsFirst) {
        api.start(context, listener, needAddress, allAttrs, timeout, gpsFirst);
    }

    @Override
    public void start() {
        api.start();
    }

    public void start(Context context, LocationListener listener, boolean needAddress) {
        start(context, listener, needAddress, false, 0, false);
    }

    @Override
    public void close() {
        api.close();
    }

    public LocateApi getApi() {
        return api;
    }

    public String getCoordinate() {
        // LocateApiTD is reported as wgs84 and any other implementation as gcj02.
        return (api instanceof LocateApiTD) ? CRS_GPS : CRS_GCJ;
    }

    public static Object newApi(String className) {
        Object o = null;
        try {
            Class<?> c = Class.forName(className);
            Constructor<?> co = c.getConstructor();
            o = co.newInstance();
        } catch (Exception e) { }
        return o;
    }
}
