/*
 * Shows a map page in a MapView and keeps one CamPosApi as the camera state. Options set before
 * onShow are only stored. onShow turns them into query parameters of the page address, adds the
 * MapView to the container and may start location updates. After that, moveCamera, location fixes
 * and page moves update pos and notify the camera listener, and the page is panned once it has
 * loaded. A center counts as known only when its longitude is above 1.
 */
package com.elleno.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.OnShowEvent;
import com.elleno.view.WebCorePort;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class MapApiTD implements MapApi, OnShowEvent,
        LocateApi.LocationListener, MapView.Callback {
    @Override
    public View create(Context cxt) {
        AuxiLayout view = new AuxiLayout(cxt);
        view.setAgency(this);
        // Camera 0,0,0 counts as unset. Because poi starts as an empty modal, getMyLocation
        // returns that modal rather than the pos fallback until a fix replaces it.
        pos = new CamPosApi(0, 0, 0);
        poi = new JsonModal(false);
        return view;
    }
    @Override
    public void destroy() {
        if (locateClient != null) {
            locateClient.close();
            locateClient = null;
        }
        if (mapView != null) {
            mapView.destroy();
            mapView = null;
        }
    }
    @Override
    public void setMyLocationEnabled(boolean enable) {
        myLocationEnabled = enable;
    }
    @Override
    public void setMyLocationStroke(boolean show) {
        //do nothing
    }
    @Override
    public void moveCamera(double lat, double lon, float zoom) {
        pos.latitude = lat;
        pos.longitude = lon;
        pos.zoom = zoom;
        // Before onShow these values only seed the page address; afterwards the listener is told,
        // and the page pans if it has already loaded.
        if (started) {
            onCameraChange();
            onMapUpdate();
        }
    }
    @Override
    public void moveCamera(float zoom) {
        pos.zoom = zoom;
        // Zoom is stored in every case, but nothing is announced until a center is known.
        if (started && pos.longitude > 1)
            onCameraChange();
        if (started && pos.longitude > 1)
            onMapUpdate();
    }
    @Override
    public CamPosApi getCameraPosition() {
        return pos;
    }
    @Override
    public JsonModal getMyLocation() {
        if (poi != null) {
            return poi;
        }
        JsonModal result = new JsonModal(false);
        result.put("latitude"  , pos.latitude);
        result.put("longitude" , pos.longitude);
        return result;
    }
    @Override
    public void setMapLoadedListener(MapApi.MapLoadedListener l) {
        mapLoadedListener = l;
    }
    @Override
    public void setCameraChangeListener(MapApi.CameraChangeListener l) {
        cameraChangeListener = l;
    }
    private MapApi.CameraChangeListener cameraChangeListener;
    private MapApi.MapLoadedListener    mapLoadedListener;
    private MapApi.MapScreenShotListener mapScreenShotListener;
    private CamPosApi pos;
    private boolean myLocationEnabled;
    private MapView  mapView;
    @Override
    public void getMapScreenShot(MapScreenShotListener l) {
        mapScreenShotListener = l;
        if (mapView != null) {
            mapView.shotMap();
        }
    }
    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter iwa) {
        //do nothing
    }
    @Override
    public void setMarker(String title, String snippet) {
        // Empty strings rather than null mark that setMarker ran, so onShow then sends either an
        // info or a marker=1 parameter.
        if (title   == null)
            title   = "";
        if (snippet == null)
            snippet = "";
        this.title   = title;
        this.snippet = snippet;
    }
    private String title;
    private String snippet;
    //
    private void onCameraChange() {
        if (cameraChangeListener != null) {
            // The listener is called by method name and parameter types, so it must offer
            // onCameraChangeFinish(double, double, float).
            TaskDispatcher.postReflex(cameraChangeListener, "onCameraChangeFinish",
                    new Class[]{Double.TYPE, Double.TYPE, Float.TYPE},
                    new Object[]{pos.latitude , pos.longitude  , pos.zoom});
        }
    }
    private void onMapUpdate() {
        if (this.mapView != null && this.mapView.isLoaded) {
            this.mapView.panTo(pos.latitude, pos.longitude);
        }
    }

    private LocateClient locateClient;
    private JsonModal poi;
    private String getMapUrl() {
        // Reads the first activity's first web port. Without a dev_wan share and with logUrl set,
        // the page comes from baseUrl; otherwise it comes from the fixed remote address.
        CoreActivity act = CoreActivity.getActivity(0);
        WebCorePort core = act.getBaseLayout().getWebPort(0).corePort;
        boolean wan = (core.getShared("dev_wan", false) != null);
        if (!wan && core.getExtraData("logUrl") != null) {
            String url = core.getExtraData("baseUrl");
            return url + "/virtual-data/onetalk/third/map-view.html";
        }
        return "http://app.vendor.example/cdn/apps/onetalk/third/map-view.html";
    }
    /**
     * Shifts zoom by two levels and clamps the ends. With in true, 12.7 maps to 14 and 0.5 maps to
     * 3; with in false, 15 maps to 13, 2 maps to 1 and 22 maps to 18.
     */
    static private int fixZoom(float zoom, boolean in) {
        if (in) {   // 3rd to google
            return (zoom < 1) ? 3  : (
                   (zoom > 18)? 20 : (int)zoom + 2);
        } else {    // google to 3rd
            return (zoom < 3) ? 1  : (
                   (zoom > 20)? 18 : (int)zoom - 2);
        }
    }
    /**
     * 比较至最小有效位
     */
    static private boolean equalFloat(double lat1, double lat2) {
        // lat2 sets the precision. 39.9 formats as 39.900000, and dropping trailing zeros gives
        // 39.9 with decmLen 1. lat1 39.94 at one decimal is also 39.9, so the two match.
        String lat2Text = String.format("%.6f", lat2);
        int decmLen = 6;
        while (lat2Text.charAt(lat2Text.length() - 1) == '0') {
            decmLen --;
            lat2Text = lat2Text.substring(0, lat2Text.length() - 1);
        }
        String lat1Text = String.format("%." + decmLen + "f", lat1);
        return lat2Text.equals(lat1Text);
    }
    //创建及事件接收
    @Override
    public void onShow(View view) {
        FrameLayout group = (FrameLayout) view;
        Context cxt = group.getContext();
        String href = this.getMapUrl();
        ArrayList<String> args = new ArrayList<String>();
        // Longitude comes first, and Locale.US gives a dot separator: lat 31.2 with lon 121.5
        // gives center=121.500000,31.200000.
        if (pos.longitude > 1) {
            String str = String.format(Locale.US, "center=%.6f,%.6f",
                    pos.longitude, pos.latitude);
            args.add(str);
        }
        if (pos.zoom > 1) {
            String str = String.format("zoom=%d",
                    fixZoom(pos.zoom, false));
            args.add(str);
        }
        if (myLocationEnabled == false)
            args.add("loc=0");
        // When both are null, no marker parameter is sent. Title A with snippet B sends
        // <b>A</b><br>B, encoded with spaces as %20; two empty strings send marker=1.
        if (title != null && snippet != null) {
            if (title.length() > 0 || snippet.length() > 0) {
                StringBuilder sb = new StringBuilder();
                if (title.length() > 0) {
                    sb.append("<b>").append(title).append("</b>");
                }
                if (snippet.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("<br>");
                    }
                    sb.append(snippet);
                }
                String str = sb.toString();
                args.add(String.format("info=%s", encodeUrl(str, true)));
            } else {
                args.add("marker=1");
            }
        }
        if (args.size() > 0) {
            String str = TextUtils.join("&", args.toArray());
            href += ("?" + str);
        }
        this.mapView = new MapView(cxt);
        this.mapView.onLoad(href);
        this.mapView.setCallback(this);
        group.addView(this.mapView, -1, -1);
        // This fires right after the view is added, before the page reports loading through
        // onMapLoaded.
        if (this.mapLoadedListener != null) {
            this.mapLoadedListener.onMapLoaded();
        }
        //设置定位
        if (this.myLocationEnabled) {
            this.locateClient = new LocateClient();
            this.locateClient.start(cxt, this, true);
        }
        started = true;
        if (pos.longitude > 1) {
            onCameraChange();
        }
    }
    private boolean started;
    //定位接收器
    @Override
    public void onLocationChanged(JsonModal result, int what, String desc, long time) {
        // Only what 0 updates the center, and the zoom is kept; other codes are ignored.
        if (what == 0) {
            this.poi = result;
            pos.latitude  = this.poi.optDouble("latitude");
            pos.longitude = this.poi.optDouble("longitude");
            onCameraChange();
            onMapUpdate();
        }
    }
    //地图接收器
    @Override
    public void onMapMove(double lat, double lon, float zoom) {
        // The page's zoom is converted first. An event follows only when latitude, longitude or
        // zoom differ at the precision of the incoming values.
        zoom = fixZoom(zoom,true);
        if (!equalFloat(pos.latitude , lat) ||
                !equalFloat(pos.longitude, lon) || !(Math.abs(pos.zoom - zoom) < 0.000001)) {
            pos.latitude  = lat ;
            pos.longitude = lon ;
            pos.zoom      = zoom;
        } else {
            return ;
        }
        onCameraChange();
    }
    @Override
    public void onMapLoaded() {
        // Fixes that arrived before loading could not pan the page, so a known located center is
        // applied now.
        if (this.myLocationEnabled && pos.longitude > 1) {
            this.mapView.panTo(pos.latitude, pos.longitude);
        }
    }
    @Override
    public void onMapShot(Bitmap shot) {
        if (this.mapScreenShotListener != null) {
            this.mapScreenShotListener.onMapScreenShot(shot);
        }
    }

    static public String encodeUrl(String url, boolean toUri) {
        try {
            if (toUri) {
                // URLEncoder writes spaces as + and a literal + as %2B, so the replace only turns
                // spaces into %20. On failure the input is returned unchanged.
                return URLEncoder.encode(url, "UTF-8")
                        .replace("+", "%20");
            }
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }
}
