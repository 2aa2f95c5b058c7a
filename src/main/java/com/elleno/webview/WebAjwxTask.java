/*
 * Carries one page-script call to the WebX5View's runAjwxObj and returns its result to the page.
 * If run gets back this task itself, the result is treated as deferred, and the handler later
 * calls postFeedback. Any other result is posted at once through the _webview_async_callback
 * script function, keyed by feedback.
 */
package com.elleno.webview;

import com.elleno.util.AjwxFeedback;

/**
 * JsAjwx callback
 */
public class WebAjwxTask implements AjwxFeedback {

	public WebAjwxTask(WebX5View core, String feedback, String method, String data) {
		this.core = core;
		this.feedback = feedback;
		this.method = method;
		this.data = data;
	}

	public void run() {
		Object result = this.core.runAjwxObj(method, data, this);
		if (result != this) {
			this.post(result);
		}
	}
	public void post(Object result) {
		// Once the view is closed, results are dropped silently.
		if (this.core.isClosed) return;

		String resultStr = null;
		if (result != null) {
			if (result instanceof String) {
				resultStr = (String)result;
			} else {
				resultStr = result.toString();
			}
		}
		// The result is inserted unquoted, as a script expression. Null becomes null, an empty
		// string becomes 0, and anything else becomes its toString text, so a string result must
		// already be valid script.
		this.core.postJavascript(
			String.format("_webview_async_callback('%s',%s)", this.feedback,
				resultStr != null && resultStr.length() > 0 ? resultStr
					: (resultStr == null ? "null" : "0")
				)
		);
	}

	private WebX5View core;
	private String feedback;
	private String method;
	private String data;
	public WebX5View getCore() {
		return this.core;
	}
	public void setCore(WebX5View core) {
		this.core = core;
	}
	public String getFeedback() {
		return this.feedback;
	}
	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	@Override
	public void postFeedback(Object result) {
		if (this.core.isClosed) return;

		String resultStr = null;
		if (result != null) {
			if (result instanceof String) {
				resultStr = (String)result;
			} else {
				resultStr = result.toString();
			}
		}
		// Unlike post, here feedback is the name of the script function that is called directly
		// with the result.
		this.core.postJavascript(
			String.format("%s(%s)", this.feedback,
				resultStr != null && resultStr.length() > 0 ? resultStr
					: (resultStr == null ? "null" : "0")
			)
		);
	}

}
