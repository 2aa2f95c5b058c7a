/*
 * Decides whether a long press on the WebScaledView is consumed, driven by bits in its shared
 * longClickFlag. One-shot bits are checked first and each clears itself when used; after them the
 * editor bits apply while editorOpenFlag is set, otherwise the normal bits.
 */
package com.elleno.view;

import android.view.View;

public class EasyWebLongClick implements View.OnLongClickListener {

    private WebScaledView core;

    public final static int FLAG_NORMAL_LOCK = 0x0001;
    public final static int FLAG_NORMAL_PASS = 0x0002;
    public final static int FLAG_EDITOR_LOCK = 0x0004;
    public final static int FLAG_EDITOR_PASS = 0x0008;
    public final static int FLAG_ONCE_LOCK = 0x0010;
    public final static int FLAG_ONCE_NOT_LOCK = 0x0020;
    public final static int FLAG_ONCE_PASS = 0x0040;

    public EasyWebLongClick(WebScaledView core) {
        this.core = core;
    }

    @Override
    public boolean onLongClick(View v) {
        // True consumes the long press; false leaves it to the view's default handling.
        boolean flag = true;
        if ((core.longClickFlag & FLAG_ONCE_LOCK) > 0) {
            core.longClickFlag &= ~FLAG_ONCE_LOCK;
        } else if ((core.longClickFlag & FLAG_ONCE_NOT_LOCK) > 0) {
            flag = false;
            core.longClickFlag &= ~FLAG_ONCE_NOT_LOCK;
        } else if ((core.longClickFlag & FLAG_ONCE_PASS) > 0) {
            core.longClickFlag &= ~FLAG_ONCE_PASS;
            // Bits above the low byte carry the argument: flag 0x0340 becomes 0x0300, calls
            // onUserLongClick(3), then is masked to 0.
            core.onUserLongClick(core.longClickFlag >>> 8);
            core.longClickFlag &= 0xff;
        } else if (core.editorOpenFlag) {
            if ((core.longClickFlag & FLAG_EDITOR_LOCK) > 0) {
            } else if ((core.longClickFlag & FLAG_EDITOR_PASS) > 0) {
                core.onUserLongClick(0);
            } else
                flag = false;
        } else if ((core.longClickFlag & FLAG_NORMAL_LOCK) > 0) {
        } else if ((core.longClickFlag & FLAG_NORMAL_PASS) > 0) {
            core.onUserLongClick(0);
        } else
            flag = false;
        return flag;
    }

}
