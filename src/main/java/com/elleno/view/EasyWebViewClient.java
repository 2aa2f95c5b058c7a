/*
 * Forwards WebView callbacks to a shared WebScaledView and keeps its page-state fields in step.
 * isStarted pairs a page start with one finish, and isLoaded stays false until the first finish,
 * which is taken as the home page and stored in homeUrl. Errors go to the core first, with the
 * default handling only when it returns false.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

public class EasyWebViewClient extends WebViewClient {

    private WebScaledView core;

    public EasyWebViewClient(WebScaledView core) {
        this.core = core;
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // The core's scale mirrors the WebView zoom after every change.
        core.scale = newScale;
        core.log.d(String.format("scale: %f -> %f", oldScale, newScale));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The prefix tests also match https; these URLs are loaded into this same view.
        if (url.startsWith("http") || url.startsWith("file")) {
            if (core.isLoaded) {
                core.log.d("loading url: " + url);
            } else {
                // Before the home page finishes, a navigation is a redirect; clearing isStarted
                // makes a finish arriving before the next start get ignored.
                core.isStarted = false;
                core.log.d("redirect url: " + url);
            }
            view.loadUrl(url);
            // 对于重定向，点击事件不能确定是否在同一页面中
            if (core.justCountHit()) {
                WebView.HitTestResult htr = view.getHitTestResult();
                if (htr != null && htr.getType() != WebView.HitTestResult.UNKNOWN_TYPE)
                    core.loadCount++;
            } else
                core.loadCount++;
        } else if (core.checkAllLink()) {
            // Other schemes get here only with checkAllLink; only tel, smsto and mailto are handed
            // out, the rest are dropped.
            if (url.startsWith("tel") || url.startsWith("smsto") || url.startsWith("mailto")) {
                // 如果是关于电话、邮件、短信的 URL 使用系统应用打开
                try {
                    AppUtil.openBrowser(core.getContext(), url);
                } catch (Exception ex) {
                    core.log.d("open browser error", ex);
                }
            }
        }
        // True stops the WebView loading the URL itself; http and file URLs were already started
        // with loadUrl.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        core.onStarted();
        core.isStarted = true;
        if (core.isLoaded) {
            core.log.d("page started: " + url);
        } else {
            core.log.d("home started: " + url);
            // While the home page is still loading, the mock's recover mode is switched on if it
            // is off.
            WebCoreMock wcxt = core.getWebCoreMock();
            if (wcxt != null && !wcxt.isRecover())
                wcxt.setRecover(true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (core.isStarted) {
            core.isStarted = false;
            core.onFinished();
            if (core.isLoaded) {
                core.log.d("page finished: " + url);
            } else {
                core.isLoaded = true;
                core.homeUrl = url;
                core.onLoaded();
                core.log.d("home finished: " + url);
            }
        }
    }

    @Deprecated
    @TargetApi(11)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse resp = null;
        try {
            // A null result, also after a caught exception, lets the WebView fetch the resource
            // normally.
            resp = core.responseResource(url);
        } catch (Exception ex) {
            core.log.d("response error", ex);
        }
        return resp;
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        WebResourceResponse resp = null;
        try {
            resp = core.responseResource(request.getUrl().toString());
        } catch (Exception ex) {
            core.log.d("response error", ex);
        }
        return resp;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!core.onReceivedError(new EasyReceivedError(errorCode, description, failingUrl))) {
            core.log.d("received error: error code: " + errorCode + " " + description + " on URL: " + failingUrl, Logger.LEVEL_ERROR);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (!core.onReceivedError(new EasyReceivedError(handler, error))) {
            core.log.d("received SSL error: " + error, Logger.LEVEL_ERROR);
            super.onReceivedSslError(view, handler, error);
        }
    }

}
