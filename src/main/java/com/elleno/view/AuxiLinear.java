/*
 * A LinearLayout that forwards size changes to an agency implementing OnSizeEvent, messages to one
 * implementing AuxiPost and destroy to one implementing CoreFree. Each forward is skipped
 * otherwise, including when no agency is set.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elleno.util.TaskDispatcher;

/**
 * 可以嵌入JS回调的布局，说明见AuxiLayout
 * */
public class AuxiLinear extends LinearLayout implements CoreFree, AuxiPost {
	public AuxiLinear(Context context) {
		super(context);
	}

	public AuxiLinear(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(agency instanceof OnSizeEvent) {
			((OnSizeEvent)agency).onSizeChanged(w, h, oldw, oldh);
		}
		// An old size of 0x0 means the view has just got a nonzero size, so the agency's
		// onShow(View) is invoked by reflection through TaskDispatcher.
		if(oldw == 0 && oldh == 0 && agency instanceof OnShowEvent) {
			TaskDispatcher.postReflex(agency, "onShow", new Class[]{View.class}, new Object[]{this});
		}
	}

	@Override
	public void onMessage(View view, String message, String action) {
		if(agency instanceof AuxiPost){
			((AuxiPost)agency).onMessage(view, message, action);
		}
	}

	@Override
	public void destroy() {
		if(agency instanceof CoreFree){
			((CoreFree)agency).destroy();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	private Object agency;
	public Object getAgency() {
		return agency;
	}
	public void setAgency(Object agency) {
		this.agency = agency;
	}
}
