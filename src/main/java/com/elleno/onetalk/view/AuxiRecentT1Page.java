/*
 * Quick-create reminder page. The user types a title and submits it with OK or a keyboard action,
 * or switches to audio recording. createEvent rejects an empty title, sets isLock, and sends a
 * create request whose begin time is just after now. onCreateEvent receives the result: on success
 * it flags entry in shared state and finishes, and on failure it shows a toast and clears isLock
 * so the user can retry. The tint shadow from onLoad is cleared in destroy, and the keyboard is
 * raised on the first layout pass.
 */
package com.elleno.onetalk.view;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.AudioRecordingActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

import java.util.Locale;

/**
 * 今明-提醒页
 */
public class AuxiRecentT1Page implements AuxiPort, CoreFree, OnSizeEvent, View.OnClickListener, TextView.OnEditorActionListener{

    private CoreActivity main;
    private AuxiModal modal;
    private EditText mEtTitle;
    private String entry;
    /**
     * True from sending a request until its callback, so repeated taps or editor actions send no
     * duplicate requests.
     */
    private boolean isLock;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");
        View view = modal.getScaledLayout(R.layout.auxi_recent_task);
        // The dimming shadow is applied only when the layout is an AuxiLayout, but destroy resets
        // it regardless.
        if (view instanceof AuxiLayout) {
            ((AuxiLayout) view).setAgency(this);

            main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));
        }

        view.setId(R.id.container);
        view.setOnClickListener(this);
        ((ViewGroup) view).getChildAt(0).setOnClickListener(this);

        view.findViewById(R.id.btn_audio).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);

        mEtTitle = (EditText) view.findViewById(R.id.et_title);
        mEtTitle.setOnEditorActionListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container:
                main.finish();
                break;
            case R.id.btn_ok:
                this.createEvent();
                break;
            case R.id.btn_audio: {
                // Opening the audio page is queued through TaskDispatcher, while this page
                // finishes straight after.
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        FixUtil.openFadePage(modal.getParent(), AuxiAudioRecordPage.class, AudioRecordingActivity.class, null, null);
                    }
                });

                main.finish();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action, whatever its id, submits. Returning true marks the action as
        // handled.
        createEvent();
        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs only on the first layout, when the old size is 0 by 0, so keyboard resizes do not
        // refocus the field.
        if (oldw == 0 && oldh == 0) {
            int bottom = 0;
            if (main.baseLayout.getTintManager() != null && main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
                bottom = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
            }

            new AdjustResize(main).fitBottom(bottom);

            mEtTitle.requestFocus();

            InputMethodManager imm = (InputMethodManager) main.getSystemService(CoreActivity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEtTitle, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void destroy() {
        main.baseLayout.setTintShadow(0);
    }

    private void createEvent() {
        if (!isLock) {
            String title = mEtTitle.getText().toString();

            if (TextUtils.isEmpty(title)) {
                CommonUtil.toast("标题不能为空");
                return;
            }

            isLock = true;

            // The begin time is now plus 600 ms, formatted as 14 digits yyyyMMddHHmmss, so it
            // usually falls within the same second as now.
            String begin = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis() + 600);
            JsonModal newData = new JsonModal(false);
            newData.put("begin", begin);
            newData.put("title", title);
            newData.put("alertAdvance", -1);
            newData.put("ackType", 2);

            // 调用创建事件(标题)
            AjwxUtil.runAjwxTask(main, "onCreateEvent@notice.createEvent", newData, this);
        }
    }

    /**
     * A non-null result counts as success. It sets the shared flag under entry, when the opener
     * supplied one, and closes the page. null shows a network error and releases isLock.
     */
    public void onCreateEvent(Object o) {
        if (o != null) {
            if (entry != null) {
                main.setShared(entry, Boolean.TRUE);
            }
            main.finish();
        } else {
            CommonUtil.toast(R.string.error_network);
            isLock = false;
        }
    }
}
