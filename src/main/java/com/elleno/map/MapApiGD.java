/*
 * Passes every MapApi call straight to one MapApiTD instance and adds no state or coordinate
 * change of its own. The view returned by create and all later camera, marker, listener and
 * screenshot calls therefore act on the same page, and destroy releases that same page.
 */
package com.elleno.map;

import android.content.Context;
import android.view.View;

import com.elleno.util.JsonModal;

/**
 * The map page of MapApiTD while LocateClient.TYPE is 0: its own location then comes from
 * LocateApiGD, so the camera, the marker and the picked places are all in gcj02. It wraps the
 * page rather than extending it: MapClient tells a wgs84 map by its class (MapApiTD), and the page
 * gets its show and move events by name on the page object itself.
 */
public class MapApiGD implements MapApi {
    /**
     * Created with this object and never replaced, so every method reaches the same page.
     */
    private final MapApiTD api = new MapApiTD();

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        api.setInfoWindowAdapter(adapter);
    }

    @Override
    public void setMapLoadedListener(MapLoadedListener listener) {
        api.setMapLoadedListener(listener);
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        api.setMyLocationEnabled(enabled);
    }

    @Override
    public void setMyLocationStroke(boolean stroke) {
        api.setMyLocationStroke(stroke);
    }

    @Override
    public void setMarker(String title, String snippet) {
        api.setMarker(title, snippet);
    }

    @Override
    public void moveCamera(double latitude, double longitude, float zoom) {
        api.moveCamera(latitude, longitude, zoom);
    }

    @Override
    public void moveCamera(float zoom) {
        api.moveCamera(zoom);
    }

    @Override
    public CamPosApi getCameraPosition() {
        // The camera comes back exactly as the page reports it; nothing is converted here.
        return api.getCameraPosition();
    }

    @Override
    public void setCameraChangeListener(CameraChangeListener listener) {
        api.setCameraChangeListener(listener);
    }

    @Override
    public void getMapScreenShot(MapScreenShotListener listener) {
        api.getMapScreenShot(listener);
    }

    @Override
    public void destroy() {
        api.destroy();
    }

    @Override
    public View create(Context context) {
        return api.create(context);
    }

    @Override
    public JsonModal getMyLocation() {
        // Returned as the page gives it; nothing is converted here.
        return api.getMyLocation();
    }
}
