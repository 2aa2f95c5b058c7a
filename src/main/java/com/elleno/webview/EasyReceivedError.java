/*
 * Carries either a network load error (code, description and URL) or an SSL error with its
 * handler, and each constructor fills only its own fields. getBrief and toString check for a
 * non-null error first, and that marks the SSL case.
 */
package com.elleno.webview;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;

public class EasyReceivedError {
	public SslErrorHandler handler;
	public SslError error;
	
	public int errorCode;
	public String description;
	public String failingUrl;
	
	public EasyReceivedError(int errorCode, String description, String failingUrl) {
		this.errorCode = errorCode;
		this.description = description;
		this.failingUrl = failingUrl;
	}
	public EasyReceivedError(SslErrorHandler handler, SslError error) {
		this.handler = handler;
		this.error = error;
	}
	
	/**
	 * Returns a short Chinese message: a certificate error with the primary error code, or
	 * otherwise a network connection error.
	 */
	public String getBrief(){
		if(error != null){
			return "安全证书错误：" + error.getPrimaryError();
		}
		return "网络连接错误!";
	}
	
	@Override
	public String toString() {
		if(error != null){
			return error.toString();
		}
		return "error code: " + errorCode + " " + description + " on URL: " + failingUrl;
	}
}
