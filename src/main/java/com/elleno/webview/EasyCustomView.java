/*
 * Holds the view and callback from an X5 onShowCustomView event, so WebX5View receives them
 * together.
 */
package com.elleno.webview;

import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;

public class EasyCustomView {
	public View view;
	public IX5WebChromeClient.CustomViewCallback callback;
	
	public EasyCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
		this.view = view;
		this.callback = callback;
	}
}
