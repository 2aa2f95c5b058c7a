/*
 * Shows a share panel whose tagged items each report their tag to the caller's entry through
 * core.post, while a tap on the background reports "-1". Items are the tagged children of
 * share_list plus views elsewhere in its parent tagged with the following indexes. destroy clears
 * the tint shadow that onLoad set.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;

public class AuxiShareView implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener {
    private CoreModal core;
    private String entry;
    private EasyTouchEvent tap;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = new CoreModal(handle);
        entry = data.optString("entry");

        View view = core.getScaledLayout(R.layout.view_share_page);
        // Only an AuxiLayout root gets the agency and the shadow tint.
        if(view instanceof AuxiLayout) {
            ((AuxiLayout) view).setAgency(this);
            core.getBase().setTintShadow(core.getMain().getResColor(R.color.alert_shadow));
        }

        tap = new EasyTouchEvent();
        view.setOnTouchListener(this);
        ViewGroup group = (ViewGroup) view;
        // A click listener makes the first child consume touches, so only taps outside it reach
        // the root's onTouch; clicks on it post nothing unless it has a tag.
        group.getChildAt(0).setOnClickListener(this);


        TextView tvc = view.findViewById(R.id.share_cancel);
        tvc.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvc, new ButtonColor());

        // A cancelColor of 0 keeps the layout's color.
        int color = data.optInt("cancelColor");
        if(color != 0) tvc.setTextColor(color);
        String button = data.optString("cancelButton");
        if(button != null) tvc.setText(button);

        LinearLayout list = view.findViewById(R.id.share_list);
        int len = list.getChildCount();
        for(int i = 0; i < len; i++) {
            View wrap = list.getChildAt(i);
            if(wrap.getTag() != null) {
                wrap.setOnClickListener(this);
                AppUtil.setBackgroundDrawable(wrap, new ButtonColor());
            }
        }
        LinearLayout par = (LinearLayout)list.getParent();

        // further items outside the list are tagged with consecutive indexes
        while (true) {
            // With four children in share_list, the loop looks for tags "4", "5" and so on,
            // stopping at the first missing one; only String tags can match this lookup.
            View wrap = par.findViewWithTag(String.valueOf(len));
            if(wrap == null) break;
            wrap.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(wrap, new ButtonColor());
            len += 1;
        }
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(tap != null) {
            if (tap.touchEvent(event)) {
                if (entry != null)
                    core.post("-1", entry);
            }
            return true;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Untagged views and a missing entry are ignored; otherwise the tag's string form is
        // posted to entry.
        if(v.getTag() != null && entry != null) {
            core.post(v.getTag().toString(), entry);
        }
    }

    @Override
    public void destroy() {
        core.getBase().setTintShadow(0);
    }
}
