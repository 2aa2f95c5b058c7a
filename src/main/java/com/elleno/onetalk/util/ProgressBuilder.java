/*
 * Shows and hides a progress dialog by setting the close flag and posting this Runnable, so run
 * does the real work after an optional delay. run builds the dialog on the first show, refreshes
 * its text on later shows, and dismisses it once close is set. A bound task receives one result
 * string: "[1]" on a normal close, "[-1]" when the user cancels the dialog and "[-2]" from
 * cancelTask. The task reference is cleared after each post, so a task is notified at most once.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.TaskDispatcher;

/**
 * 模拟 android 的 ProgressDialog, 可绑定 AjwxTask 接收关闭或取消结果
 */
public class ProgressBuilder implements Runnable, DialogInterface.OnCancelListener {

    private Context context;
    private String text;
    private boolean close;//是否关闭
    private AjwxTask task;//支持 cancel 操作
    private boolean notCancel;//是否禁止 cancel 操作

    private AlertDialog dialog;

    public ProgressBuilder(Context context) {
        this(context, null);
    }
    public ProgressBuilder(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public ProgressBuilder task(AjwxTask task) {
        this.task = task;
        return this;
    }
    public ProgressBuilder cancelTask() {
        if (task != null) {
            task.post("[-2]");
            task = null;
        }
        return this;
    }
    public void setNotCancel(boolean notCancel) {
        this.notCancel = notCancel;
    }

    public ProgressBuilder show() {
        return show(null, 0);
    }
    public ProgressBuilder show(String text) {
        return show(text, 0);
    }
    public ProgressBuilder show(String text, long delay) {
        // A null text keeps the previous text, so show() redisplays the last message.
        if (text != null) this.text = text;
        this.close = false;
        TaskDispatcher.post(this, delay);
        return this;
    }
    public ProgressBuilder hide() {
        return hide(0);
    }
    /**
     * With no dialog yet there is nothing to dismiss, so pending posts of this Runnable are
     * removed instead and a delayed show does not open it later.
     */
    public ProgressBuilder hide(long delay) {
        this.close = true;
        if (dialog != null) {
            TaskDispatcher.post(this, delay);
        } else {
            TaskDispatcher.removeCallbacks(this);
        }
        return this;
    }

    /**
     * A context that is not an Activity counts as finishing when CoreActivity.CORE_LIST is null or
     * empty, so the dialog is then neither shown nor dismissed.
     */
    private boolean isFinishing() {
        if (context instanceof Activity) {
            return ((Activity) context).isFinishing();
        } else {
            return CoreActivity.CORE_LIST == null || CoreActivity.CORE_LIST.isEmpty();
        }
    }
    @Override
    public void run() {
        if (close) {
            if (dialog != null) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
                // Cleared even when dismiss was skipped, so a later show builds a fresh dialog.
                dialog = null;//dismiss 失效的预防措施
                if (task != null) {
                    task.post("[1]");
                    //提高gc回收可能性
                    task = null;
                }
            }
        } else if (dialog == null) {
            Context context = AssistUtil.newCompactTheme(this.context);
            View view = AppUtil.loadTrimLayout(context, R.layout.progress);
            TextView tv = (TextView) view.findViewById(R.id.tv_text);
            tv.setText(text);
            dialog = AssistUtil.newCompactBuilder(context).setView(view).create();
            if (notCancel) dialog.setCancelable(false);
            // The cancel listener is attached only when a task is bound at creation time; a task
            // bound later gets no "[-1]" from this dialog.
            if (task != null) dialog.setOnCancelListener(this);
            if (!isFinishing()) dialog.show();
        } else {
            // Reuses the existing dialog and only reshows it if it was hidden.
            TextView tv = (TextView) dialog.findViewById(R.id.tv_text);
            if (tv != null) tv.setText(text);
            if (!dialog.isShowing() && !isFinishing()) {
                dialog.show();
            }
        }
    }

    public void onCancel(DialogInterface dialog) {
        if (task != null) {
            task.post("[-1]");
            task = null;
        }
    }
}
