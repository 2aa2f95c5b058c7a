/*
 * Chooses a map backend once, at construction, and forwards every MapApi call to it unchanged.
 * LocateClient.TYPE 1 selects MapApiTD. Any other value has LocateClient.newApi create MapApiGD
 * from its class name.
 */
package com.elleno.map;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

public class MapClient implements MapApi {
    public MapClient() {
        if (LocateClient.TYPE == 1) {
            api = (MapApi) LocateClient.newApi(MapApiTD.class.getName());
        } else {
            api = (MapApi) LocateClient.newApi("com.elleno.map.MapApiGD");
        }
    }
    private MapApi api;
    //
    @Override
    public View create(Context context) {
        // Every call assumes the constructor produced a backend; api is only assigned there.
        return api.create(context);
    }
    @Override
    public void destroy() {
        api.destroy();
    }
    @Override
    public void setMyLocationEnabled(boolean enable) {
        api.setMyLocationEnabled(enable);
    }
    @Override
    public void setMyLocationStroke(boolean show) {
        api.setMyLocationStroke(show);
    }
    @Override
    public void moveCamera(double lat, double lon, float zoom) {
        api.moveCamera(lat, lon, zoom);
    }
    @Override
    public void moveCamera(float zoom) {
        api.moveCamera(zoom);
    }
    @Override
    public CamPosApi getCameraPosition() {
        return api.getCameraPosition();
    }
    @Override
    public JsonModal getMyLocation() {
        return api.getMyLocation();
    }
    @Override
    public void setMapLoadedListener(MapLoadedListener l) {
        api.setMapLoadedListener(l);
    }
    @Override
    public void setCameraChangeListener(CameraChangeListener l) {
        api.setCameraChangeListener(l);
    }
    @Override
    public void getMapScreenShot(MapScreenShotListener l) {
        api.getMapScreenShot(l);
    }
    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter iwa) {
        api.setInfoWindowAdapter(iwa);
    }
    @Override
    public void setMarker(String title, String snippet) {
        api.setMarker(title, snippet);
    }
    //
    public MapApi getApi() {
        return this.api;
    }
    //编码
    public String getCoordinate() {
        // Names the coordinate system of the chosen backend: wgs84 for MapApiTD, gcj02 for any
        // other implementation.
        if (this.api instanceof MapApiTD) {
            return "wgs84";
        } else {
            return "gcj02";
        }
    }
    //管理离线地图
    static public boolean manageOffline(Context cxt) {
        // Opens the offline map screen only when TYPE is not 1. The activity class is looked up by
        // name, and a missing class or a failed start is logged and returns false.
        boolean coded = false;
        if (LocateClient.TYPE != 1) try {
            Intent intent = new Intent(cxt.getApplicationContext(),
                    Class.forName("com.amap.api.maps.offlinemap.OfflineMapActivity"));
            cxt.startActivity(intent);
            coded = true;
        } catch (Exception e) {
            Logger.c("open error", e);
        }
        return coded;
    }
}
