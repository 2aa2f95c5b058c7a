/*
 * Shows short messages and dialogs over the activity returned by CoreActivity.getActivity(-1).
 * Every entry point first looks up that activity on the calling thread; when there is none, it
 * logs and drops the request. The view work itself is handed to TaskDispatcher.post. A single
 * static Toast is shared, so a new message replaces the one already showing.
 */
package com.elleno.social;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.DialogReflex;

/**
 * 全局提示：Toast 和提示对话框，显示在当前最前面的页面上，可在任意线程调用。
 */
public class CommonUtil {
    private static final Logger log = new Logger(CommonUtil.class);
    /**
     * Touched only inside posted runnables. It holds the last shown toast so that toast and
     * cancelToast can cancel it.
     */
    private static Toast toast;

    public static void toast(String text) {
        toast(text, Toast.LENGTH_SHORT, 0);
    }

    public static void toast(int resId) {
        // The string is resolved against the top activity before delegating, so nothing is shown
        // when no activity exists.
        Context ctx = CoreActivity.getActivity(-1);
        if (ctx == null) {
            log.d("toast without activity: " + resId);
            return;
        }
        toast(ctx.getString(resId));
    }

    /**
     * gravity 为 0 时使用系统默认位置。
     */
    public static void toast(final String text, final int duration, final int gravity) {
        final Context ctx = CoreActivity.getActivity(-1);
        if (ctx == null) {
            log.d("toast without activity: " + text);
            return;
        }
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling before replacing keeps at most one toast from this class at a time.
                // The new toast is built with the application context rather than the activity.
                if (toast != null) toast.cancel();
                toast = Toast.makeText(ctx.getApplicationContext(), text, duration);
                if (gravity != 0) toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }

    public static void cancelToast() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
            }
        });
    }

    public static void alert(String title, String message) {
        // A null listener means only the OK button appears.
        alert(title, message, null);
    }

    /**
     * 确定/取消对话框，listener 收到按钮的点击（可为 null）。
     */
    public static void alert(String title, String message, DialogInterface.OnClickListener listener) {
        Context ctx = CoreActivity.getActivity(-1);
        if (ctx == null) {
            log.d("alert without activity: " + message);
            return;
        }
        alert(ctx, title, message, null, listener);
    }

    /**
     * button 为确定按钮的文字（null 时用系统的“确定”），有 listener 时另加取消按钮。
     */
    public static void alert(final Context context, final String title, final String message,
                             final String button, final DialogInterface.OnClickListener listener) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // This overload does not check context for null; unlike the shorter overloads, it
                // does not look up the top activity.
                DialogReflex dr = DialogReflex.build(context);
                if (title != null) dr.setTitle(title);
                dr.setMessage(message);
                if (button != null) dr.setPositiveButton(button, listener);
                else dr.setPositiveButton(android.R.string.ok, listener);
                // The same listener receives clicks from both buttons and tells them apart by the
                // which argument, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
                if (listener != null) dr.setNegativeButton(android.R.string.cancel, listener);
                dr.show();
            }
        });
    }

    /**
     * 超过 max 个字符时截断并加省略号。
     */
    public static String ellipsize(String text, int max) {
        // Example: "abcdef" with max 3 gives "abc…", which is four characters. max must not be
        // negative, because substring would then throw.
        if (text == null || text.length() <= max) return text;
        return text.substring(0, max) + "…";
    }
}
