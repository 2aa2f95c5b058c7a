/*
 * Extends MainRapidView to replay work stored before loading: once super.onLoaded runs, the
 * data/target pair from setPost goes to AuxiRootPager.postAll, and the string from setDecoration
 * is run as the "layout" call.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;

public class AuxiRapidView extends MainRapidView {
    private String data;
    private String target;
    private String decoration;

    public AuxiRapidView(Context context) {
        super(context);
    }

    public AuxiRapidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiRapidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // Each step is skipped while its value is null; data may be null as long as target is set.
        if (target != null) {
            AuxiRootPager.postAll(main, data, target);
        }
        if (decoration != null) {
            runAjwxObj("layout", decoration, null);
        }
    }

    public void setPost(String data, String target) {
        this.data = data;
        this.target = target;
    }

    public void setDecoration(String decoration) {
        this.decoration = decoration;
    }
}
