/*
 * Shows a captcha dialog and blocks the calling thread until it is answered. forbid waits up to 30
 * minutes on a CountDownLatch and returns "id\nanswer", just the answer, or null. The same
 * instance runs twice. Off the main looper it fetches a new captcha and reposts itself; on the
 * main looper it decodes the image and either builds the dialog or swaps the picture. Tapping the
 * image fetches again, and either button releases the latch and frees the views and bitmap.
 */
package com.elleno.onetalk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class CaptchaTask implements Runnable,
        DialogInterface.OnClickListener, View.OnClickListener {
    private CoreActivity main;
    /**
     * Image bytes, either passed in or replaced by each successful update.
     */
    private byte[] data;
    /**
     * Captcha id from the server; it stays null if forbid was given bytes and no refresh
     * succeeded.
     */
    private String id;
    private Bitmap bitmap;
    /**
     * Children in order: prompt text at 0, image at 1, input field at 2. The refresh path and the
     * OK handler find them by these indexes.
     */
    private LinearLayout linear;
    private CountDownLatch latch;
    private String result;

    public CaptchaTask(CoreActivity ctx, byte[] array, CountDownLatch obj) {
        this.main = ctx;
        this.data = array;
        this.latch = obj;
    }

    public String getId() {
        return id;
    }

    public String getResult() {
        return result;
    }

    // 必须在子线程执行
    private boolean update() {
        JsonModal json = main.getMainHttp().reqModal("captcha", null, null);
        // A reply without an id, or with data that fails Base64 decoding, leaves id and data as
        // they were and returns false.
        if (json != null && json.exist("id")) {
            try {
                data = Base64.decode(json.optString("data"), Base64.DEFAULT);
                id = json.optString("id");
                return true;
            } catch (Exception e) {
                main.log.d("captcha error", e);
            }
        }
        return false;
    }

    @Override // 可能在子线程执行
    public void run() {
        // On a worker thread: fetch, then repost to the main looper. The redraw uses whatever data
        // holds, even if the fetch failed.
        if (!TaskDispatcher.isMainLooper()) {
            update();
            TaskDispatcher.post(this);
            return;
        }
        // must in MainLooper
        Bitmap oldBmp = bitmap;
        // If the bytes are missing or cannot be decoded, a blank 130x48 ALPHA_8 bitmap is used so
        // the image view still has a size.
        bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(130, 48, Bitmap.Config.ALPHA_8);
        }
        // Refresh path: the new bitmap is shown before the old one is recycled.
        if (linear != null) {
            ImageView view2 = (ImageView) linear.getChildAt(1);
            view2.setImageBitmap(bitmap);
            if (oldBmp != null)
                oldBmp.recycle();
        } else {
            final Context context = AssistUtil.newCompactTheme(main);
            linear = new LinearLayout(context);
            linear.setOrientation(LinearLayout.VERTICAL);
            int margin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
            TextView text = new TextView(context);
            text.setText("您访问过于频繁，请输入图像验证码！");
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    main.getResDimension(R.dimen.page_content_text_size_big));
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = margin;
            params.leftMargin = margin;
            params.topMargin = margin;
            linear.addView(text, params);
            final ImageView view2 = new ImageView(context);
            view2.setImageBitmap(bitmap);
            view2.setOnClickListener(this);
            // The image is sized as bitmap pixels times DEVICE_DENSITY; for example, 130x48 at
            // density 2 gives 260x96.
            params = new LinearLayout.LayoutParams(
                    (int) (bitmap.getWidth() * CoreActivity.DEVICE_DENSITY),
                    (int) (bitmap.getHeight() * CoreActivity.DEVICE_DENSITY));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.rightMargin = margin;
            params.leftMargin = margin;
            params.topMargin = margin;
            linear.addView(view2, params);
            final EditText edit = new EditText(context);
            edit.setHint("图像验证码");
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            edit.setInputType(InputType.TYPE_TEXT_VARIATION_URI |
                    InputType.TYPE_CLASS_TEXT);
            edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = margin;
            params.leftMargin = margin;
            params.topMargin = margin;
            linear.addView(edit, params);
            // The dialog cannot be cancelled, so it only closes through OK or Cancel, and both
            // release the latch.
            AlertDialog.Builder builder = AssistUtil.newCompactBuilder(context)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setCancelable(false)
                    .setView(linear);
            edit.setFocusable(true);
            edit.setFocusableInTouchMode(true);
            edit.requestFocus();
            Dialog dialog = builder.create();
            Window window = dialog.getWindow();
            // These flags are cleared and the soft input state is set to visible so the keyboard
            // can appear for the field; onShow also asks for it explicitly.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            DialogInterface.OnShowListener l =
                    new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            InputMethodManager imm = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    };
            dialog.setOnShowListener(l);
            dialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK with non-empty text sets a result, URL-encoded; Cancel or empty text leaves it
        // null.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            EditText text = (EditText) linear.getChildAt(2);
            String val = text.getText().toString();
            if (val.length() > 0) {
                result = NetA2Mapper.encodeUrl(val);
            }
        }
        // The latch is released before destroy. destroy does not clear id or result, so forbid can
        // still read them.
        latch.countDown();
        destroy();
    }

    @Override
    public void onClick(View v) {
        // Starts this task through TaskDispatcher.start so that run fetches a new captcha when it
        // runs off the main looper.
        TaskDispatcher.start(this);
    }

    private void destroy() {
        if (linear != null) {
            linear.removeAllViews();
            linear = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        data = null;
    }

    public static String forbid(byte[] data) {
        CoreActivity ctx = CoreActivity.getActivity(-1);
        // Returns null at once when there is no top activity or it is finishing.
        if (ctx == null || ctx.isFinishing())
            return null;
        CountDownLatch latch = new CountDownLatch(1);
        CaptchaTask task = new CaptchaTask(ctx, data, latch);
        // Without bytes the task is started so that it fetches first; with bytes it is posted
        // straight to the main looper to show them.
        if (data == null) {
            TaskDispatcher.start(task);
        } else {
            TaskDispatcher.post(task);
        }
        try {
            // Waits at most 1,800,000 ms; on timeout or interruption it goes on with whatever id
            // and result hold, usually null.
            latch.await(30 * 60 * 1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            ctx.log.d("captcha error", e);
        }
        String id = task.getId();
        String rs = task.getResult();
        // The id and answer are joined with a newline only when both exist; otherwise the answer
        // alone, possibly null, is returned.
        if (id != null && rs != null)
            return id + "\n" + rs;
        else
            return rs;
    }
}
