/*
 * Wraps the input connection of a WebScaledView so a soft-keyboard delete removes a whole
 * surrogate pair at once, and so pressing the editor action key hides the keyboard and may notify
 * the view. It reads and writes the view's editorOpenFlag and imeAction fields and calls back into
 * its onEditorAction.
 */
package com.elleno.view;

import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import com.elleno.util.TaskDispatcher;

/**
 * 输入配置
 *
 * ***ANDROID键盘安全删除大于65535字符的方法***
 * */
public class EasyInputConnection extends InputConnectionWrapper {

    private WebScaledView core;
    /**
     * Tracks the currently wrapped connection so sendKeyEvent can reach its Editable; setTarget
     * keeps it in step.
     */
    private InputConnection input;

    /**
     * 构造函数
     *
     * @param core * ( 核心组件 )
     * @param target 被包装的输入连接
     * */
    public EasyInputConnection(WebScaledView core, InputConnection target) {
        // Passing true makes the wrapper mutable, which allows setTarget to replace the connection
        // later.
        super(target, true);
        this.core = core;
        this.input = target;
    }

    @Override
    public void setTarget(InputConnection target) {
        super.setTarget(target);
        // input follows the wrapped connection when it is swapped.
        this.input = target;
    }

    public boolean sendKeyEvent(KeyEvent event){
        // Only the key release of a delete is intercepted; other keys, presses, and connections
        // that are not BaseInputConnection go straight to the wrapped connection.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (this.input instanceof BaseInputConnection) {
                    BaseInputConnection bi = (BaseInputConnection) this.input;
                    Editable ed = bi.getEditable();
                    // At least two characters must exist before a pair can be removed.
                    int ble = ed.length();
                    if (ble > 1) { // 光标前为代理对低位时，一次删除整个代理对
                        CharSequence cs = bi.getTextBeforeCursor(1, 0);
                        if (cs.length() > 0) {
                            char lc = cs.charAt(0);
                            // A character above U+FFFF, such as many emoji, is stored as a high
                            // and a low surrogate; a low surrogate just before the cursor means
                            // deleting two chars removes the whole character instead of leaving
                            // half a pair.
                            if (Character.isLowSurrogate(lc)) {
                                bi.deleteSurroundingText(2, 0);
                                // Returning true consumes the event, so the normal one-char delete
                                // is not also applied.
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return super.sendKeyEvent(event);
    }

    // 编辑器提交后执行
    public boolean performEditorAction(int editorAction) {
        // Any editor action closes the editor state and hides the keyboard, even IME_NULL.
        core.editorOpenFlag = false;
        InputMethodManager imm = (InputMethodManager) core.getBaseContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(core.getWindowToken(), 0);
        if (editorAction != EditorInfo.IME_NULL) {
            // Bits 4 to 7 of core.imeAction hold the action to react to; for example imeAction
            // 0x60 gives (0x60 & 0xf0) >>> 4 = 6, EditorInfo.IME_ACTION_DONE.
            int action = (core.imeAction & 0xf0) >>> 4;
            if (editorAction == action) {
                // Only a matching action reaches core.onEditorAction, and it is dispatched through
                // TaskDispatcher.postIfNot rather than run inside the IME callback.
                TaskDispatcher.postIfNot(new Runnable() {
                    @Override
                    public void run() {
                        core.onEditorAction();
                    }
                });
            }
        }
        // Always reports the action as handled.
        return true;
    }

}
