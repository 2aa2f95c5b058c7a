/*
 * Touch listener for WebX5View. It reports touch cancellation as onBlurTouch, then turns motion
 * into gesture codes through QuickGesture and routes each code to core's request, sublayer or page
 * handler.
 */
package com.elleno.webview;

import android.view.MotionEvent;
import android.view.View;

import com.elleno.view.QuickGesture;

public class EasyWebTouchEvent implements View.OnTouchListener {
	private WebX5View core;
	
	private boolean auxiEventFlag = true;
	private boolean blurTouchFlag = true;
	private QuickGesture quickAuxi; /** 快速认定监听 */
    private int reqQuick; /** 当前请求快速反应 */
	
	public EasyWebTouchEvent(WebX5View core) {
		this.core = core;
		this.quickAuxi = new QuickGesture();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
	    if(ev.getAction() == MotionEvent.ACTION_CANCEL && blurTouchFlag){
	    	core.onBlurTouch();
	    }
	    // The blur check above still runs when gesture handling is switched off.
	    if(!auxiEventFlag || quickAuxi == null){
	    	return false;
	    }
	    int event = quickAuxi.quickEvent(ev);
        if(event == 0){
        	return false;
        }
    	boolean rs = false;
    	// reqQuick starts at 0 and code 0 has already returned above, so this branch can fire only
    	// after setReqQuick sets a nonzero code.
    	if(event == reqQuick){
    		core.onReqQuick();
    		rs = true;
    	} else if(core.hasSublayer && event % 2 == 1){
			core.onSublayer(event);
			rs = true;
		}
    	// only a gesture consumed by the page itself is reported as handled
    	if(!rs && core.onQuickGesture(event)){
    		return true;
    	}
		return false;
	}

	public boolean isAuxiEventFlag() {
		return auxiEventFlag;
	}
	public void setAuxiEventFlag(boolean auxiEventFlag) {
		this.auxiEventFlag = auxiEventFlag;
	}
	public int getReqQuick() {
		return reqQuick;
	}
	public void setReqQuick(int reqQuick) {
		this.reqQuick = reqQuick;
	}
	public boolean isBlurTouchFlag() {
		return blurTouchFlag;
	}
	public void setBlurTouchFlag(boolean blurTouchFlag) {
		this.blurTouchFlag = blurTouchFlag;
	}
	public QuickGesture getQuickAuxi() {
		return quickAuxi;
	}
	public void setQuickAuxi(QuickGesture quickAuxi) {
		this.quickAuxi = quickAuxi;
	}
}
