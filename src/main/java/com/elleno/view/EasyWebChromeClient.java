/*
 * Routes WebChromeClient callbacks to a WebScaledView, wrapping their arguments in the Easy
 * objects that the view handles. For dialogs, file choosing, custom views and permissions the
 * view's boolean reply decides the outcome, and where it returns false the default WebChromeClient
 * behaviour runs. Progress reports also drive page-finish and first-load tracking through the
 * view's isStarted, isLoaded and homeUrl fields.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elleno.util.Logger;

/**
 * WebChromeClient差异化
 * */
public class EasyWebChromeClient extends WebChromeClient {

    /* 基础组件 */
    private WebScaledView core;

    /**
     * 构造函数
     *
     * @param core * ( 基础组件 )
     * */
    public EasyWebChromeClient(WebScaledView core) {
        this.core = core;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        core.onProgress(newProgress);
        // Only the first 100% report after isStarted is set counts; clearing it here keeps
        // onFinished from running again for repeated 100% reports.
        if (newProgress == 100 && core.isStarted) {
            core.isStarted = false;
            core.onFinished();
            if (core.isLoaded) {
                core.log.d("page finished: " + view.getUrl());
            } else { // > 加载首页完成
                core.isLoaded = true;
                core.homeUrl = view.getUrl();
                core.onLoaded();
                core.log.d("home loaded: " + core.homeUrl);
            }
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Warnings are logged with the message text only; other levels add level, line and source,
        // with ERROR mapped to LEVEL_ERROR and everything else to LEVEL_INFO.
        if (cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            core.log.d(cm.message(), Logger.LEVEL_WARN);
        } else {
            core.log.d(String.format("[%s] [%d] [%s] - %s", cm.messageLevel().name(), cm.lineNumber(), cm.sourceId(), cm.message()),
                    (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) ? Logger.LEVEL_ERROR : Logger.LEVEL_INFO);
        }
        // Returning true marks every console message as handled here.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The page title, not the URL, is given to the view as the dialog title; the view's return
        // value decides whether WebView shows its own alert.
        return core.onJsAlert(view.getTitle(), message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return core.onJsConfirm(view.getTitle(), message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        boolean handled = false;
        // With isJsPromptToAjwx on and a non-empty default value, the prompt acts as a call
        // channel: onJsAjwx receives the default value first and the message second, and its
        // return value is confirmed straight away with no dialog.
        if (core.isJsPromptToAjwx && defaultValue != null && defaultValue.length() > 0) { // 快速对接原生服务
            String val = core.onJsAjwx(defaultValue, message);
            result.confirm(val);
            handled = true;
        } else {
            // Otherwise the prompt is passed to the view like alert and confirm, with the page
            // title.
            handled = core.onJsPrompt(view.getTitle(), message, defaultValue, result);
        }
        return handled;
    }

    // 旧版接口 file选择
    @Deprecated
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // Carries no @Override because this signature is not in the public WebChromeClient API;
        // the choice is always handed to the view, with no default fallback.
        core.onChooseFile(new EasyFileChooser(uploadFile, acceptType, capture));
    }

    // API 21+ file选择
    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView,
            ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // When the view declines, the default implementation decides, which declines the chooser.
        return core.onChooseFile(new EasyFileChooser(filePathCallback, fileChooserParams)) ? true :
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The view gets the first chance at a custom view, such as fullscreen video, before the
        // default handling.
        if (!core.onShowCustomView(new EasyCustomView(view, callback))) {
            super.onShowCustomView(view, callback);
        }
    }

    @Deprecated
    @TargetApi(14)
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is not kept in EasyCustomView; only the default fallback
        // receives it.
        if (!core.onShowCustomView(new EasyCustomView(view, callback))) {
            super.onShowCustomView(view, requestedOrientation, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        // Hiding is offered to the view in the same way, so it can undo whatever its
        // onShowCustomView did.
        if (!core.onHideCustomView()) {
            super.onHideCustomView();
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String s) {
        // The view is told of the new title before the default handler runs.
        core.onReceivedTitle(s);
        super.onReceivedTitle(webView, s);
        // > 标签标题
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The view decides on location access through the callback held in EasyGeoPermissions.
        if (!core.onShowGeoPermission(new EasyGeoPermissions(origin, callback))) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (!core.onHideGeoPermission()) {
            super.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // A new EasyPermissionRequest wraps the same PermissionRequest, so granting or denying
        // through it acts on WebView's request.
        if (!core.onPermissionRequest(new EasyPermissionRequest(request))) {
            super.onPermissionRequest(request);
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // The cancelled request arrives in a fresh wrapper, not the object earlier given to
        // onPermissionRequest.
        if (!core.onPermissionRequestCanceled(new EasyPermissionRequest(request))) {
            super.onPermissionRequestCanceled(request);
        }
    }

}
