/*
 * Scrolls a WebX5View vertically to a target offset, either in one jump or through a 350 ms
 * ValueAnimator that this object listens to. It then fires an optional callback through the view's
 * onMessage. scrollTo stores the start position and the distance in fields that onAnimationUpdate
 * reads on every frame, so one instance should drive only one animation at a time.
 */
package com.elleno.webview;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;

/**
 * scrollTo
 */
@TargetApi(12)
public class ScrollToAuxi implements ValueAnimator.AnimatorUpdateListener {

	public ScrollToAuxi(WebX5View view, boolean smooth, String callback) {
		this.view = view;
		this.smooth = smooth;
		this.callback = callback;
	}
	public ScrollToAuxi(WebX5View view, boolean smooth) {
		this(view, smooth, null);
	}

	/**
	 * The target is clamped so the bottom of the viewport never passes maxHeight. For example,
	 * with view height 800, maxHeight 2000 and y 1500, y becomes 1200. If clamping gives a
	 * negative y, nothing scrolls and the callback is not fired.
	 */
	public void scrollTo(int maxHeight, int y) {
		this.cx = view.getWebScrollX();
		this.cy = view.getWebScrollY();
		if (y == this.cy) {
			if (this.callback != null) {
				this.view.onMessage(this.view, this.callback, null);
			}
			return;
		}
		if (view.getHeight() + y > maxHeight) {
			y = maxHeight - view.getHeight();
		}
		if (y >= 0) {
			this.dy = y - this.cy;
			// Moves of 24 pixels or less jump directly, even in smooth mode.
			if (this.smooth && Math.abs(this.dy) > 24) {
				ValueAnimator anim = ValueAnimator.ofFloat(0.0F, 1.0F);
				anim.setDuration(350);
				anim.addUpdateListener(this);
				anim.start();
			} else {
				view.scrollTo(this.cx, y);
				if (this.callback != null) {
					this.view.onMessage(this.view, this.callback, null);
				}
			}
		}
	}

	private WebX5View view;
	private int cx;
	private int cy;
	private int dy;
	private boolean smooth;
	private String callback;
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// The animated fraction runs from 0 to 1 and is scaled by dy and truncated, so only the
		// final frame, where yi equals dy, stops the animator and fires the callback.
		int yi = (int) (dy * animation.getAnimatedFraction());
		view.scrollTo(cx, cy + yi);
		if (yi == dy) {
			animation.cancel();
			if (this.callback != null) {
				this.view.onMessage(this.view, this.callback, null);
			}
		}
	}
	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}
	public void setCallback(String callback) {
		this.callback = callback;
	}

}
