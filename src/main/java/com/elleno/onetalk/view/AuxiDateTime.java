/*
 * Shows a date picker and a 24-hour time picker, filled from an incoming date string or else the
 * current hour. When a button is clicked, it posts the chosen moment to the caller's entry. The
 * root view consumes every touch its children leave, so touches do not reach views underneath.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;

import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("unused")
public class AuxiDateTime implements AuxiPort, View.OnTouchListener, View.OnClickListener {
    private AuxiModal modal;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        this.entry = data.optString("entry");
        View view = this.modal.getScaledLayout(R.layout.auxi_date_time);
        view.setOnTouchListener(this);

        datePicker = view.findViewById(R.id.date_picker);
        timePicker = view.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        // The date string is read by position (chars 0-3 year, 4-5 month, 6-7 day, 8-9 hour, 10-11
        // minute), so it needs at least 12 digits.
        String date = data.optString("date");
        if (date != null) {
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6)) - 1;/* 注意月份先减 1 */
            int day = Integer.parseInt(date.substring(6, 8));
            datePicker.updateDate(year, month, day);

            /** 初始化时间 */
            int hour = Integer.parseInt(date.substring(8, 10));
            int minute = Integer.parseInt(date.substring(10, 12));

            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        } else {
            // With no date, only the hour is set to the current one; the minute keeps the picker's
            // default.
            Calendar cal = Calendar.getInstance();
            if (cal.get(Calendar.HOUR_OF_DAY) != timePicker.getCurrentHour().intValue()) {
                timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            }

        }

        TextView tvc = view.findViewById(R.id.cancel);
        tvc.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvc, new ButtonColor());

        TextView tvo = view.findViewById(R.id.ok);
        tvo.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvo, new ButtonColor());
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (this.entry != null) {
            String data = null;
            // A clicked view with a tag posts yyyyMMddHHmm00, adding back the 1 taken from the
            // month and zero-padding each field: month index 0 gives "01" and minute 5 gives "05".
            // A view without a tag posts null.
            if (v.getTag() != null) {
                data = String.format(Locale.US, "%d%02d%02d%02d%02d00", datePicker.getYear(), (datePicker.getMonth() + 1),
                        datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
            modal.post(data, this.entry);
        }
    }

}
