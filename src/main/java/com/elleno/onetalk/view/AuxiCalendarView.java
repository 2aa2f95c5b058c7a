/*
 * Shows a modal date picker over a WebCoreView and reports the choice to the page's JavaScript.
 * onLoad returns null unless the host is a WebCoreView, presets the picker from an eight-digit
 * date and wires both buttons. onClick calls the entry function with the quoted date or with no
 * argument, and destroy clears the tint shadow.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreView;

import java.util.Locale;

public class AuxiCalendarView implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener {
    private WebCoreView core;
    private DatePicker picker;
    private String entry;

    @Override
    public View onLoad(Object host, int width, int height, JsonModal ajw) {
        this.core = (host instanceof WebCoreView) ? (WebCoreView) host : null;
        if (this.core == null) {
            return null;
        }
        this.entry = ajw.optString("entry");

        View view = this.core.getScaledLayout(R.layout.auxi_calendar);
        if (view instanceof AuxiLayout) {
            ((AuxiLayout) view).setAgency(this);
            this.core.setTintShadow(this.core.main.getResColor(R.color.alert_shadow));
        }
        // Returning true in onTouch consumes every touch on the layer, so none are passed on.
        view.setOnTouchListener(this);

        picker = (DatePicker) view.findViewById(R.id.date_picker);
        String date = ajw.optString("date");
        if (date != null) {
            // The first four characters are the year, the next two the month turned 0-based as
            // DatePicker expects, and the rest the day.
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4,6)) - 1;
            int day = Integer.parseInt(date.substring(6));
            picker.updateDate(year, month, day);
        }

        TextView tv;
        tv = (TextView) view.findViewById(R.id.cancel);
        tv.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tv, new ButtonColor());
        tv = (TextView) view.findViewById(R.id.ok);
        tv.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tv, new ButtonColor());

        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (entry != null){
            String date = "";
            // Only a tagged button sends a date; month index 0 and day 5 print as 01 and 05 inside
            // single quotes. With no tag the empty string makes the call entry() with no argument.
            if (v.getTag() != null) {
                date = String.format(Locale.US, "'%d%02d%02d'", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
            }
            this.core.evalJavascript(String.format("%s(%s)", entry, date));
        }
    }

    @Override
    public void destroy() {
        this.core.setTintShadow(0);
    }
}
