package com.elleno.start;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Robolectric's WebView records what it is asked to load; this shadow also remembers which web
 * views were asked, attached or not, so that the launcher (standing in for the web engine) can
 * finish their page loads. Use with @Config(shadows = EngineWebView.class).
 */
@Implements(WebView.class)
public class EngineWebView extends ShadowWebView {
    static final Map<WebView, Boolean> LOADING = Collections.synchronizedMap(new WeakHashMap<WebView, Boolean>());

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        LOADING.put(real, Boolean.TRUE);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        LOADING.put(real, Boolean.TRUE);
    }
}
