/*
 * Base for the floating call window that stays on screen while the call page is closed. It tracks
 * a window view and the call flags, moves the window with drag gestures, and restores the page on
 * tap. It also owns the ringtone and vibration used as call alerts, which stopCallAlert releases.
 */
package com.elleno.onetalk.util;

import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.EasyScrollEvent;
import com.elleno.view.OnSizeEvent;

public class TalkXnBasePresenter implements EasyScrollEvent.Callback, OnSizeEvent {
	protected View view;
	protected String sid;
	protected String appsid;
	protected JsonModal session;
	protected boolean isSyn;
	protected boolean isAnswered;
	protected boolean isAudio;
	protected long millis;
	protected WindowManager window;
	protected EasyScrollEvent event;
	protected MediaPlayer mMediaPlayer;
	protected Vibrator mVibrator;

	protected int vx, vy;

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A previous size of 0×0 marks the first layout, so initRender runs only then.
		if(oldw == 0 && oldh == 0){
			initRender();
		}
	}

	protected void initRender() {
	}

	/** 滑动开始 **/
	@Override
	public void onStart(float x, float y) {
		if(this.view != null){
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams)view.getLayoutParams();
			// Saves the window position at drag start; onScroll offsets from this, not from the
			// last update.
			this.vx = lp.x;
			this.vy = lp.y;
		}
	}
	/** 点击 **/
	@Override
	public void onDown(float x, float y) {
		try{
			// A tap closes the floating window and restores the page; any failure is only logged.
			removeWindow();
			restore();
		}catch(Exception ex){
			Logger.c("shrink click error", ex);
		}
	}
	/** 移动中 */
	@Override
	public void onScroll(float fx, float fy, float sx, float sy) {
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams)this.view.getLayoutParams();
		// x moves against the horizontal drag delta and y moves with the vertical one.
		int dx = (int)(sx - fx), dy = (int)(sy - fy);
		lp.x = this.vx - dx;
		lp.y = this.vy + dy;
		this.window.updateViewLayout(this.view, lp);
	}
	/**
	 * 移除窗体
	 */
	protected void removeWindow() {
	}
	/**
	 * 还原
	 */
	protected void restore() {
	}
	/** 开始呼叫提示 **/
	protected void startCallAlert(){
		if(RtcUtil.isAlertRing()){
			this.mMediaPlayer = AssistUtil.startCallRingtone(view.getContext());
		}
		// Vibration is used only on the answering side, while the ringtone plays for both.
		if(RtcUtil.isAlertVibrator() && this.isSyn){
			this.mVibrator = AssistUtil.startCallVibrator(view.getContext());
		}
	}
	/** 停止呼叫提示 **/
	protected void stopCallAlert(){
		try {
			if (this.mMediaPlayer != null) {
				if (this.mMediaPlayer.isPlaying()) {
					this.mMediaPlayer.stop();
				}
				this.mMediaPlayer.release();
				// Nulling the fields makes repeated calls do nothing.
				this.mMediaPlayer = null;
			}
			if (this.mVibrator != null) {
				this.mVibrator.cancel();
				this.mVibrator = null;
			}
		}catch(Exception ex){
			Logger.c("stop call alert error", ex);
		}
	}

}
