// Stand-in for the codbking PickTime date picker library, which no registry serves: a dialog
// that picks a date and time with the framework's DatePicker and TimePicker, shows the choice in
// the message format, and hands it to the OnSureLisener when confirmed.
package com.codbking.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.codbking.widget.bean.DateType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickDialog extends Dialog {
    private int yearLimit = 10;
    private String title;
    private DateType type = DateType.TYPE_ALL;
    private String messageFormat = "yyyy-MM-dd HH:mm";
    private Date startDate = new Date();
    private OnChangeLisener onChangeLisener;
    private OnSureLisener onSureLisener;
    private boolean clearable;

    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView messageView;

    public DatePickDialog(Context context) {
        super(context);
    }

    /** The years offered reach this many years before and after the start date. */
    public void setYearLimt(int yearLimit) {
        this.yearLimit = yearLimit;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(DateType type) {
        this.type = type;
    }

    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate == null ? new Date() : startDate;
    }

    public void setOnChangeLisener(OnChangeLisener onChangeLisener) {
        this.onChangeLisener = onChangeLisener;
    }

    /** With clearable, a third button confirms "no date" (the listener gets null). */
    public void setOnSureLisener(OnSureLisener onSureLisener, boolean clearable) {
        this.onSureLisener = onSureLisener;
        this.clearable = clearable;
    }

    public void setOnSureLisener(OnSureLisener onSureLisener) {
        setOnSureLisener(onSureLisener, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        if (title != null) super.setTitle(title);

        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView);

        datePicker = new DatePicker(context);
        datePicker.setCalendarViewShown(false);
        Calendar min = (Calendar) start.clone();
        min.add(Calendar.YEAR, -yearLimit);
        Calendar max = (Calendar) start.clone();
        max.add(Calendar.YEAR, yearLimit);
        datePicker.setMinDate(min.getTimeInMillis());
        datePicker.setMaxDate(max.getTimeInMillis());
        datePicker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        changed();
                    }
                });
        root.addView(datePicker);

        if (type == DateType.TYPE_ALL) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            timePicker.setHour(start.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(start.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute) {
                    changed();
                }
            });
            root.addView(timePicker);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        addButton(buttons, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (clearable) {
            addButton(buttons, "清除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (onSureLisener != null) onSureLisener.onSure(null);
                }
            });
        }
        addButton(buttons, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onSureLisener != null) onSureLisener.onSure(getSelectDate());
            }
        });
        root.addView(buttons);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        setContentView(scroll);
        showMessage();
    }

    private static void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(parent.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private void changed() {
        showMessage();
        if (onChangeLisener != null) onChangeLisener.onChanged(getSelectDate());
    }

    private void showMessage() {
        messageView.setText(new SimpleDateFormat(messageFormat, Locale.getDefault()).format(getSelectDate()));
    }

    /** The date and time the pickers are turned to. */
    public Date getSelectDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        int hour = timePicker == null ? 0 : timePicker.getHour();
        int minute = timePicker == null ? 0 : timePicker.getMinute();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute);
        return calendar.getTime();
    }
}
