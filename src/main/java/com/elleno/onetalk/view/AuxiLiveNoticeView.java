/*
 * Shows an editable text box preloaded with the live session's current notice and sends the edited
 * text to the server when a "right" message arrives. onLoad builds the view and keeps the original
 * text in notice. onShow focuses the field and opens the keyboard. onMessage compares the edit
 * with that original text: if it changed, an update request is sent, otherwise the page just goes
 * back. isLock is shared by onMessage and onModifyEvent so only one update request is pending at a
 * time.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiLiveNoticeView implements AuxiPort, AuxiPost, OnShowEvent {

    private CoreModal modal;
    private CoreActivity main;
    private LiveUtil mLive;


    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        mLive = (LiveUtil) modal.getFix().getTag();

        //创建基本界面
        AuxiLayout view = new AuxiLayout(main);
        editText = new EditText(AssistUtil.newCompactTheme(main));
        // The empty-string default keeps notice non-null, which the setSelection call in onShow
        // and the comparison in onMessage both depend on.
        notice = mLive.getSession().optString("notice", "");
        editText.setText(notice);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setHint("请输入公告");
        editText.setLines(10);
        editText.setBackgroundColor(Color.WHITE);
        editText.setGravity(Gravity.TOP);
        int horizontalSpace = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        int verticalSpace = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        editText.setPadding(verticalSpace, horizontalSpace, verticalSpace, horizontalSpace);
        view.addView(editText);
        view.setAgency(this);
        return view;
    }

    //修改结束
    public void onModifyEvent(Object value) {
        // The lock is cleared before the result is checked, so a failed save can be retried. A
        // null value, a non-Integer value or any code other than 0 falls through to the
        // network-error toast; only code 0 posts liveBack and shows the success toast.
        isLock = false;
        if (value != null && value instanceof Integer) {
            int code = (Integer) value;
            if (code == 0) {
                modal.post(null, "liveBack");
                CommonUtil.toast("修改成功");
                return;
            }
        }
        CommonUtil.toast("网络好像有问题，请稍后再试");
    }

    @Override
    public void onMessage(View view, String data, String target) {
        //修改公告
        if (TextUtils.equals(target, "right")) {
            String newNotice = editText.getText().toString();
            if (!TextUtils.equals(notice, newNotice)) {
                // A repeated tap while an update is pending is ignored. The unchanged-text branch
                // needs no lock because it sends nothing.
                if (isLock) return;
                isLock = true;

                //修改服务器数据
                JsonModal noticeData = new JsonModal(false);
                noticeData.put("eid", LiveUtil.getEid());
                noticeData.push("liveConfig", false);
                noticeData.put("notice", newNotice);
                noticeData.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", noticeData, this);

            } else {
                modal.post(null, "liveBack");
                CommonUtil.toast("公告没有变化");
            }

            // The keyboard is hidden in both branches, but only for the "right" target.
            InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    /**
     * Set in onMessage before an update is sent and cleared in onModifyEvent.
     */
    private boolean isLock;
    private EditText editText;
    /**
     * The text as loaded in onLoad, used as the baseline for detecting edits; nothing in this
     * class updates it after a successful save.
     */
    private String notice;

    @Override
    public void onShow(View view) {
        //界面得到焦点
        editText.requestFocus();
        // Puts the cursor after the loaded text; this needs editText and notice from onLoad, so
        // onShow must run after onLoad.
        editText.setSelection(notice.length());
        //打开键盘
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }
}
