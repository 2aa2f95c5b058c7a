/*
 * A FrameLayout that forwards its events to an optional agency object, each one only when the
 * agency implements the matching interface: size changes go to OnSizeEvent, messages to AuxiPost
 * and destroy to CoreFree. A null or unrelated agency turns every forward into a no-op.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elleno.util.TaskDispatcher;

/**
 * 可以嵌入JS回调的布局
 *
 * 引入AuxiLayout，AuxiLinear之后还可以补充部分onXxx事件：
 * 1. 例如onShow表示首次显示
 * */
public class AuxiLayout extends FrameLayout implements CoreFree, AuxiPost {
	public AuxiLayout(Context context) {
		super(context);
	}

	public AuxiLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AuxiLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(agency instanceof OnSizeEvent) {
			((OnSizeEvent)agency).onSizeChanged(w, h, oldw, oldh);
		}
		// An old size of 0x0 marks the first layout with a real size, or a return from zero size,
		// so onShow can fire again after the view shrinks to nothing.
		if(oldw == 0 && oldh == 0 && agency instanceof OnShowEvent) {
			// onShow(View) is looked up by name and posted through TaskDispatcher rather than
			// called directly here.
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

	private Object agency;
	public Object getAgency() {
		return agency;
	}
	public void setAgency(Object agency) {
		this.agency = agency;
	}
}
