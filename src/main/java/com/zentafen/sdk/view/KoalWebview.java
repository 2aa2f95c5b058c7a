/*
 * Only forwards its two constructors to WVJBWebView, so every instance gets the parent's
 * JavaScript setup and bridge interface through the parent's init.
 */
package com.zentafen.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zentafen.sdk.view.jsbridge.WVJBWebView;

/**
 * The web view that H5 pages using the SDK's bridge (JsSdkManager) are shown in.
 */
public class KoalWebview extends WVJBWebView {

    public KoalWebview(Context context) {
        super(context);
    }

    public KoalWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
