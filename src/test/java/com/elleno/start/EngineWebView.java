/*
 * Robolectric shadow for WebView. It records each web view that is asked to load in LOADING and
 * each evaluated script in SCRIPTS. Both are static synchronized collections that Launcher reads
 * and clears on the test thread. Launcher.finishPageLoads takes LOADING's keys,
 * Launcher.noteScripts drains SCRIPTS every step, and Launcher.freshProcess clears both between
 * runs.
 */
package com.elleno.start;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Robolectric's WebView records what it is asked to load; this shadow also remembers which web
 * views were asked, attached or not, so that the launcher (standing in for the web engine) can
 * finish their page loads; and it takes the frame its parent lays it out in, as an engine's view
 * does (Robolectric's WebView keeps 0x0, so a page that loads once shown never loaded).
 * Use with @Config(shadows = EngineWebView.class).
 */
@Implements(WebView.class)
public class EngineWebView extends ShadowWebView {
    /**
     * Weak keys let a web view the app drops be garbage-collected. The value is always TRUE; only
     * the key set is read.
     */
    static final Map<WebView, Boolean> LOADING = Collections.synchronizedMap(new WeakHashMap<WebView, Boolean>());
    /** every script evaluated, in order (a step may run several; the last one alone loses callbacks) */
    static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<String>());

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // super runs first so ShadowWebView's last loaded URL is already set when finishPageLoads
        // sees the view in LOADING.
        super.loadUrl(url);
        LOADING.put(real, Boolean.TRUE);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        LOADING.put(real, Boolean.TRUE);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Every script is added because ShadowWebView keeps only the last one, and a step may
        // evaluate several.
        SCRIPTS.add(script);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Calls View.setFrame directly (@Direct) on the real view, past ShadowWebView, so the web
        // view keeps the frame its parent gives it.
        return Reflector.reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
