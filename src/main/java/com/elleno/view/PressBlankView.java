/*
 * A View whose only added behaviour is in setBackgroundDrawable, where the drawable passed in is
 * wrapped in a ButtonDrawable before it reaches View. The three constructors simply forward to
 * View.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class PressBlankView extends View {
    public PressBlankView(Context context) {
        super(context);
    }
    public PressBlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PressBlankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override @Deprecated
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(new ButtonDrawable(drawable));
    }
}
