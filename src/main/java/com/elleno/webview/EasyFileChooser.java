/*
 * Wraps either form of the X5 file-chooser request, so that WebX5View can answer both through one
 * onReceiveValue(Uri) call. The legacy constructor stores its single-Uri callback directly in
 * extra. The Lollipop constructor wraps its Uri[] callback in an Object[], and onReceiveValue uses
 * that difference to tell the two apart.
 */
package com.elleno.webview;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.elleno.util.LangUtil;

public class EasyFileChooser {
	public String accept; /** 过滤类型 */
	public Boolean capture; /** 是否显示摄像机功能 */
	
	public Object extra;
	
	public EasyFileChooser(ValueCallback<Uri> uploadFile,String accept,String capture) {
		this.extra = uploadFile;
		this.accept = accept;
		// An empty capture gives true. Otherwise only a case-insensitive "true" gives true, so
		// "camera" gives false.
		this.capture = LangUtil.isEmpty(capture) ? Boolean.TRUE : Boolean.valueOf(capture);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EasyFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		this.extra = new Object[]{filePathCallback};
		String[] sa = fileChooserParams.getAcceptTypes();
		this.accept = (sa == null || sa.length <= 0) ? null : sa[0];
		this.capture = fileChooserParams.isCaptureEnabled();
	}
	
	public void onReceiveValue(Uri uri){
		Object value = uri;
		boolean isList = extra instanceof Object[];
		ValueCallback<Object> callback = null;
		if(isList){
			callback = (ValueCallback<Object>)((Object[])extra)[0];
		} else {
			callback = (ValueCallback<Object>)extra;
		}
		if(uri == null){
			value = null; 
		} else if(isList){
			value = new Uri[]{uri};
		}
		callback.onReceiveValue(value);
		// Drops the engine callback after its single answer.
		extra = null;
	}
}
