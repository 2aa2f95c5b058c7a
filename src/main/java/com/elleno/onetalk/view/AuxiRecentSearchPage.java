/*
 * Search filter page for reminders: it collects a keyword and optional begin and end times and
 * hands them back to the opener. onLoad prefills the fields from data's keywords, begin and end.
 * mBegin and mEnd hold the chosen times as 14-digit yyyyMMddHHmmss strings; the date picker
 * callbacks write them, and setBeginTips or setEndTips with null resets them. Tapping a date row
 * opens the picker, and tapping its trailing icon clears a set value. OK runs post, which checks
 * the order of the times, posts JSON to entry and finishes; tapping outside or Cancel finishes
 * without posting. The tint shadow set in onLoad is undone in destroy, and the keyboard is raised
 * on the first layout pass.
 */
package com.elleno.onetalk.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;
import com.elleno.view.PressImageView;
import com.elleno.view.WebCoreMock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 今明-搜索页
 */
public class AuxiRecentSearchPage implements AuxiPort, CoreFree, View.OnClickListener,
        OnSizeEvent, TextWatcher {

    private CoreActivity main;
    private AuxiModal modal;
    private EditText etKeyword;
    private FrameLayout flTitleClear;
    private PressImageView ivDateClear;
    private PressImageView ivEndDateClear;
    /**
     * Key supplied by the opener; post delivers the result under it.
     */
    private String entry;
    /**
     * null or empty means no begin bound. The same holds for mEnd and the end bound.
     */
    private String mBegin;
    private String mEnd;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");
        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_recent_page);
        view.setAgency(this);

        // Dims the activity behind this page; destroy resets it to 0.
        main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));

        view.setId(R.id.container);
        view.setOnClickListener(this);
        // Child 0 also reports to this listener, so a tap on the panel lands on that child rather
        // than falling through to the container, whose id is the one that closes the page.
        view.getChildAt(0).setOnClickListener(this);

        flTitleClear = (FrameLayout) view.findViewById(R.id.fl_title);
        ivDateClear = (PressImageView) view.findViewById(R.id.iv_date);
        ivEndDateClear = (PressImageView) view.findViewById(R.id.iv_end_date);

        flTitleClear.setOnClickListener(this);

        view.findViewById(R.id.fl_date).setOnClickListener(this);
        view.findViewById(R.id.fl_end_date).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.ll_end_date).setOnClickListener(this);

        etKeyword = (EditText) view.findViewById(R.id.et_title);
        etKeyword.setHint("请输入关键词");
        etKeyword.addTextChangedListener(this);

        String str = data.optString("keywords");
        if (!TextUtils.isEmpty(str)) {
            etKeyword.setText(str);
            etKeyword.setSelection(str.length());
            // The clear button is shown only when a keyword was prefilled; afterward
            // afterTextChanged keeps it in step with the text.
            flTitleClear.setVisibility(View.VISIBLE);
        }

        View vw = view.findViewById(R.id.ll_date);
        vw.setOnClickListener(this);
        TextView tv = (TextView) view.findViewById(R.id.tv_date);
        // Placeholder label shown until a begin time is set.
        tv.setText(R.string.calendar_begin);
        str = data.optString("begin");
        // optString's result is checked for emptiness here. setBeginTips then cuts the first 12
        // characters, so anything shorter would throw.
        if (!TextUtils.isEmpty(str)) {
            setBeginTips(tv, str);
            mBegin = str;
        }
        str = data.optString("end");
        if (!TextUtils.isEmpty(str)) {
            TextView tv1 = (TextView) view.findViewById(R.id.tv_end_date);

            setEndTips(tv1, str);

            mEnd = str;
        }
        return view;
    }

    /**
     * With a value, it slices year, month, day, hour and minute, so a value shaped yyyyMMddHHmmss
     * shows as "label：yyyy-MM-dd HH:mm" without seconds, turns the text blue and shows a clear
     * icon at its natural size. With null, it clears mBegin, restores the grey placeholder and
     * shrinks the icon back to an arrow 6 by 11 global units. The non-null path does not store the
     * value, so callers set mBegin themselves.
     */
    private void setBeginTips(TextView tv, String data) {
        if (data != null) {
            String begin = String.format(Locale.US,
                    "%s：%s-%s-%s %s:%s", main.getString(R.string.calendar_begin),
                    data.substring(0, 4), data.substring(4, 6), data.substring(6, 8),
                    data.substring(8, 10), data.substring(10, 12));
            tv.setText(begin);
            tv.setTextColor(main.getResColor(R.color.page_cell_value_blue));

            ivDateClear.setImageResource(R.drawable.clear);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivDateClear.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            ivDateClear.setLayoutParams(lp);
        } else {
            mBegin = null;
            tv.setText(R.string.calendar_begin);
            tv.setTextColor(main.getResColor(R.color.page_cell_value));

            ivDateClear.setImageResource(R.drawable.arrow_right);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivDateClear.getLayoutParams();
            lp.width = WebCoreMock.getGlobalSize(6);
            lp.height = WebCoreMock.getGlobalSize(11);
            ivDateClear.setLayoutParams(lp);
        }
    }

    /**
     * Same behaviour as setBeginTips for the end row, clearing mEnd on null.
     */
    private void setEndTips(TextView tv, String data) {
        if (data != null) {
            String end = String.format(Locale.US,
                    "%s：%s-%s-%s %s:%s", main.getString(R.string.calendar_end),
                    data.substring(0, 4), data.substring(4, 6), data.substring(6, 8),
                    data.substring(8, 10), data.substring(10, 12));
            tv.setText(end);
            tv.setTextColor(main.getResColor(R.color.page_cell_value_blue));

            ivEndDateClear.setImageResource(R.drawable.clear);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivEndDateClear.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            ivEndDateClear.setLayoutParams(lp);
        } else {
            mEnd = null;
            tv.setText(R.string.calendar_end);
            tv.setTextColor(main.getResColor(R.color.page_cell_value));

            ivEndDateClear.setImageResource(R.drawable.arrow_right);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivEndDateClear.getLayoutParams();
            lp.width = WebCoreMock.getGlobalSize(6);
            lp.height = WebCoreMock.getGlobalSize(11);
            ivEndDateClear.setLayoutParams(lp);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container:
                main.finish();
                break;
            case R.id.btn_ok:
                this.post();
                break;
            case R.id.btn_cancel:
                main.finish();
                break;
            case R.id.ll_date:
                openDate();
                break;
            case R.id.fl_title:
                // setText(null) fires afterTextChanged, which hides the clear button with GONE;
                // the next line then leaves it INVISIBLE.
                etKeyword.setText(null);
                flTitleClear.setVisibility(View.INVISIBLE);
                break;
            case R.id.fl_date:
                // When a begin time is set, the row's icon acts as a clear button; otherwise it
                // opens the picker just as the row does.
                if (!TextUtils.isEmpty(mBegin)) {
                    // Found through the activity's root layout, since the row's TextView is not
                    // kept in a field.
                    TextView tvBegin = (TextView) main.baseLayout.findViewById(R.id.tv_date);

                    setBeginTips(tvBegin, null);
                } else {
                    openDate();
                }
                break;
            case R.id.ll_end_date:
                openEndDate();
                break;
            case R.id.fl_end_date:
                if (!TextUtils.isEmpty(mEnd)) {
                    TextView tvEnd = (TextView) main.baseLayout.findViewById(R.id.tv_end_date);

                    setEndTips(tvEnd, null);
                } else {
                    openEndDate();
                }
        }
    }

    /**
     * Shows a picker preselected at date that covers both date and time, and passes the chosen
     * Date to onSureLisener.
     */
    private void showDatePickDialog(Date date, String title, OnSureLisener onSureLisener) {

        DatePickDialog dialog = new DatePickDialog(main);
        //设置上下年分限制
        dialog.setYearLimt(5);
        //设置标题
        dialog.setTitle(title);
        //设置类型
        dialog.setType(DateType.TYPE_ALL);
        //设置消息体的显示格式，日期格式
        dialog.setMessageFormat("yyyy-MM-dd HH:mm");
        dialog.setStartDate(date);
        //设置选择回调
        dialog.setOnChangeLisener(null);
        //设置点击确定按钮回调
        dialog.setOnSureLisener(onSureLisener, true);
        dialog.show();
    }

    /**
     * Seeds the picker with the current begin time. If none is set, or parsing fails (the error is
     * swallowed), it uses one hour from now, so opening it at 14:20 preselects 15:20.
     */
    private void openDate() {
        Date date = null;

        if (mBegin != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                date = sdf.parse(mBegin);
            } catch (Exception e) {
            }
        }

        if (date == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, 1);
            date = cal.getTime();
        }

        showDatePickDialog(date, "提醒时间", new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tv = (TextView) main.baseLayout.findViewById(R.id.tv_date);

                if (date != null) {
                    // Formats the picked Date back into the 14-digit form, seconds included.
                    String data = String.format(Locale.US,
                            "%tY%<tm%<td%<tH%<tM%<tS", date);
                    // Picking the same value again changes nothing.
                    if (!TextUtils.equals(mBegin, data)) {
                        setBeginTips(tv, data);

                        mBegin = data;
                    }
                }
            }
        });
    }

    /**
     * The picker's start value is the existing end time if set. Otherwise it is the begin time
     * plus one hour, or now plus one hour when begin is also unset or unparsable. With a begin
     * time of 09:00, the end picker opens at 10:00 on the same day.
     */
    private void openEndDate() {
        Date date = null;

        if (mEnd != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                date = sdf.parse(mEnd);
            } catch (Exception e) {
            }
        }

        if (date == null) {
            Calendar cal = Calendar.getInstance();

            if (mBegin != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                try {
                    Date begin = format.parse(mBegin);
                    cal.setTime(begin);
                } catch (ParseException e) {}
            }
            cal.add(Calendar.HOUR_OF_DAY, 1);
            date = cal.getTime();
        }

        showDatePickDialog(date, "结束时间", new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tv = (TextView) main.baseLayout.findViewById(R.id.tv_end_date);

                if (date != null) {
                    String data = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                    if (!TextUtils.equals(mEnd, data)) {
                        setEndTips(tv, data);

                        mEnd = data;
                    }
                }
            }
        });
    }

    @Override
    public void destroy() {
        main.baseLayout.setTintShadow(0);
    }

    /**
     * When both bounds are set, the last two digits (seconds) are dropped, and each string's first
     * len-2 characters, len taken from mBegin, are compared as numbers. Because the digits have a
     * fixed width, a 14-character value yields 12 digits whose numeric order matches time order to
     * the minute. Equal minutes pass. Otherwise a toast is shown and nothing is posted.
     */
    private void post() {

        if (mBegin != null && mEnd != null) {
            int len = mBegin.length();
            Long beginTime = Long.parseLong(mBegin.substring(0, len - 2));
            Long endTime = Long.parseLong(mEnd.substring(0, len - 2));
            if (beginTime > endTime) {
                CommonUtil.toast("开始时间不能晚于结束时间");
                return;
            }
        }

        JsonModal data = new JsonModal(false);
        data.put("keywords", etKeyword.getText().toString());
        // A null begin or end goes into the JSON as given, which tells the opener that bound was
        // not chosen.
        data.put("begin", mBegin);
        data.put("end", mEnd);

        // Hands the JSON string to the opener under entry, then closes the page.
        AuxiModal.postOnDestroy(main, data.toString(), entry);
        main.finish();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs only on the first layout, when the old size is 0 by 0, so later resizes such as the
        // keyboard opening do not repeat it.
        if (oldw == 0 && oldh == 0) {
            int bottom = 0;
            // The bottom inset is the navigation bar height when the tint manager reports one, and
            // 0 otherwise.
            if (main.baseLayout.getTintManager() != null && main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
                bottom = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
            }

            new AdjustResize(main).fitBottom(bottom);

            etKeyword.requestFocus();

            InputMethodManager imm = (InputMethodManager) main.getSystemService(CoreActivity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etKeyword, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is hidden whenever the keyword is empty and shown as soon as any text
        // exists.
        flTitleClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
