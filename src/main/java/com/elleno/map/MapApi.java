/*
 * Puts one contract over a map implementation. create builds the map view for a context. The other
 * methods set markers, the info window and the my-location display, move or read the camera, take
 * screenshots and release the map with destroy. The nested interfaces carry the callbacks for map
 * load, info-window content, camera changes and screenshots.
 */
package com.elleno.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.elleno.util.JsonModal;

public interface MapApi {

    interface MapLoadedListener {
        void onMapLoaded();
    }

    interface InfoWindowAdapter {
        /**
         * 获取信息窗口的内容。
         *
         * @param title   标题
         * @param snippet 文本内容
         * @return 自定义View。
         */
        View getInfoContents(String title, String snippet);
    }

    interface CameraChangeListener {
        /**
         * Receives the camera centre and zoom once a change has finished.
         */
        void onCameraChangeFinish(double latitude, double longitude, float zoom);
    }

    interface MapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    void setInfoWindowAdapter(InfoWindowAdapter adapter);

    void setMapLoadedListener(MapLoadedListener listener);

    void setMyLocationEnabled(boolean enabled);

    void setMyLocationStroke(boolean stroke);

    void setMarker(String title, String snippet);

    void moveCamera(double latitude, double longitude, float zoom);

    void moveCamera(float zoom);

    CamPosApi getCameraPosition();

    void setCameraChangeListener(CameraChangeListener listener);

    void getMapScreenShot(MapScreenShotListener listener);

    void destroy();

    View create(Context context);

    JsonModal getMyLocation();
}
