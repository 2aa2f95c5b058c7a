/*
 * Back-key handler for WebX5View. When the key is released it first closes an open sublayer, and
 * otherwise goes back in history. Once the view is closed, every key is consumed.
 */
package com.elleno.webview;

import android.view.KeyEvent;
import android.view.View;

public class EasyWebKeyClick implements View.OnKeyListener {
	private WebX5View core;
	
	public EasyWebKeyClick(WebX5View core) {
		this.core = core;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (core.isClosed) {
			return true;
		}
		if (event.getAction() != KeyEvent.ACTION_UP){ 
			return false;
		}
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(core.hasSublayer){
				core.onSublayer(0);
				return true;
			} 
			if(core.canGoBack()){
				core.goBack();
				return true;
			}
		}
		return false;
	}

}
