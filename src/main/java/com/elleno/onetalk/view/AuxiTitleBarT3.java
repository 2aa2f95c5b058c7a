/*
 * Builds a search title bar with two image buttons and an edit field, and forwards the typed text
 * either to a script function or to the front view, under the name given by the "entry" option.
 * Typing runs quick searches and the keyboard action runs a full search. Emptying the field after
 * a search posts an empty quick search. The isUpdate and isCancel flags are shared by the edit
 * helpers and the text watcher, and they keep changes made in code from starting searches again.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreView;

/** 标题栏3。返回按钮+搜索框+右侧按钮, text=提示+换行+默认文本 */
public class AuxiTitleBarT3 implements AuxiPort, View.OnClickListener,
        TextView.OnEditorActionListener, TextWatcher {
    /**
     * These kind codes are the last argument of each post: SEARCH_ALL comes from the keyboard
     * action, and SEARCH_QUICK from typing and clearing.
     */
    public static final int SEARCH_ALL  = 1;
    public static final int SEARCH_QUICK= 2;
    private AuxiModal modal;
    private String entry;
    private EditText edit;
    /**
     * isUpdate makes the watcher skip the next change made by updateText. isCancel is set once a
     * search has been posted, so only after that does emptying the field post a reset.
     */
    private boolean isUpdate, isCancel;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        entry = data.optString("entry");
        View view = modal.getScaledLayout(R.layout.title_bar_t3);
        view.findViewById(R.id.title_bar_t3_btn1).setOnClickListener(this);
        ImageView btn = (ImageView)view.findViewById(R.id.title_bar_t3_btn2);
        btn.setOnClickListener(this);
        String text = data.optString("button");
        if (text != null) {
            Context cxt = modal.getMain();
            int res = AppUtil.getResource(cxt, "drawable."+text);
            if (res > 0) btn.setImageResource(res);
        }

        edit = (EditText)view.findViewById(R.id.title_bar_t3_edit);
        edit.setHintTextColor(modal.getMain().getResColor(R.color.title_edit_hint));
        text = data.optString("text");
        if (text != null) {
            // Text after the last newline becomes the initial text and the rest becomes the hint,
            // so "Find\nabc" gives hint "Find" and text "abc". This runs before the watcher is
            // attached, so it starts no search.
            int dot = text.lastIndexOf('\n');
            if (dot != -1) {
                edit.setText(text.substring(dot+1));
                text = text.substring(0, dot);
            }
            edit.setHint(text);
        }
        edit.setOnEditorActionListener(this);
        edit.addTextChangedListener(this);

        FrameLayout root = (FrameLayout)view;
        // When setTitleColor returns true, the field is switched to the light editor style.
        if (MainRootRender.setTitleColor(modal.getMain(), root))
            MainRootRender.setEditorLight(edit);
        return view;
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) modal.getMain()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        View view = modal.getBase().getFrontPort();
        if (view != null) view.requestFocus();
    }

    private void search(int kind) {
        if (entry == null) return;
        String text = edit.getText().toString().trim();
        // Blank or whitespace-only input posts nothing and leaves isCancel as it was.
        if (LangUtil.hasLength(text)) {
            isCancel = true;
            post(text, kind);
        }
    }

    private void cancel() {
        // isCancel is cleared first so that only one reset is posted per search; updateText makes
        // the watcher ignore the clearing itself.
        isCancel = false;
        updateText(null);
        post("", AuxiTitleBarT3.SEARCH_QUICK);
    }

    private void updateText(String text) {
        isUpdate = true;
        edit.setText(text);
    }

    private void post(String text, int kind) {
        WebCoreView core = modal.getCore();
        if (core != null) {
            // 转义后作为 JS 字符串参数
            String arg = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
            core.evalJavascript(String.format("%s('%s',%d)", entry, arg, kind));
        } else {
            // Without a script core, the text goes to the front view under entry plus kind, for
            // example "find.2".
            modal.getBase().postToFront(text, entry + "." + kind);
        }
    }

    @Override
    public void onClick(View v) {
        WebCoreView core = modal.getCore();
        if (core != null) {
            // A tagged view calls the entry with no arguments. An untagged view goes back, either
            // through the core's back action or by finishing the activity.
            if (v.getTag() != null) {
                if (entry != null)
                    core.evalJavascript(entry + "()");
            } else {
                core.runAjwxObj("back", (JsonModal) null, null);
            }
        } else if (v.getTag() != null) {
            if (entry != null)
                modal.getBase().postToFront(null, entry);
        } else {
            modal.getMain().finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        hideSoftInput();
        search(AuxiTitleBarT3.SEARCH_ALL);
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // One change caused by updateText is skipped, and the flag is reset.
        if (isUpdate) { isUpdate = false; return; }
        int len = s.length();
        if (len == 0) {
            if (isCancel) cancel();
        } else if (len == 1) {
            // 单个字符只在非拉丁字符时快速搜索
            char chr = s.charAt(0);
            // For example, one CJK character searches at once, while a single "a" waits for a
            // second character.
            if (chr > 255) search(AuxiTitleBarT3.SEARCH_QUICK);
        } else {
            search(AuxiTitleBarT3.SEARCH_QUICK);
        }
    }
}
