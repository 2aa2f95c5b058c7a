/*
 * Shows a map centred on a location passed in the load parameters. onLoad reads latitude,
 * longitude, zoom, title and snippet, puts a MapClient's view into an AuxiLayout filling it in
 * both directions, and then lets initView place the camera. When a coordinate is given, the map
 * marks it and getInfoContents builds that marker's info window. destroy releases the MapClient
 * created in onLoad, so it needs onLoad to have run first.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.MapApi;
import com.elleno.map.MapClient;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;

/**浏览指定位置
 */
public class AuxiMapPage implements MapApi.InfoWindowAdapter, AuxiPort, CoreFree {
  private MapClient mapClient;
  private CoreModal modal;

  //---------------------------------------------------------------------------
  @Override
  public View onLoad(Object app, int bdW, int bdH, JsonModal params) {
    modal = new CoreModal(app);
    CoreActivity main = modal.getMain();
    double lat = params.optDouble("latitude");
    double lng = params.optDouble("longitude");
    // The zoom defaults to 19 when the parameters do not give one.
    int zoom = params.optInt("zoom", 19);
    String title = params.optString("title");
    String snippet = params.optString("snippet");
    AuxiLayout layout = new AuxiLayout(main);
    mapClient = new MapClient();
    View mapView = mapClient.create(main);
    layout.addView(mapView, -1, -1);
    layout.setAgency(this);
    initView(lat, lng, zoom, title, snippet);
    return layout;
  }
  private void initView(double lat, double lng, int zoom, String title, String snippet) {
    // A point of exactly 0,0 counts as no target, so the map shows the user's own location at the
    // requested zoom instead of placing a marker.
    if (lat == 0 && lng == 0) {
      mapClient.setMyLocationEnabled(true);
      mapClient.setMyLocationStroke(false);
      mapClient.moveCamera(zoom);
    } else {
      mapClient.moveCamera(lat, lng, zoom);
      // Registering this object makes the marker's info window come from getInfoContents, built
      // from the title and snippet passed to setMarker.
      mapClient.setInfoWindowAdapter(this);
      mapClient.setMarker(title, snippet);
    }
  }
  //---------------------------------------------------------------------------
  @Override
  public void destroy() {
    mapClient.destroy();
  }
  //---------------------------------------------------------------------------
  @Override
  public View getInfoContents(String title, String snippet) {
    // A null title or snippet hides its row rather than leaving an empty line, so a marker with
    // only a title shows a single line.
    View view = modal.getScaledLayout(R.layout.content_info_window);
    TextView tv = (TextView) view.findViewById(R.id.tv_title);
    if (title != null) tv.setText(title);
    else tv.setVisibility(View.GONE);
    tv = (TextView) view.findViewById(R.id.tv_text);
    if (snippet != null) tv.setText(snippet);
    else tv.setVisibility(View.GONE);
    return view;
  }
}
