/*
 * Concrete activity that builds a BaseLayout driven by a web render as its content, placed below
 * the status bar when tint applies. It plays the closing transition in finish and clears its
 * layout on destroy; subclasses swap the layout or renderer by overriding the two factory methods.
 */
package com.elleno.app;

import android.os.Bundle;

import com.elleno.view.BaseLayout;
import com.elleno.view.BaseRender;
import com.elleno.view.WebQuickRender;

/**
 * 互动Activity
 *
 */
public class QuickActivity extends CoreActivity {

    public static final String EXTRA_DATA_KEY = "extra_data";
    public static final String WEB_DATA_KEY = "web_data_type";

    /**
     * 创建布局-
     * @return 默认web互动
     */
    public BaseLayout newBaseLayout() {
        return new BaseLayout(this);
    }

    /**
     * 创建渲染器-
     * @return 默认web互动
     */
    public BaseRender newBaseRender() {
        return new WebQuickRender();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before setContentView, and the base class reads baseLayout in
        // onResume and getView.
        baseLayout = newBaseLayout();
        baseLayout.useRender(newBaseRender());
        setContentView(baseLayout, getFitsLayoutParams());
    }

    @Override
    public void finish() {
        super.finish();
        // Entries 2 and 3 are used, or 2 and 5 when finish fade is set and the array has more than
        // four entries.
        if (TRANSITION_ANIMATION != null && TRANSITION_ANIMATION.length > 3) {
            int id = 3;
            if (TRANSITION_FINISH_FADE) {
                if (TRANSITION_ANIMATION.length > 4) id = 5;
                TRANSITION_FINISH_FADE = false;
            }
            overridePendingTransition(TRANSITION_ANIMATION[2], TRANSITION_ANIMATION[id]);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so a free post still reaches the parent's layout, which
        // is separate from this one.
        clearBaseLayout();
        super.onDestroy();
    }
}
