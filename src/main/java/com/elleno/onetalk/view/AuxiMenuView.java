/*
 * Pop-up menu built from load parameters, which reports the user's choice through core.post to the
 * "entry" target. The layout is the given menuLayout or one of two built-in menus, and the
 * template item takes the first label. Further items copy the template's look and are inserted,
 * each followed by a separator line. A click posts the clicked view's tag, and with cancelWhenTap
 * a tap on the background posts "-1". destroy resets the tint shadow that onLoad may have set.
 */
package com.elleno.onetalk.view;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;

/**一个弹出菜单
 */
public class AuxiMenuView implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener {
  private CoreModal core;
  private EasyTouchEvent tap;
  private String entry;

  //---------------------------------------------------------------------------
  @Override
  public View onLoad(Object app, int bdW, int bdH, JsonModal params) {
    core = new CoreModal(app);
    entry = params.optString("entry");
    int resId = params.optInt("menuLayout");
    // A menuLayout of 0 means none was given. smallMenu then picks view_menu_tr_page, and
    // otherwise view_menu_page is used.
    if (resId == 0) {
      boolean small = params.optBoolean("smallMenu");
      if (small) resId = R.layout.view_menu_tr_page;
      else resId = R.layout.view_menu_page;
    }
    View view = core.getScaledLayout(resId);
    // The tint shadow is only set when the root is an AuxiLayout, although destroy resets it in
    // every case.
    if (view instanceof AuxiLayout) {
      ((AuxiLayout) view).setAgency(this);
      core.getBase().setTintShadow(core.getMain().getResColor(R.color.alert_shadow));
    }
    // Without cancelWhenTap no EasyTouchEvent is created, so onTouch consumes touches without
    // posting anything.
    if (params.optBoolean("cancelWhenTap")) tap = new EasyTouchEvent();
    view.setOnTouchListener(this);

    TextView tvc = (TextView) view.findViewById(R.id.menu_cancel);
    tvc.setOnClickListener(this);
    AppUtil.setBackgroundDrawable(tvc, new ButtonColor());
    boolean istap = params.optBoolean("cancelWhenTap");
    if (istap) {
      tvc.setTextColor(core.getMain().getResColor(R.color.alert_text_normal));
    } else {
      int color = params.optInt("cancelColor");
      if (color != 0) tvc.setTextColor(color);
      String button = params.optString("cancelButton");
      if (button != null) tvc.setText(button);
    }

    // Between asModal("buttons") and pop, params is read by index and length as the list of button
    // labels.
    if (params.asModal("buttons") != null) {
      int len = params.length();
      TextView mit = (TextView) view.findViewById(R.id.menu_item_text);
      mit.setText(params.optString(0));
      mit.setOnClickListener(this);
      AppUtil.setBackgroundDrawable(mit, new ButtonColor());
      if (istap) {
        // With cancelWhenTap, the last label goes to the cancel button instead of becoming an
        // item. For example, 3 labels leave len 2: labels 0 and 1 are items, and label 2 is on
        // cancel with tag 2. With a single label, every child after the first in the cancel
        // button's parent is removed.
        len -= 1;
        if (len == 0) {
          ViewGroup list = (ViewGroup) tvc.getParent();
          list.removeViews(1, list.getChildCount() - 1);
        } else {
          tvc.setTag(len);
          tvc.setText(params.getString(len));
        }
      }
      // The clones go at positions i*2 and i*2+1, which assumes the template item and its line sit
      // at positions 0 and 1 of the same parent. For len 3, item 1 lands at 2 with its line at 3,
      // and item 2 at 4 with its line at 5.
      if (len > 1) {
        ViewGroup list = (ViewGroup) mit.getParent();
        View mil = view.findViewById(R.id.menu_item_line);
        ViewGroup.LayoutParams tlp = mit.getLayoutParams();
        ViewGroup.LayoutParams llp = mil.getLayoutParams();
        int tgr = mit.getGravity();
        int tcl = mit.getCurrentTextColor();
        float tsz = mit.getTextSize();
        Drawable ldr = mil.getBackground();
        CoreActivity main = core.getMain();
        for (int i = 1; i < len; i++) {
          TextView clt = new TextView(main);
          clt.setTag(i);
          clt.setText(params.getString(i));
          clt.setGravity(tgr);
          clt.setTextColor(tcl);
          // getTextSize returns pixels, so the size is set back in px to match the template
          // exactly.
          clt.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsz);
          clt.setOnClickListener(this);
          AppUtil.setBackgroundDrawable(clt, new ButtonColor());
          list.addView(clt, i * 2, tlp);
          View cll = new View(main);
          AppUtil.setBackgroundDrawable(cll, ldr);
          list.addView(cll, i * 2 + 1, llp);
        }
      }
      params.pop();
    }
    return view;
  }
  //---------------------------------------------------------------------------
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (tap != null && tap.touchEvent(event)) {
      // When the EasyTouchEvent reports the gesture, "-1" is posted to entry as the cancel choice.
      if (entry != null) core.post("-1", entry);
    }
    // Returning true makes the menu's root view consume every touch it receives.
    return true;
  }

  @Override
  public void onClick(View v) {
    if (entry != null) core.post(v.getTag().toString(), entry);
  }

  @Override
  public void destroy() {
    core.getBase().setTintShadow(0);
  }
}
