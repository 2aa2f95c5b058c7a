/*
 * A WebQuickView that, once loaded, applies an AdjustResize bound to the host activity with
 * fitClipboard(true).
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elleno.onetalk.util.AdjustResize;
import com.elleno.view.WebQuickView;

@SuppressWarnings("unused")
public class AuxiAdjustView extends WebQuickView {

    public AuxiAdjustView(Context context) {
        super(context);
    }

    public AuxiAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiAdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLoaded() {
        // Applied before super.onLoaded so the adjustment is in place when the base load handling
        // runs.
        AdjustResize adjustResize = new AdjustResize(this.main);
        adjustResize.fitClipboard(true);
        super.onLoaded();
    }

}
