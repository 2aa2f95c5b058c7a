/*
 * A Runnable that sleeps for the configured delay and then calls onAfter, which runs the wrapped
 * task. Subclasses override onAfter to do their own work after the delay.
 */
package com.elleno.util;

public class TaskDelayed implements Runnable {
    private Runnable task;
	private long delay;
	
	public TaskDelayed (Runnable task, long delay) {
		this.task = task;
		this.delay = delay;
    }
	
	public TaskDelayed (long delay) {
		this.delay = delay;
    }
	
	public TaskDelayed () {
    }
	
	@Override
	public void run() {
		// A zero or negative delay skips the sleep. An interrupted sleep is logged, and onAfter
		// still runs.
		if (delay > 0) {
			try { Thread.sleep(delay); }
			catch (Exception ex) { Logger.t("TaskDelayed", "task sleep error", ex); }
		}
		onAfter();
	}
	
	public void onAfter() {
		if (task != null) task.run();
	}
	
	public TaskDelayed delay(long delay) {
		this.delay = delay;
		return this;
	}

	public TaskDelayed target(Runnable target) {
		this.task = target;
		return this;
	}
}
