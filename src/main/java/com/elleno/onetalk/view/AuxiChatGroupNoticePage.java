package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiChatGroupNoticePage implements AuxiPort, AuxiPost, OnShowEvent {
    private FixCoreView core;
    private ChatAdapter mChatAdapter;
    private EditText mEtNotice;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);

        this.mChatAdapter = (ChatAdapter) modal.getMain().getShared("chat_adapter", true);
        // The page needs the shared chat adapter and builds nothing without it.
        if(mChatAdapter == null) return null;

        core = new FixCoreView(modal.getMain());
        core.parent = modal.getParent();
        core.setAgency(this);
        core.setQuickGestureMode(1);

        initView();

        return core;
    }

    private void initView() {
        String notice = mChatAdapter.getNotice();

        EditText et = new EditText(this.core.main);
        et.setBackground(null);
        // Input past 500 characters is trimmed without a message. The toast appears only when the
        // base filter returns an empty result, meaning none of the typed characters fit.
        et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence sub = super.filter(source, start, end, dest, dstart, dend);
                if(sub != null && sub.length() == 0) {
                    core.showTextToast("群公告不能超过500个字符");
                }
                return sub;
            }
        }});
        // An empty notice is drawn in the lighter colour because the placeholder text is shown
        // instead.
        et.setTextColor(core.main.getResColor(TextUtils.isEmpty(notice)
                ? R.color.page_cell_value_light
                : R.color.page_cell_title));
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                core.main.getResDimension(R.dimen.page_content_text_size_big));
        et.setGravity(Gravity.TOP);
        et.setEnabled(false);
        // The placeholder is real text, not a hint, so the edit branch clears it before the user
        // can publish it.
        if(TextUtils.isEmpty(notice)) {
            notice = "暂无公告";
        }
        et.setText(notice);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        core.addView(et, lp);
        this.mEtNotice = et;
    }

    private void config(String notice) {
        JsonModal json = new JsonModal(false);
        json.put("chat_id", mChatAdapter.getChatId());
        json.put("notice", notice);

        // The result is passed to onConfig on this object.
        AjwxUtil.runAjwxTask(core.parent, "onConfig@chat.config", json, this);
    }

    public void onConfig(Object result) {
        // Only the exact string "[0]" counts as success; anything else, including null, is a
        // failure.
        boolean ok = "[0]".equals(result);

        core.showTextToast(ok ? "群公告已修改" : "群公告修改失败");

        if(!ok) return;

        // The stored notice is read from the field, not taken as an argument. On the clear path
        // the field is already empty, so "" is stored.
        String notice = mEtNotice.getText().toString();
        mChatAdapter.setNotice(notice);

        mEtNotice.setEnabled(false);
        InputMethodManager imm = (InputMethodManager) core.main
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtNotice.getWindowToken(), 0);

        // The new notice is handed to the parent page under the "group_notice" target.
        core.main.parent.setPost(notice, "group_notice");
        core.main.finish();
    }

    private void confirmClear() {
        AssistUtil.buildDialog(core.main).setMessage("确定清空群公告？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        config("");
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onShow(View view) { // 添加“编辑”菜单
        // Non-admins never get the edit item, so the page stays read-only for them.
        if (mChatAdapter.isAdmin()) {
            core.main.baseLayout.post("编辑\tgroup_notice_edit",
                    "$b.right");
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if("group_notice_edit".equals(target)) { // 点击编辑
            mEtNotice.setHint("请输入公告内容");
            mEtNotice.setHintTextColor(core.main.getResColor(R.color.page_cell_value_light));
            mEtNotice.setTextColor(core.main.getResColor(R.color.page_cell_title));
            mEtNotice.setEnabled(true);
            mEtNotice.requestFocus();
            // Removes the placeholder when no notice exists, so "暂无公告" is never published.
            if(TextUtils.isEmpty(mChatAdapter.getNotice())) {
                mEtNotice.setText("");
            }
            InputMethodManager imm = (InputMethodManager) core.main
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEtNotice, InputMethodManager.SHOW_FORCED);

            // The current right-hand button is removed before "发布" replaces it.
            core.main.baseLayout.post(null, "$b.right");
            core.main.baseLayout.post("发布\tgroup_notice_send", "$b.right");
            core.setQuickGestureMode(0);
        } else if("group_notice_send".equals(target)) { // 点击发布
            String old = mChatAdapter.getNotice();
            String str = mEtNotice.getText().toString();
            // Old "" and new "" closes the page, as does old "A" and new "A". Old "A" and new ""
            // asks before clearing, and old "" and new "B" publishes. A null old notice counts as
            // empty.
            if((!TextUtils.isEmpty(old) || !TextUtils.isEmpty(str)) && !str.equals(old)) {
                if(TextUtils.isEmpty(str)) {
                    confirmClear();
                } else {
                    config(str);
                }
            } else {
                // 关闭键盘
                InputMethodManager imm = (InputMethodManager) core.main
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtNotice.getWindowToken(), 0);

                core.main.finish();
            }
        }
    }
}
