/*
 * Base for alert-style popups. Subclasses call build to assemble a non-cancelable AlertDialog
 * whose message and button labels are wrapped in colored HTML, and every button routes through
 * onClick to close. close reports positive, negative or other nonzero results to an optional
 * SPPopupClosedListener, dismisses the dialog if it is still showing, then passes the same value
 * to the subclass's onClosePopup. mDialog is captured whenever the builder creates a dialog.
 * setTitle and setMessage act only once it exists, moving to the main thread when needed.
 */
package com.garvira.comm.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPSystemUtil;

public abstract class SPPopup implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    /**
     * Templates for String.format; each must keep one %s, because String.format ignores extra
     * arguments and a template without it drops the text. The static setters replace them for
     * every later popup.
     */
    private static String ButtonText = "<font color='#13a0d6'>%s</font>";
    private static String MSGText = "<font color='#ff7900'>%s</font>";
    protected AlertDialog mDialog = null;
    protected SPPopupClosedListener mListener = null;

    protected SPPopup(SPPopupClosedListener listener) {
        mListener = listener;
    }

    public static void setMSGText(String colortag) {
        MSGText = colortag;
    }

    public static void setButtonText(String colortag) {
        ButtonText = colortag;
    }

    /**
     * Formats the text into the template and parses the result as HTML. With the button template,
     * "OK" becomes <font color='#13a0d6'>OK</font> and renders colored; any markup characters in
     * the text are interpreted too.
     */
    public static CharSequence tintMessage(CharSequence msg) {
        return Html.fromHtml(String.format(MSGText, msg));
    }

    public static CharSequence tintButtonText(CharSequence msg) {
        return Html.fromHtml(String.format(ButtonText, msg));
    }

    /**
     * API levels below 21 get the Holo light alert theme. Level 21 and above get the Material
     * light alert theme through themeL, so those constants are only reached behind the API check.
     */
    public static int theme() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AlertDialog.THEME_HOLO_LIGHT : themeL();
    }

    public static int themeFS() {
        return (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ?
                android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen
                : themeFSL();
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private static int themeL() {
        return android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private static int themeFSL() {
        return android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
    }

    protected AlertDialog.Builder build(Context context, CharSequence title, CharSequence message, View view,
                                        CharSequence okMsg, CharSequence cancelMsg, CharSequence neutralMsg) {
        // Overriding create captures every dialog this builder makes into mDialog and applies the
        // outside-touch and show-listener settings to each one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme()) {
            @Override
            public AlertDialog create() {
                mDialog = super.create();
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setOnShowListener(SPPopup.this);
                return mDialog;
            }
        };

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        if (!TextUtils.isEmpty(message))
            builder.setMessage(tintMessage(message));
        // With cancelable and outside-touch both off, the back key and taps outside do not close
        // the dialog, so closing goes through its buttons, its list items or a direct call.
        builder.setCancelable(false);

        if (view != null) builder.setView(view);
        // Buttons with empty labels are left out; all three report to this object's onClick.
        if (!TextUtils.isEmpty(okMsg))
            builder.setPositiveButton(tintButtonText(okMsg), this);
        if (!TextUtils.isEmpty(cancelMsg))
            builder.setNegativeButton(tintButtonText(cancelMsg), this);
        if (!TextUtils.isEmpty(neutralMsg))
            builder.setNeutralButton(tintButtonText(neutralMsg), this);

        // Creating here sets mDialog before the caller shows anything. The caller's Builder.show
        // creates again through the override, so mDialog ends up as the displayed dialog.
        builder.create();
        return builder;
    }

    public AlertDialog dialog() {
        return mDialog;
    }

    /**
     * which is the DialogInterface value: -1 positive, -2 negative. 0 reports nothing to the
     * listener. Any other value, including the neutral button and single-choice indices above 0,
     * goes to onDismissNeutral.
     */
    public void close(int which) {
        if (mListener != null) {
            if (which == AlertDialog.BUTTON_POSITIVE)
                mListener.onDismissPositive(mDialog);
            else if (which == AlertDialog.BUTTON_NEGATIVE)
                mListener.onDismissNegative(mDialog);
            else if (which != 0)
                mListener.onDismissNeutral(mDialog);
        }
        // onClick has already dismissed the dialog, so the isShowing check avoids a second
        // dismiss; a direct call to close still dismisses it.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        onClosePopup(which);
    }

    protected abstract void onClosePopup(int which);

    public void onShow(DialogInterface dialog) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        close(which);
    }

    /**
     * Without a dialog this does nothing. Off the main thread it reposts itself with no delay and
     * applies the title there. Returns this for chaining.
     */
    public SPPopup setTitle(final CharSequence title) {
        if (mDialog != null) {
            if (SPSystemUtil.isRunInMainThread()) {
                mDialog.setTitle(title);
            } else {
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(title);
                    }
                }, 0);
            }
        }
        return this;
    }

    public SPPopup setMessage(final CharSequence msg) {
        if (mDialog != null) {
            if (SPSystemUtil.isRunInMainThread()) {
                mDialog.setMessage(tintMessage(msg));
            } else {
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(msg);
                    }
                }, 0);
            }
        }
        return this;
    }
}
