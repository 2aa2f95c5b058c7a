/*
 * Static helpers that switch a text field's focus and editing flags and set an activity window's
 * keyboard mode.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.TextView;

/** View helpers of the SDK's screens. */
public final class SPViewUtil {

    /** Makes a text field read-only (no focus, no editing) or editable again. */
    public static void setTextReadonly(TextView view, boolean readonly) {
        view.setFocusable(!readonly);
        view.setFocusableInTouchMode(!readonly);
        view.setCursorVisible(!readonly);
        // Turning off long-click also keeps the text selection menu away; code can still set the
        // text.
        view.setLongClickable(!readonly);
    }

    /** Keeps the soft keyboard from popping up when the screen opens with the field focused. */
    public static void disableAutoKB(Activity activity, TextView view) {
        // Acts on the whole window, so the keyboard stays hidden when the screen opens, for every
        // field and not only the given view.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
