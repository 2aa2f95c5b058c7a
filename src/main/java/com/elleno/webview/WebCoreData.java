/*
 * Default settings tied to a WebX5View. The factory methods return null, cache is on, viewport and
 * zoom are off, customize does nothing, and received errors report as unhandled. Subclasses
 * override these methods to change any of them.
 */
package com.elleno.webview;

import android.content.Intent;

import com.elleno.util.JsonModal;

public class WebCoreData {

	public WebCoreData() {}
	public WebCoreData(WebX5View core) {
		this.core = core;
	}

	public WebCorePort createWebCorePort(WebX5View core) {
		return null;
	}
	public WebCoreData createWebCoreData(WebX5View core) {
		return null;
	}
	public void customize(JsonModal extra) {
	}
	public boolean hasCache() {
		return true;
	}
	public boolean hasViewport() {
		return false;
	}
	public boolean hasZoom() {
		return false;
	}
	public String getProxyAuxi() {
		return null;
	}
	public Intent getNotifyIntent() {
		return null;
	}
	public boolean onReceivedError(EasyReceivedError error) {
		return false;
	}

	public WebX5View core;

}
