/*
 * Routes X5 page events to WebX5View and keeps core's load state in step with EasyWebChromeClient.
 * onPageStarted sets isStarted. The first finish signal while it is set clears it, calls
 * onFinished and, on the first load only, marks the home page loaded. URL loads are all handled
 * here, and resource requests can be answered by core. Load and SSL errors go to core first and
 * fall back to logging plus default handling.
 */
package com.elleno.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

public class EasyWebViewClient extends WebViewClient {
	private WebX5View core;
	
	public EasyWebViewClient(WebX5View core) {
		this.core = core;
	}
	
	@Override
	public void onScaleChanged(com.tencent.smtt.sdk.WebView view, float oldScale, float newScale) {
		core.scale = newScale;
		core.log.d(String.format("scale: %f -> %f", oldScale, newScale));
	}

	@Override
	public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String url) {
        // "http" also matches https. These URLs load in the same view, and each one adds to
        // loadCount.
        if(url.startsWith("http") || url.startsWith("file")) {
        	if(core.isLoaded) {
        		core.log.d("loading url: " + url);
        	} else {
        		// redirect to another url
        		core.isStarted = false;
        		core.log.d("redirect url: " + url);
        	}
     	    view.loadUrl(url);
       	    core.loadCount ++;
        } else if(url.startsWith("tel") || url.startsWith("mailto")) {
	        // tel and mailto links are handed to the system, and a failure is only logged.
	        try {
				AppUtil.openBrowser(core.getContext(), url);
			} catch (Exception ex) {
				core.log.d("open browser error", ex);
			}
        }
		// Always returns true, so the engine never loads a URL itself, and schemes not matched
		// above are dropped.
		return true;
	}
	
    @Override  
    public void onPageStarted(com.tencent.smtt.sdk.WebView view, String url, Bitmap favicon) {
    	core.onStarted();
    	// Setting isStarted arms the single finish signal checked here and in the chrome client's
    	// progress handler.
    	core.isStarted = true;
        if(core.isLoaded){
        	core.log.d("page started: " + url);
        } else {
        	core.log.d("home started: " + url);
        }
    }  
    
    @Override
    public void onPageFinished(com.tencent.smtt.sdk.WebView view, String url) {
	    if(core.isStarted){
	    	core.isStarted = false;
		    core.onFinished();
		    if(core.isLoaded){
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
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   @Override
   public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView view, String url) {
	   WebResourceResponse rs = null;
       try{
          // A null response from core, or an exception, which is logged, leaves the request to the
          // engine.
          rs = core.responseResource(url);
       }catch (Exception ex){
    	  core.log.d("response error", ex);
       }
	   return rs;
   }
   
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   @Override
   public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView view, WebResourceRequest request) {
	   WebResourceResponse rs = null;
       try{
          // This overload reduces the request to its URL string and passes it to the same core
          // method.
          rs = core.responseResource(request.getUrl().toString());
       }catch (Exception ex) {
   	      core.log.d("response error", ex);
       }
	   return rs;
   }
   
   @Override
   public void onReceivedError(com.tencent.smtt.sdk.WebView view, int errorCode, String description, String failingUrl) {
	   // Gives core the first say. Only when core returns false is the error logged and passed to
	   // super.
	   boolean rs = core.onReceivedError(new EasyReceivedError(errorCode, description, failingUrl));
	   if(!rs){
	      core.log.d("received error: error code: " + errorCode + " " + description + 
			      " on URL: " + failingUrl, Logger.LEVEL_ERROR);
	      super.onReceivedError(view, errorCode, description, failingUrl);
	   }
   }
   
   @Override
   public void onReceivedSslError(com.tencent.smtt.sdk.WebView view, SslErrorHandler handler, SslError error) {
	   boolean rs = core.onReceivedError(new EasyReceivedError(handler, error)); 
	   if(!rs){
	      core.log.d("received SSL error: " + error, Logger.LEVEL_ERROR);
	      super.onReceivedSslError(view, handler, error);
	   }
   }
}
