/*
 * Forwards X5 chrome events to WebX5View and falls back to the superclass default wherever core
 * reports the event as unhandled. It shares the load flags isStarted, isLoaded and homeUrl with
 * EasyWebViewClient. A page counts as finished at 100 percent progress or at onPageFinished,
 * whichever comes first while isStarted is set. The first finished load becomes the home page.
 * Dialogs, file choosers, custom views, titles and geolocation prompts are each wrapped and passed
 * to core.
 */
package com.elleno.webview;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.elleno.util.Logger;

public class EasyWebChromeClient extends WebChromeClient {
	private WebX5View core;
	
	public EasyWebChromeClient(WebX5View core) {
		this.core = core;
	}
	
	@Override
    public void onProgressChanged(com.tencent.smtt.sdk.WebView view, int newProgress) {
		core.onProgress(newProgress);
		// Clears isStarted before calling onFinished so that the later onPageFinished for the same
		// load does nothing. Only the first load to finish sets isLoaded, records homeUrl and
		// calls onLoaded.
		if(newProgress == 100 && core.isStarted){
			core.isStarted = false;
			core.onFinished();
            if(core.isLoaded){
            	core.log.d ("page finished: " + view.getUrl());
            } else {
    	       core.isLoaded = true;
    	       core.homeUrl = view.getUrl();
    	       core.onLoaded();
    	       core.log.d("home loaded: " + core.homeUrl);
            }
		}
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {  
		// Warnings are logged as bare message text. Every other level is formatted, for example
		// "[ERROR] [12] [app.js] - boom", and logged as an error for ERROR and as info for
		// anything else.
		if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING){
			core.log.d(consoleMessage.message(), Logger.LEVEL_WARN);
		} else {
	        String s = String.format("[%s] [%d] [%s] - %s",
	        		    consoleMessage.messageLevel().name(),
	        		    consoleMessage.lineNumber(), 
	        		    consoleMessage.sourceId(),
	        		    consoleMessage.message());
	        core.log.d(s,
	        		consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR 
	        		? Logger.LEVEL_ERROR : Logger.LEVEL_INFO);
		}
        // Returning true marks every console message as handled.
        return true;  
    }
	
	@Override
    public boolean onJsAlert(com.tencent.smtt.sdk.WebView view, String url, String message, JsResult result) {  
		boolean done = core.onJsAlert(view.getTitle(), message);
		// When core shows the alert itself, the pending JS alert is cancelled so the page script
		// continues.
		if(done){
			result.cancel();
		}
        return done;
    }
	
	@Override
    public boolean onJsConfirm(com.tencent.smtt.sdk.WebView view, String url, String message, JsResult result) {  
        // Passes the result object on, so completing confirm and prompt dialogs is left to core.
        return core.onJsConfirm(view.getTitle(), message, result);  
    } 
	
	@Override
    public boolean onJsPrompt(com.tencent.smtt.sdk.WebView view, String url, String message, String defaultValue, JsPromptResult result) {  
        return core.onJsPrompt(view.getTitle(), message, defaultValue, result);  
    }
	
	@Deprecated
	@Override
    public void openFileChooser(ValueCallback<Uri> uploadFile,String acceptType,String capture){
		// This legacy path has no fallback, and core's return value is not used.
		core.onChooseFile(new EasyFileChooser(uploadFile, acceptType, capture));
    }
    // Android5.0版本变量
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) 
    @Override
    public boolean onShowFileChooser(com.tencent.smtt.sdk.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        boolean done = core.onChooseFile(new EasyFileChooser(filePathCallback, fileChooserParams));
        // Uses the engine's own chooser only when core declines.
        if(!done){
	       done = super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
		return done;
    }
    
    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {  
    	// Both custom-view overloads make the same call to core and fall back to the matching
    	// super overload.
    	if(!core.onShowCustomView(new EasyCustomView(view, callback))){
    		super.onShowCustomView(view, callback);
    	}
    }
    @Deprecated
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override  
    public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {  
    	if(!core.onShowCustomView(new EasyCustomView(view, callback))){
    		super.onShowCustomView(view, requestedOrientation, callback);
    	}
    }
    @Override  
    public void onHideCustomView() {  
		if(!core.onHideCustomView()){
			super.onHideCustomView();
		}
    }
    
    @Override
    public void onReceivedTitle(com.tencent.smtt.sdk.WebView view, String title) {  
    	// core sees the title first, and super still runs afterwards.
    	core.onReceivedTitle(title);
    	super.onReceivedTitle(view, title);  
    }
    
    @Override    
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
    	// The show and hide geolocation prompts each fall back to super only when core returns
    	// false.
    	if(!core.onShowGeoPermission(new EasyGeoPermissions(origin, callback))){
    		super.onGeolocationPermissionsShowPrompt(origin, callback);
    	}
    }
    
    @Override
    public void onGeolocationPermissionsHidePrompt() {
    	if(!core.onHideGeoPermission()){
    		super.onGeolocationPermissionsHidePrompt();
    	}
    }
}
