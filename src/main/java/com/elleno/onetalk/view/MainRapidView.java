/*
 * A WebRapidView that stores the given URL as its home URL, then starts loading with a
 * MainCoreData bound to itself and the remaining load options fixed or null.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elleno.view.WebRapidView;

//! 真正的快速访问

public class MainRapidView extends WebRapidView {
    public MainRapidView(Context context) {
        super(context);
    }

    public MainRapidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRapidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onLoad(String url) {
        this.homeUrl = url;
        super.onLoad(null, false, true, false, null, null, new MainCoreData(this), null);
    }

}
