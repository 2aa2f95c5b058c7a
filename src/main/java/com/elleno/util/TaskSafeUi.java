/*
 * A Runnable that moves itself between threads. On the main thread it calls onForeground and, if
 * that returns true, submits itself to the shared pool. On any other thread it sleeps for the
 * delay, calls onBackground and, if that returns true, posts itself to the main Handler. Both
 * hooks return false here, so an unsubclassed task does nothing.
 */
package com.elleno.util;

import android.os.Looper;

public class TaskSafeUi implements Runnable {
	private long delay;
	
	public TaskSafeUi (long delay) {
		this.delay = delay;
    }
	
	public TaskSafeUi () {
    }
	
	@Override
	public void run() {
	    if (Looper.myLooper() == Looper.getMainLooper()) {
	    	if (onForeground())
	    		TaskDispatcher.push(this);
	    }
	    else {
			// The delay applies before every background pass, including repeated ones.
			if (delay > 0) {
				try { Thread.sleep(delay); }
				catch (Exception ex) { Logger.t("TaskSafeUi", "task sleep error", ex); }
			}
	        // Posting relies on TaskDispatcher.createUiHandler having run on the main thread.
	        if (onBackground())
	        	TaskDispatcher.post(this);
	    }
	}
	
	public boolean onBackground() {
		return false;
	}
	
	public boolean onForeground() {
		return false;
	}
	
	public TaskSafeUi delay(long delay) {
		this.delay = delay;
		return this;
	}
}
