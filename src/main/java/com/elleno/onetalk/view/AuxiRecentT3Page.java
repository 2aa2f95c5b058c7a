/*
 * Shows a form for creating a titled event with an optional reminder time and end time, and
 * submits it through an ajwx task. onLoad wires the buttons and date rows to onClick, which hides
 * the keyboard and then goes to a date picker, to createEvent, or finishes the activity. The two
 * pickers store their choices in mBegin and mEnd as 14-digit yyyyMMddHHmmss strings, which the
 * check methods parse back before createEvent sends them. isLock is raised when a request goes out
 * and is only lowered again by onCreateEvent on failure, so a second tap on OK cannot send a
 * duplicate.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AuxiRecentT3Page implements AuxiPort, AuxiPost, OnSizeEvent,
        CoreFree, View.OnClickListener {
    /**
     * Key taken from the load data; when present, a successful create sets this shared flag to
     * true on the activity.
     */
    private String entry;

    /**
     * Both hold yyyyMMddHHmmss strings, or null when nothing is chosen; a null mBegin also makes
     * createEvent send a start near now with alertAdvance -1.
     */
    private String mBegin; //提醒时间
    private String mEnd; //结束时间
    /**
     * Set once a create request is sent; blocks further submits until a failed result clears it.
     */
    private boolean isLock;
    private AuxiModal modal;
    private CoreActivity main;
    private EditText mEtTitle;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");
        View view = modal.getScaledLayout(R.layout.auxi_recent_page);
        if (view instanceof AuxiLayout) {
            AuxiLayout auxiLayout = (AuxiLayout) view;
            auxiLayout.setAgency(this);
            // The tint shadow set here is cleared again in destroy.
            main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));
        }
        view.setId(R.id.container);
        view.setOnClickListener(this);
        ((ViewGroup) view).getChildAt(0).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.ll_date).setOnClickListener(this);
        view.findViewById(R.id.ll_end_date).setOnClickListener(this);
        this.mEtTitle = (EditText) view.findViewById(R.id.et_title);
        return view;
    }

    private void hideSoftInput() {
        InputMethodManager imm =
                (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtTitle.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        // Every click hides the keyboard first, including taps on the inner panel that match no
        // case.
        hideSoftInput();

        switch (v.getId()) {
            case R.id.container:
                main.finish();
                break;
            case R.id.btn_ok:
                createEvent();
                break;
            case R.id.btn_cancel:
                main.finish();
                break;
            case R.id.ll_date:
                openDate();
                break;
            case R.id.ll_end_date:
                openEndDate();
                break;
            default:
                break;
        }
    }

    /**
     * Shared picker setup: full date and time, five-year range, opening at beginDate; the callers
     * treat a null date passed to their listener as clearing the choice.
     */
    private void showDatePickDialog(Date beginDate, String title, final OnSureLisener onSureLisener) {
        DatePickDialog dialog = new DatePickDialog(main);
        dialog.setYearLimt(5);
        dialog.setTitle(title);
        dialog.setType(DateType.TYPE_ALL);
        dialog.setMessageFormat("yyyy-MM-dd HH:mm");
        dialog.setStartDate(beginDate);
        dialog.setOnChangeLisener(null);
        dialog.setOnSureLisener(onSureLisener, true);
        dialog.show();
    }

    private void openDate() {
        // Reopens at the stored reminder if it parses, otherwise one hour from now.
        Date beginDate = null;
        if (mBegin != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                beginDate = sdf.parse(mBegin);
            } catch (Exception ignore) {
            }
        }
        if (beginDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, 1);
            beginDate = cal.getTime();
        }
        showDatePickDialog(beginDate, "提醒时间", new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tv = (TextView) main.baseLayout.findViewById(R.id.tv_date);
                if (date == null) {
                    // Clearing only touches the label when a value was set, restoring the
                    // placeholder text and plain color.
                    if (!TextUtils.isEmpty(mBegin)) {
                        tv.setText(R.string.calendar_alert);
                        tv.setTextColor(main.getResColor(R.color.page_cell_value));
                        mBegin = null;
                    }
                } else {
                    // Formats the date as 14 digits: year, month, day, hour, minute, second; the
                    // label below shows digits 0-3, 4-5, 6-7, 8-9 and 10-11, so seconds are not
                    // displayed.
                    String data = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                    // An unchanged choice leaves the label and the field as they are.
                    if (!TextUtils.equals(mBegin, data)) {
                        String begin = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                                main.getString(R.string.calendar_alert),
                                data.substring(0, 4), data.substring(4, 6), data.substring(6, 8),
                                data.substring(8, 10), data.substring(10, 12));
                        tv.setText(begin);
                        tv.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                        mBegin = data;
                    }
                }
            }
        });
    }

    private void openEndDate() {
        Date endDate = null;
        if (mEnd != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                endDate = sdf.parse(mEnd);
            } catch (Exception ignore) {
            }
        }
        // Without a stored end, the picker opens one hour after the reminder time, or one hour
        // from now when there is no parsable reminder.
        if (endDate == null) {
            Calendar cal = Calendar.getInstance();

            if (mBegin != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                try {
                    Date da = sdf.parse(mBegin);
                    cal.setTime(da);
                } catch (ParseException ignore) {
                }
            }

            cal.add(Calendar.HOUR_OF_DAY, 1);
            endDate = cal.getTime();
        }
        showDatePickDialog(endDate, "结束时间", new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tv = (TextView) main.baseLayout.findViewById(R.id.tv_end_date);
                if (date == null) {
                    if (!TextUtils.isEmpty(mEnd)) {
                        tv.setText(R.string.calendar_end);
                        tv.setTextColor(main.getResColor(R.color.page_cell_value));
                        mEnd = null;
                    }
                } else {
                    String data = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                    if (!TextUtils.equals(mEnd, data)) {
                        String end = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                                main.getString(R.string.calendar_end),
                                data.substring(0, 4), data.substring(4, 6), data.substring(6, 8),
                                data.substring(8, 10), data.substring(10, 12));
                        tv.setText(end);
                        tv.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                        mEnd = data;
                    }
                }
            }
        });
    }


    @Override
    public void onMessage(View view, String data, String target) {
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // An old size of 0x0 marks the first layout pass, so the bottom fit and keyboard setup run
        // only then.
        if (oldw == 0 && oldh == 0) {
            int bottom = 0;
            // Bottom inset is the navigation bar height when the tint manager reports one,
            // otherwise 0.
            if (main.baseLayout.getTintManager() != null &&
                    main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
                bottom = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
            }

            new AdjustResize(main).fitBottom(bottom);

            // Focus goes to the title and the keyboard is forced open so typing can start at once.
            mEtTitle.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEtTitle, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void destroy() {
        // Undoes the tint shadow set in onLoad.
        this.main.baseLayout.setTintShadow(0);
    }

    /**
     * Returns true only when the time is strictly after the start of the current minute; at
     * 10:15:40 the cutoff is 10:15:00, so a reminder of 10:15 is refused with a toast and 10:16
     * passes. A string that does not parse returns false with no toast.
     */
    private boolean checkAlertTime(String time) {
        boolean valid = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            return valid;
        }
        Calendar cal = Calendar.getInstance();
        cal.clear(Calendar.MILLISECOND);
        cal.clear(Calendar.SECOND);
        if (date.getTime() <= cal.getTimeInMillis()) {
            CommonUtil.toast("提醒时间不能早于当前时间");
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Same rule as checkAlertTime, but the cutoff is begin with seconds cleared, or the start of
     * the current minute when begin is null; an end equal to the begin is refused.
     */
    private boolean checkEndTime(String end, String begin) {
        boolean valid = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date endDate, beginDate = null;
        try {
            endDate = sdf.parse(end);
            if (begin != null) {
                beginDate = sdf.parse(begin);
            }
        } catch (ParseException e) {
            return valid;
        }
        Calendar cal = Calendar.getInstance();
        if (beginDate != null) {
            cal.setTime(beginDate);
        }
        cal.clear(Calendar.MILLISECOND);
        cal.clear(Calendar.SECOND);
        if (endDate.getTime() <= cal.getTimeInMillis()) {
            CommonUtil.toast("结束时间不能早于开始时间");
        } else {
            valid = true;
        }
        return valid;
    }

    private void createEvent() {
        if (isLock) {
            return;
        }
        String title = mEtTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            CommonUtil.toast("标题不能为空");
            return;
        }
        String begin;
        if (this.mBegin == null) {
            // With no reminder chosen, begin is the current time plus 600 milliseconds in the same
            // 14-digit form.
            begin = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis() + 600);
        } else {
            // A chosen reminder must still be in the future at submit time, not just when it was
            // picked.
            if (!checkAlertTime(this.mBegin)) {
                return;
            }
            begin = this.mBegin;
        }
        String end = null;
        if (this.mEnd != null) {
            // End is compared against mBegin, not the computed begin, so without a reminder it
            // only has to be after the current minute.
            if (!checkEndTime(this.mEnd, this.mBegin)) {
                return;
            }
            end = this.mEnd;
        }
        // The lock is taken only after every check passes, so a rejected form can be resubmitted
        // at once.
        this.isLock = true;
        JsonModal newData = new JsonModal(false);
        newData.put("begin", begin);
        // end is put even when null.
        newData.put("end", end);
        newData.put("title", title);
        // -1 marks that no reminder was chosen, 0 that one was.
        newData.put("alertAdvance", this.mBegin == null ? -1 : 0);
        newData.put("ackType", 2);
        // The task string leads with onCreateEvent, the public callback below, which handles the
        // result.
        AjwxUtil.runAjwxTask(this.main, "onCreateEvent@notice.createEvent", newData, this);
    }

    /**
     * A non-null result counts as success: it sets the entry flag if one was given and closes the
     * activity; null shows a network error and releases the lock so the user can retry.
     */
    public void onCreateEvent(Object newData) {
        if (newData != null) {
            if (entry != null) {
                main.setShared(entry, Boolean.TRUE);
            }
            this.main.finish();
        } else {
            CommonUtil.toast(R.string.error_network);
            this.isLock = false;
        }
    }

}
