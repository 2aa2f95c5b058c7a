/*
 * Builds on SPPopup.build with a new ProgressBar as the extra view. create makes the box and
 * leaves showing it to the caller through mDialog, while popup creates and shows a box in one
 * step. onClosePopup adds nothing when the box closes.
 */
package com.garvira.comm.view;

import android.content.Context;
import android.widget.ProgressBar;

/** A waiting box: a spinner with a message that can change while it shows. */
public class SPPopupWaiting extends SPPopup {

    protected SPPopupWaiting(SPPopupClosedListener listener) {
        super(listener);
    }

    /** Builds the box without showing it. */
    public static SPPopupWaiting create(Context context, CharSequence title, SPPopupClosedListener listener,
                                        CharSequence okMsg, CharSequence cancelMsg, CharSequence neutralMsg) {
        SPPopupWaiting waiting = new SPPopupWaiting(listener);
        // A message is set at once so that later setMessage calls have a text view to show in.
        waiting.build(context, title, "请稍候…", new ProgressBar(context), okMsg, cancelMsg, neutralMsg);
        // Returned without being shown; the caller calls mDialog.show() when the waiting starts.
        return waiting;
    }

    /** Builds and shows the box; cancelMsg, when given, is the one button. */
    public static SPPopupWaiting popup(Context context, CharSequence title, SPPopupClosedListener listener, CharSequence cancelMsg) {
        // Only the cancel label is passed on; the OK and neutral labels are null.
        SPPopupWaiting waiting = create(context, title, listener, null, cancelMsg, null);
        waiting.mDialog.show();
        return waiting;
    }

    @Override
    protected void onClosePopup(int which) {
    }
}
