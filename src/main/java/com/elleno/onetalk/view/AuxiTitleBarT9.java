/*
 * Drives a search title bar: it inflates the bar, splits the launch text into a hint and a preset
 * value, and sends queries to the receiver named by entry. Typing reaches search(2) through
 * afterTextChanged, and the keyboard action calls search(1). post delivers either one as a
 * JavaScript call on the web core or, when there is none, through postToFront. isCancel records
 * that a query was sent, so clearing the field later posts one empty query. isUpdate lets the next
 * afterTextChanged skip text set by updateText.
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

public class AuxiTitleBarT9 implements AuxiPort, AuxiPost,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    private AuxiModal modal;
    private EditText edit;
    private String entry;
    private boolean isCancel;
    private boolean isUpdate;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        entry = data.optString("entry");

        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t8);
        view.setAgency(this);

        View lc = view.findViewById(R.id.search_cancel);
        lc.setOnClickListener(this);

        edit = (EditText) view.findViewById(R.id.search_edit);
        edit.setHintTextColor(modal.getMain().getResColor(R.color.title_edit_hint));

        String text = data.optString("text");
        if (text != null) {
            // The part after the last line break becomes the field's text and the rest becomes the
            // hint: "Find\nabc" gives text "abc" and hint "Find". With no break, the whole string
            // is the hint.
            int dot = text.lastIndexOf('\n');
            if (dot != -1) {
                edit.setText(text.substring(dot + 1));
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
        InputMethodManager imm;
        imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

        View view = modal.getBase().getFrontPort();
        if (view != null)
            view.requestFocus();
    }

    private void search(int type) {
        if (entry == null) return;
        String text = edit.getText().toString().trim();
        if (LangUtil.hasLength(text)) {
            isCancel = true;
            post(text, type);
        }
    }

    private void cancel() {
        isCancel = false;
        // Goes through updateText so the resulting afterTextChanged is skipped instead of being
        // handled as typing.
        updateText(null);
        post("", 2);
    }

    private void updateText(String text) {
        isUpdate = true;
        edit.setText(text);
    }

    private void post(String text, int type) {
        WebCoreView core = modal.getCore();
        if (core != null) {
            // escape the text so it stays inside the single-quoted JS string literal
            String quoted = text.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // With entry "find", text "ab" and type 1, the script is find('ab',1). Without a web
            // core, the same query goes to postToFront with the target "find.1".
            String script = String.format("%s('%s',%d)", entry, quoted, type);
            core.evalJavascript(script);
        } else {
            modal.getBase().postToFront(text, entry + "." + type);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the cancel view uses this listener. A click hides the keyboard, then runs "back" in
        // the web core, or closes the activity when there is no core.
        hideSoftInput();
        WebCoreView core = modal.getCore();
        if (core != null) {
            core.runAjwxObj("back", (JsonModal) null, null);
        } else {
            modal.getMain().finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        hideSoftInput();
        search(1);
        return true;
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (LangUtil.hasLength(data)) {
            // This setText is not wrapped in updateText, so afterTextChanged sees it like typed
            // input.
            edit.setText(data);
            // A "search" target posts the text as a submitted query and skips focusing the field
            // and opening the keyboard.
            if ("search".equals(target)) {
                post(data, 1);
                return;
            } else {
                edit.setSelection(edit.length());
            }
        }
        edit.requestFocus();
        InputMethodManager imm;
        imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Consumes the flag set by updateText so that text set in code is not treated as typing.
        if (isUpdate) {
            isUpdate = false;
            return;
        }
        int len = s.length();
        // Clearing the field posts an empty query only after a query was sent, and cancel then
        // resets isCancel.
        if (len == 0) {
            if (isCancel) cancel();
        } else if (len == 1) {
            // A single character searches only when its code is above 255, so one character such
            // as 中 searches at once while a lone "a" waits for a second letter.
            if (s.charAt(0) > 255)
                search(2);
        } else {
            search(2);
        }
    }
}
