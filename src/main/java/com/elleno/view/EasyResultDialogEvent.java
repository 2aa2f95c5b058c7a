/*
 * One instance serves as both the click listener and the cancel listener of a web page dialog, so
 * every way of closing the dialog settles its JsResult exactly once.
 */
package com.elleno.view;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

/**
 * 网页 alert/confirm/prompt 对话框的结果：确定按钮确认（prompt 带输入框的文字），其余按钮和取消都取消。
 */
public class EasyResultDialogEvent implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private JsResult result;
    private EditText input;

    public EasyResultDialogEvent(JsResult result, EditText input) {
        this.result = result;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // If there is no input field, or the result is not a prompt, a positive click calls
            // plain confirm and passes no text.
            if (input != null && result instanceof JsPromptResult) {
                ((JsPromptResult) result).confirm(input.getText().toString());
            } else {
                result.confirm();
            }
        } else {
            result.cancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
