/*
 * A web view that hosts the map page and bridges it to a Callback, which MapApiTD implements.
 * Native code drives the page by evaluating script in panTo and shotMap, and onMove is the entry
 * for page moves. onLoaded forwards completion of the page load, and destroy clears the callback
 * so later screenshots are not delivered.
 */
package com.elleno.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.elleno.app.CoreActivity;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebRapidView;

import java.util.Locale;

public class MapView extends WebRapidView {
    public MapView(Context context) {
        super(context);
    }
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    //
    public void onLoad(String href) {
        // The view gets its own WebCoreData, derived from the first activity's web parent. href is
        // stored as homeUrl before the base load runs.
        CoreActivity act = CoreActivity.getActivity(0);
        WebCoreData coreData = act.getBaseLayout().getWebParent().coreData;
        WebCoreData coreEvent = coreData.createWebCoreData(this);
        this.homeUrl = href;
        super.onLoad(null, false, true, false, null, null, coreEvent, null);
    }
    @Override
    public void onLoaded() {
        if (callback != null) {
            callback.onMapLoaded();
        }
    }
    @Override
    public void destroy() {
        super.destroy();
        callback = null;
        log.d("map view is destroyed");
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are reported as unhandled, which skips the base view's handling.
        return false;
    }
    //
    private Callback callback;
    public Callback getCallback() {
        return this.callback;
    }
    public void setCallback(Callback c) {
        this.callback = c;
    }
    interface Callback {
        public void onMapLoaded();
        public void onMapMove(double lat, double lon, float zoom);
        public void onMapShot(Bitmap shot);
    }
    public void panTo(double lat, double lon) {
        // Locale.US keeps a dot decimal separator; the script takes longitude before latitude.
        String script = String.format(Locale.US,
                "map.panTo(new T.LngLat(%.6f,%.6f))", lon, lat);
        this.evalJavascript(script);
    }
    //web使用调
    public void onMove(double lat, double lon, float zoom) {
        if (callback != null) {
            // Dispatched through TaskDispatcher by method name and parameter types, so the
            // callback must keep onMapMove(double, double, float).
            TaskDispatcher.postReflex(callback, "onMapMove",
                    new Class[]{Double.TYPE, Double.TYPE, Float.TYPE},
                    new Object[]{lat, lon, zoom});
        }
    }
    public void shotMap() {
        String script = "map.removeControl(locateControl);" +
                "map.removeControl(zoomControl);";
        evalJavascript(script);
        // Capture runs 100 ms after the control-removal script. The callback null check happens
        // when the task runs, so a view destroyed in the meantime delivers nothing.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                setDrawingCacheEnabled(true);
                Bitmap b = getDrawingCache();
                if (callback != null) {
                    int w = b.getWidth();
                    int h = b.getHeight();
                    Bitmap c = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(c);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    RectF rect = new RectF(0, 0, w, h);
                    canvas.drawBitmap(b, null, rect, paint);
                    // A copy is handed over because turning the drawing cache off releases the
                    // cached bitmap.
                    callback.onMapShot(Bitmap.createBitmap(b));
                }
                setDrawingCacheEnabled(false);
            }
        }, 100);
    }
}
