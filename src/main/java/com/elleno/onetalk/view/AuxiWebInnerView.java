/*
 * WebInnerView used as a horizontally scrolling inner page. It pins the vertical scroll at zero
 * and injects console scripts when a page starts and finishes loading. It classifies each touch
 * drag as horizontal or vertical and forwards only vertical drags to ScrollByAuxi. It can also
 * close up the gap it leaves among its parent's children.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.ScrollByAuxi;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebCorePort;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebInnerView;

public class AuxiWebInnerView extends WebInnerView {

	public AuxiWebInnerView(Context context) {
		super(context);
	}
	public AuxiWebInnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AuxiWebInnerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 锁定纵向滚动位置
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Any vertical offset is reset to 0 and the horizontal one is kept. Once t is 0, the next
		// scrollTo does not change the position, so this does not recurse.
		this.scrollTo(l, 0);
	}

	private String opScript;
	private String edScript;

	@Override
	public void onMessage(View view, String data, String target) {
		// Targets starting with "$b" are only logged and are never passed to the base handler.
		if (target != null && target.startsWith("$b")) {
			log.d("ignore post: " + data + "," + target, Logger.LEVEL_WARN);
		} else {
			if ("started_script".equals(target)) {
				// With data, only the end script is replaced and opScript is kept. With null data,
				// both scripts are loaded from AssistUtil.
				if (data != null) {
					this.edScript = data;
				} else {
					this.opScript = AssistUtil.getConsoleOpScript(main);
					this.edScript = AssistUtil.getConsoleEdScript(main);
				}
			}
			super.onMessage(view, data, target);
		}
	}

	private ScrollByAuxi sc;

	@Override
	public void onLoad(String url, boolean loadLocal, boolean useXBrowser, boolean showTitle, WebCoreView parent, WebCorePort port, WebCoreData source, JsonModal widget, ViewGroup behindHolder, ViewGroup doneHolder, int width, int height, int left, int top, boolean hidden, boolean wxToScaled) {
		super.onLoad(url, loadLocal, useXBrowser, showTitle, parent, port, source, widget, behindHolder, doneHolder, width, height, left, top, hidden, wxToScaled);
		// Created after super.onLoad. Until then sc is null and touch handling skips the scroll
		// calls.
		sc = new ScrollByAuxi(parent, this);
	}

	@Override
	public void onStarted() {
		super.onStarted();
		if (this.opScript != null) evalJavascript(this.opScript);
	}

	@Override
	public void onFinished() {
		super.onFinished();
		if (this.edScript != null) evalJavascript(this.edScript);
	}

	private boolean isSf;
	private boolean isMv;
	private float fx, fy;
	/**
	 * On down, the start point is recorded and the gesture is undecided. A move decides it once
	 * either axis passes 24 pixels. From (100,100) to (130,110), dx 30 beats dy 10, so it is
	 * horizontal and ignored from then on. To (105,140) it is vertical; that move is not
	 * forwarded, but later moves go to sc.scrollBy.
	 */
	private boolean procTouchEvent(MotionEvent event, int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			fx = x; fy = y;
			isSf = true;
			isMv = false;
			if (this.sc != null) this.sc.startScroll(x, y);
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (isMv) return true;
			if (isSf) {
				float dx = x - fx, dy = y - fy;
				int mi = 24;
				if (Math.abs(dx) > mi || Math.abs(dy) > mi) {
					isSf = false;
					if (Math.abs(dx) > Math.abs(dy)) isMv = true;
				}
			} else {
				if (this.sc != null) this.sc.scrollBy(event);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// 抬起时也按纵向滚动处理一次
			if (isMv || isSf) return true;
			if (this.sc != null) this.sc.scrollBy(event);
		}
		return true;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The result of procTouchEvent is ignored, and the base class always handles the event as
		// well.
		procTouchEvent(event, event.getAction(), event.getX(), event.getY());
		return super.onTouchEvent(event);
	}

	/**
	 * This view stays in its parent. Each following sibling is moved up by the gap between this
	 * view and the next one. With this view at y 0 and the next at y 300, every later sibling
	 * moves up 300. The loop stops when there is no positive gap; after a found index, "back" is
	 * run.
	 */
	public void removeFromParent() {
		int idx = parent.indexOfChild(this);
		if (idx != -1) {
			int space = 0;
			while (true) {
				View next = parent.getChildAt(++idx);
				if (next == null) break;
				// 平移下一个对象补充当前的空间
				if (space == 0) {
					space = (int) (next.getY() - this.getY());
					if (space <= 0) break;
				}
				next.setY(next.getY() - space);
			}
			runAjwxObj("back", (JsonModal) null, null);
		}
	}
}
