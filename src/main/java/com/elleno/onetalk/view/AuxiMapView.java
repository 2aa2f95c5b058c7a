/*
 * Placeholder page that only shows a large white "已废弃" label centred on a black AuxiLayout. The
 * WebModal is used here only to get the activity that the views are built with.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;

/**已废弃的地图页，仅显示提示文字
 */
public class AuxiMapView implements AuxiPort {
  private WebModal core;

  //---------------------------------------------------------------------------
  @Override
  public View onLoad(Object app, int bdW, int bdH, JsonModal params) {
    core = new WebModal(app);
    AuxiLayout view = new AuxiLayout(core.getMain());
    view.setBackgroundColor(Color.BLACK);
    TextView tv = new TextView(core.getMain());
    tv.setTextColor(Color.WHITE);
    tv.setText("已废弃");
    tv.setTextSize(36);
    // Wrap-content size with CENTER gravity keeps the label in the middle of the frame whatever
    // the page size.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    view.addView(tv, lp);
    return view;
  }
}
