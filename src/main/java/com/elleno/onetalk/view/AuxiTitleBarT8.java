/*
 * Builds a search title bar with a cancel button, a clear button and an edit field. It posts
 * search text under the "entry" name, either as a script call or as a front-view message. The
 * clear button shows only while the field holds text, and the watcher posts an empty search when
 * the field becomes empty. onMessage lets other views fill the field and then either search at
 * once or open the keyboard on it.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

/** 标题栏8。取消按钮, text=提示+换行+默认文本 */
public class AuxiTitleBarT8 implements AuxiPort, AuxiPost, View.OnClickListener,
        TextView.OnEditorActionListener, TextWatcher {
    private AuxiModal modal;
    private View clear;
    private String entry;
    private EditText edit;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        this.entry = data.optString("entry");

        AuxiLayout view = (AuxiLayout)modal.getScaledLayout(R.layout.title_bar_t8);
        view.setAgency(this);
        view.findViewById(R.id.search_cancel).setOnClickListener(this);
        clear = view.findViewById(R.id.search_clear);
        clear.setOnClickListener(this);

        edit = (EditText)view.findViewById(R.id.search_edit);
        edit.setHintTextColor(modal.getMain().getResColor(R.color.title_edit_hint));
        String text = data.optString("text");
        if (text != null) {
            // The text is split at the last newline into hint and initial text. This runs before
            // the watcher is attached, so initial text neither shows the clear button nor posts.
            int dot = text.lastIndexOf('\n');
            if (dot != -1) {
                edit.setText(text.substring(dot+1));
                text = text.substring(0, dot);
            }
            edit.setHint(text);
        }
        edit.setOnEditorActionListener(this);
        edit.addTextChangedListener(this);

        if (MainRootRender.setTitleColor(modal.getMain(), view))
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

    private void post(String text) {
        WebCoreView core = modal.getCore();
        if (core != null) {
            // 转义后作为 JS 字符串参数
            String arg = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
            core.evalJavascript(String.format("%s('%s')", entry, arg));
        } else {
            modal.getBase().postToFront(text, entry);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed for either button before anything else happens.
        InputMethodManager imm = (InputMethodManager) modal.getMain()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        if (v == clear) {
            edit.setText(null);
            clear.setVisibility(View.INVISIBLE);
            post("");
        } else {
            modal.postOrBack(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        hideSoftInput();
        if (entry != null) {
            // The text is posted untrimmed, so an empty field or plain spaces are searched as they
            // are.
            String text = edit.getText().toString();
            post(text);
        }
        return true;
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // With target "search", the message text is searched at once and the keyboard stays
        // closed. Otherwise the caret moves to the end and the field takes focus with a forced
        // keyboard. Empty data only focuses the field and opens the keyboard.
        if (LangUtil.hasLength(data)) {
            edit.setText(data);
            if ("search".equals(target)) {
                post(data); return;
            } else {
                edit.setSelection(edit.length());
            }
        }
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager)modal.getMain()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Visibility changes only when the state flips, so the empty search is posted only when
        // the field goes from text to empty while the clear button is showing.
        if (s.length() > 0) {
            if (clear.getVisibility() == View.INVISIBLE)
                clear.setVisibility(View.VISIBLE);
        } else if (clear.getVisibility() != View.INVISIBLE) {
            clear.setVisibility(View.INVISIBLE);
            post("");
        }
    }
}
