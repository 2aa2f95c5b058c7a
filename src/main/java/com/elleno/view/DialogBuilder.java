/*
 * Declares the builder contract the dialog helper depends on: AlertDialog-style setters that
 * return the builder for chaining, plus create, show and getDialog to produce and reach the
 * dialog. DialogAuxi calls create when it must adjust the window first, and show otherwise.
 */
package com.elleno.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public interface DialogBuilder {
    Context getContext();
    Dialog create();
    Dialog show();
    Dialog show(DialogInterface.OnShowListener listener);
    /**
     * Used from the editor-action listener to reach and dismiss the dialog already on screen.
     */
    Dialog getDialog();

    DialogBuilder setTitle(int titleId);
    DialogBuilder setTitle(CharSequence title);
    DialogBuilder setMessage(int messageId);
    DialogBuilder setMessage(CharSequence message);
    DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener);
    DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener);
    DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener);
    DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener);
    DialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener);
    DialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener);
    DialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener);
    DialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener);
    DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener);
    DialogBuilder setView(View view);
    /**
     * DialogAuxi passes pixel values here, already converted from dp.
     */
    DialogBuilder setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom);
    DialogBuilder setView(int layoutResId);
    DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener);
    DialogBuilder setCancelable(boolean cancelable);
    DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener);
    DialogBuilder setIcon(int iconId);
    DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener);
}
