/*
 * A ScrollView that forwards each scroll-position change to one optional listener after the base
 * class has handled it; setEvent replaces the listener, and null stops forwarding.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 把滚动变化转给 OnScrollEvent 的 ScrollView。
 */
public class EasyScrollView extends ScrollView {
    private OnScrollEvent event;

    public EasyScrollView(Context context) {
        super(context);
    }

    public EasyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EasyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEvent(OnScrollEvent event) {
        this.event = event;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The callback runs after super, so the listener sees the view already scrolled to the new
        // position.
        if (event != null) event.onScrollChanged(l, t, oldl, oldt);
    }
}
