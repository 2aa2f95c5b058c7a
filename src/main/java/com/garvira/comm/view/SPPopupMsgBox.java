/*
 * The static factories construct a box, build it through SPPopup.build without an extra view, and
 * show its dialog at once; onClosePopup adds nothing when the box closes.
 */
package com.garvira.comm.view;

import android.content.Context;

/** A message box: title, message and up to three buttons. */
public class SPPopupMsgBox extends SPPopup {

    protected SPPopupMsgBox(SPPopupClosedListener listener) {
        super(listener);
    }

    /** Shows the message with one OK button. */
    public static SPPopupMsgBox popup(Context context, CharSequence title, CharSequence message) {
        // No listener and only the "确定" button; the cancel and neutral labels are null.
        return msgbox(context, title, message, null, "确定", null, null);
    }

    public static SPPopupMsgBox msgbox(Context context, CharSequence title, CharSequence message,
                                       SPPopupClosedListener listener, CharSequence okMsg, CharSequence cancelMsg, CharSequence neutralMsg) {
        SPPopupMsgBox box = new SPPopupMsgBox(listener);
        // The box is shown right after building and is returned already showing.
        box.build(context, title, message, null, okMsg, cancelMsg, neutralMsg);
        box.mDialog.show();
        return box;
    }

    @Override
    protected void onClosePopup(int which) {
    }
}
