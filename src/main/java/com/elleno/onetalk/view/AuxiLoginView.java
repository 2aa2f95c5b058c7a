/*
 * Login screen built on WebQuickView. After the base setup it tints the base layout white and
 * enables a sublayer, and once loaded it applies AdjustResize's clipboard fitting before the base
 * class finishes loading.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.elleno.onetalk.util.AdjustResize;
import com.elleno.view.WebQuickView;

public class AuxiLoginView extends WebQuickView {
    public AuxiLoginView(Context context) {
        super(context);
    }

    public AuxiLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        super.init(context, attrs, defStyleAttr);
        main.getBaseLayout().setTintColor(Color.WHITE, 1);
        setHasSublayer(true);
    }

    @Override
    public void onLoaded() {
        // 调整布局
        new AdjustResize(main).fitClipboard(true);
        // The resize fitting is set up before super.onLoaded runs.
        super.onLoaded();
    }
}
