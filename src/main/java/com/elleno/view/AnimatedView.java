/*
 * Runs a frame loop on a background task that steps an animation and waits for each redraw.
 * startAnimation pushes a task that calls the event's hooks, asks for a redraw and blocks on the
 * event object. onDraw paints through onAnimatedDraw, then clears isAnimated and notifies that
 * same object, which releases the task for the next step.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.concurrent.Future;

/**
 * 基于View的动画定义
 */
public class AnimatedView extends View {

	public AnimatedView(Context context) {
		super(context);
	}

	public AnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public class AnimatedEvent {
		/**
		 * 动画播放次数，负数为无限次
		 * */
		public int times;
		/**
		 * 每次动画播放间隔，单位：毫秒
		 * */
		public int delay;
		/**
		 * Written by onDraw on the UI thread and read by the animation task, hence volatile; true
		 * means a requested frame has not been drawn yet.
		 */
		public volatile boolean isAnimated;
		/**
		 * Set from block only in the constructor, so changing block later does not update it.
		 */
		public boolean isBlockAnimated;
		/**
		 * 停顿时间(毫秒)，小于等于0表示不停顿
		 * */
		public int block;
		/**
		 * Filled in by startAnimation with the Future that TaskDispatcher.push returns.
		 */
		public Future<?> animatedFuture;
		public AnimatedEvent(int times, int delay, int block){
			this.times = times;
			this.delay = delay;
			this.block = block;
			isBlockAnimated = block > 0;
		}
		public void onAnimationStart() {}
		public void onAnimationEnd() {}
		public void onAnimationLoop(int times) {}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public AnimatedEvent animatedEvent;
	/**
	 * Called on every draw, whether or not an animation is running.
	 */
	public void onAnimatedDraw(Canvas canvas) {}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		onAnimatedDraw(canvas);
		if(animatedEvent != null) {
			//结束一次动画
			animatedEvent.isAnimated = false;
			{
				synchronized (animatedEvent) {
					animatedEvent.notifyAll();
				}
			}
		}
	}

	/**
	 * 执行动画事件
	 * */
	public void startAnimation(final AnimatedEvent event) {
		// A call made while another event is still set is ignored, so only one event runs at a
		// time.
		if(animatedEvent == null) {
			animatedEvent = event;
			event.animatedFuture = TaskDispatcher.push(new Runnable() {
				@Override
				public void run() {
					event.onAnimationStart();
					try {
						// A negative times starts step at Integer.MIN_VALUE so the loop runs about
						// four billion passes, which serves as unlimited; otherwise steps run from
						// 1 up to times.
						for (int step = event.times < 0 ? Integer.MIN_VALUE : 1; step <= event.times; step++) {
							synchronized (event) {
								// A view that is no longer shown never draws; stop waiting for it.
								while (event.isAnimated && isShown()) {
									// Without a block time, wait(0) sleeps until onDraw notifies;
									// with one, the wait ends after block ms and the condition is
									// checked again.
									event.wait(event.isBlockAnimated ? event.block : 0);
								}
							}
							//一次动画完成后触发循环事件
							if(!event.isAnimated) {
								event.isAnimated = true;
								event.onAnimationLoop(step);
								AnimatedView.this.postInvalidate();
								Thread.sleep(event.delay);
								// The frame was not drawn during the delay, so block mode pauses
								// up to block ms more before the next pass.
								if(event.isAnimated && event.isBlockAnimated){
									synchronized (event) {
										event.wait(event.block);
									}
								}
							}
						}
					} catch (Exception ex) {
						// Any exception, including an interrupt during wait or sleep, ends the
						// loop and falls through to the cleanup below.
						Logger.t("AnimatedView", "animate error", ex);
					}
					//结束循环
					animatedEvent = null;
					event.onAnimationEnd();
					// animatedEvent is already null here, so this last draw notifies nothing.
					AnimatedView.this.postInvalidate();
				}
			});
		}
	}
}
