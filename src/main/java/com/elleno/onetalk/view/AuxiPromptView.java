/*
 * Modal text-input panel. onLoad fills the title and text from data, onSizeChanged focuses the
 * field and opens the keyboard after the first layout, and a tap on either button hides the
 * keyboard and posts a result to entry. The tapped view's tag decides the result: a tagged view
 * posts the text, and an untagged one posts null. When the caller is a web page, the text is
 * quoted as a script string literal.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

/**
 * 输入面板
 * data:
 *   { entry:"." , title:"", content:"", selected: true }
 * entry:
 *   为空时点击按钮不回传结果
 */
public class AuxiPromptView implements AuxiPort, CoreFree, OnSizeEvent, View.OnTouchListener, View.OnClickListener {

    private CoreModal core;
    private EditText edit;
    private String entry;
    /**
     * End of the initial selection: the index of the last '.' in the content when "selected" is
     * true, otherwise 0.
     */
    private int selected;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = new CoreModal(handle);
        entry = data.optString("entry");

        View view = core.getScaledLayout(R.layout.auxi_prompt_page);
        if (view instanceof AuxiLayout) {
            ((AuxiLayout)view).setAgency(this);
            // The shadow tint set here is reset to 0 in destroy.
            core.getBase().setTintShadow(core.getMain().getResColor(R.color.alert_shadow));
        }

        String text = data.optString("title");
        if (text != null) {
            ((TextView)view.findViewById(R.id.alert_text)).setText(text);
        }

        edit = (EditText)view.findViewById(R.id.alert_prompt);
        text = data.optString("content");
        if (text != null) {
            edit.setText(text);
            if (data.optBoolean("selected")) {
                // For "photo.jpg" this is 5, so the name without its extension is selected. With
                // no dot it is -1, and the caret goes to the end instead.
                selected = text.lastIndexOf('.');
            }
        }

        view.setOnTouchListener(this);

        TextView tvc = (TextView)view.findViewById(R.id.alert_cancel);
        tvc.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvc, new ButtonColor());

        TextView tvo = (TextView)view.findViewById(R.id.alert_ok);
        tvo.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvo, new ButtonColor());

        return view;
    }
    /**
     * Consumes every touch on the panel so taps do not fall through to the page beneath.
     */
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) core.getMain().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        // Focus moves to the front view so the field no longer holds it once the panel answers.
        core.getFront().requestFocus();
        if (this.entry != null) {
            String data = null;
            if (view.getTag() != null) {
                data = edit.getText().toString();
                if (core.fromWeb()) {
                    data = quoteScript(data); // 网页端以字符串参数接收
                }
            }
            core.post(data,this.entry);
        }
    }
    private static String quoteScript(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('\'').toString();
    }
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Zero old dimensions mark the first layout, when the field is on screen. Later resizes,
        // such as the keyboard opening, leave the selection alone.
        if (oldw == 0 && oldh == 0) { // 刚加载完成
            int len = edit.length();
            if (len > 0) {
                // A selected value of 0 or -1 puts the caret at the end of the text.
                if (selected > 0) {
                    edit.setSelection(0, selected);
                }else{
                    edit.setSelection(len);
                }
            }
            edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) core.getMain().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
        }
    }
    public void destroy() {
        core.getBase().setTintShadow(0);
    }
}
